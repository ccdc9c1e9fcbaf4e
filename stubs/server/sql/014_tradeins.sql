-- Stand-in back end, 014_tradeins: trade-ins (tests, tablet checks, activity feed and its items,
-- images, contracts and their files and checks, fiscal codes, payments, campaign devices), the
-- pricing tables, quotes and the organization and store settings that TradeInClient reads and
-- writes. tradein_tradeins and tradein_quotes come from 005_core (the columns core reads) and are
-- completed here; device tests and models come from 006_device.
-- A device's carrier lock, as trade-in prices and quotes tell them apart.
create type device_carrier_modes as enum ('UNLOCKED', 'LOCKED');
create type tradein_status_modes as enum ('NEW', 'IN_PROGRESS', 'COMPLETED', 'SOLD', 'CANCELLED');
create type tradein_grading_types as enum ('A', 'B', 'C', 'D');
create type tradein_payment_status as enum ('PENDING', 'PAID');
create type tradein_device_statuses as enum ('IN_STORE', 'SHIPPED', 'RECEIVED');
create type tradein_payments_transaction_types as enum ('CASH', 'VOUCHER', 'BANK_TRANSFER', 'OTHER');
create type tradein_quote_statuses as enum ('CREATED', 'RETARGETED', 'CONVERTED');
create type tradein_signature_types as enum ('CONTRACT', 'TERMS');
create type tradein_tablet_manual_test_types as enum ('SCREEN', 'BODY', 'BATTERY');
create type tradein_image_types as enum ('FRONT', 'BACK', 'LEFT', 'RIGHT', 'BOTTOM', 'RECEIPT');
create type tradein_activity_feed_types as enum ('COMMENT', 'ADMIN_COMMENT', 'MANAGER_COMMENT', 'STATUS_LOG',
    'ADMIN_STATUS_LOG', 'MANAGER_STATUS_LOG', 'NOTIFICATION', 'CUSTOMER', 'PHOTO', 'CONTRACT', 'CUSTOMER_INFO',
    'CREATED', 'CONTRACT_FILES', 'PURCHASE_INFO', 'SHIPPING_DETAILS', 'PRICING_UPDATE', 'ADDITIONAL_PHOTOS',
    'CANCELLED', 'MANAGER_CANCELLED', 'QUOTE', 'SOLD_ELSEWHERE', 'OVERRIDE_GRADING', 'MANAGER_OVERRIDE_GRADING',
    'CAMPAIGNS');

alter table tradein_tradeins
    alter column store_id set not null,
    add column color text,
    add column cost float8,
    add column device_id text,
    add column device_manufacturer text,
    add column device_model text,
    add column device_type text,
    add column grade text,
    add column imei text,
    add column status tradein_status_modes not null default 'NEW',
    add column test_id integer references device_test on delete set null,
    add column test_at timestamptz,
    add column test_manual jsonb,
    add column test_external jsonb,
    add column test_cosmetics jsonb,
    add column payment_method text,
    add column payment_details text,
    add column payment_type tradein_payments_transaction_types,
    add column contract_notified_at timestamptz,
    add column phone_notified text,
    add column country_phone_notified text,
    add column is_complete boolean not null default false,
    add column offer_accepted boolean not null default false,
    add column imei_history jsonb,
    add column imei_status text,
    add column guaranteed_price float8,
    add column guaranteed_price_until timestamptz,
    add column prolog jsonb,
    add column test_checked_at timestamptz,
    add column tested boolean not null default false,
    add column contract_seen boolean,
    add column payment_status tradein_payment_status not null default 'PENDING',
    add column carrier_status text,
    add column cancellation_details text,
    add column device_status tradein_device_statuses not null default 'IN_STORE',
    add column tradein_mode tradein_mode_types not null default 'STANDARD',
    add column can_device_turn_on boolean,
    add column is_device_broken boolean,
    add column have_an_after_market_replacement boolean,
    add column is_original_oem_s_pencil_included boolean,
    add column is_financed boolean,
    add column is_carrier_locked boolean,
    add column is_carrier_lock_status_defined_by_user boolean,
    add column vendor_address text,
    add column contact_with_liquids boolean,
    add column is_front_rear_camera_working boolean;
create index on tradein_tradeins (test_id);

create table tradein_tablet_manual_tests (
    id serial primary key,
    tradein_id integer not null references tradein_tradeins on delete cascade,
    store_id integer not null references stores on delete cascade,
    type tradein_tablet_manual_test_types not null,
    description text not null,
    reduction integer not null
);
create index on tradein_tablet_manual_tests (tradein_id);
create index on tradein_tablet_manual_tests (store_id);

create table tradein_contracts (
    id text primary key default gen_random_uuid()::text,
    tradein_id integer not null references tradein_tradeins on delete cascade,
    store_id integer not null references stores on delete cascade,
    type tradein_signature_types not null,
    signature text,
    signed boolean not null default false,
    created_at timestamptz not null default clock_timestamp()
);
create index on tradein_contracts (tradein_id);
create index on tradein_contracts (store_id);

create table tradein_contract_files (
    id text primary key default gen_random_uuid()::text,
    contract_id text not null references tradein_contracts on delete cascade,
    store_id integer not null references stores on delete cascade,
    file_name text not null,
    uploaded boolean not null default false,
    uploaded_at timestamptz,
    created_at timestamptz not null default clock_timestamp()
);
create index on tradein_contract_files (contract_id);
create index on tradein_contract_files (store_id);

-- An upload stamps its time.
create function tradein_stamp_uploaded_at() returns trigger language plpgsql as $$
begin
    if new.uploaded and not coalesce(old.uploaded, false) then
        new.uploaded_at := coalesce(new.uploaded_at, clock_timestamp());
    end if;
    return new;
end;
$$;
create trigger tradein_contract_files_uploaded_at before update on tradein_contract_files
    for each row execute function tradein_stamp_uploaded_at();

create table tradein_contract_checks (
    id serial primary key,
    tradein_id integer not null references tradein_tradeins on delete cascade,
    description text not null,
    checked boolean not null default false
);
create index on tradein_contract_checks (tradein_id);

create table tradein_fiscal_codes (
    id serial primary key,
    tradein_id integer not null references tradein_tradeins on delete cascade,
    store_id integer not null references stores on delete cascade,
    country text not null,
    fiscal_code text not null
);
create index on tradein_fiscal_codes (tradein_id);
create index on tradein_fiscal_codes (store_id);

create table tradein_activity_feeds (
    id text primary key default gen_random_uuid()::text,
    tradein_id integer not null references tradein_tradeins on delete cascade,
    store_id integer not null references stores on delete cascade,
    type tradein_activity_feed_types not null,
    user_id text references users on delete set null,
    created_at timestamptz not null default clock_timestamp()
);
create index on tradein_activity_feeds (tradein_id);
create index on tradein_activity_feeds (store_id);
create index on tradein_activity_feeds (user_id);

-- One table per kind of activity feed item, each hanging off its feed entry.
create table tradein_activity_feed_comments (
    id text primary key default gen_random_uuid()::text,
    activity_feed_id text not null references tradein_activity_feeds on delete cascade,
    store_id integer not null,
    comment text not null
);
create table tradein_activity_feed_status_logs (
    id text primary key default gen_random_uuid()::text,
    activity_feed_id text not null references tradein_activity_feeds on delete cascade,
    store_id integer not null,
    previous_status_name text,
    new_status_name text not null,
    new_status_color text,
    previous_status_color text
);
create table tradein_activity_feed_notifications (
    id text primary key default gen_random_uuid()::text,
    activity_feed_id text not null references tradein_activity_feeds on delete cascade,
    store_id integer not null,
    comment text not null,
    is_success boolean not null
);
create table tradein_activity_feed_customers (
    id text primary key default gen_random_uuid()::text,
    activity_feed_id text not null references tradein_activity_feeds on delete cascade,
    store_id integer not null,
    comment text not null
);
create table tradein_activity_feed_photos (
    id text primary key default gen_random_uuid()::text,
    activity_feed_id text not null references tradein_activity_feeds on delete cascade,
    store_id integer not null,
    text text
);
-- A photo entry's images: activity_feed_id is the photo item they belong to.
create table tradein_image_files (
    id text primary key default gen_random_uuid()::text,
    activity_feed_id text not null references tradein_activity_feed_photos on delete cascade,
    store_id integer not null,
    file_name text not null,
    type tradein_image_types,
    uploaded boolean not null default false,
    uploaded_at timestamptz
);
create table tradein_activity_feed_contracts (
    id text primary key default gen_random_uuid()::text,
    activity_feed_id text not null references tradein_activity_feeds on delete cascade,
    store_id integer not null,
    contract_id text,
    terms_id text
);
create table tradein_activity_feed_customer_infos (
    id text primary key default gen_random_uuid()::text,
    activity_feed_id text not null references tradein_activity_feeds on delete cascade,
    store_id integer not null,
    data text,
    message text
);
create table tradein_activity_feed_contract_files (
    id text primary key default gen_random_uuid()::text,
    activity_feed_id text not null references tradein_activity_feeds on delete cascade,
    store_id integer not null,
    contract_file_id text not null references tradein_contract_files on delete cascade,
    data text
);
create table tradein_activity_feed_purchase_infos (
    id text primary key default gen_random_uuid()::text,
    activity_feed_id text not null references tradein_activity_feeds on delete cascade,
    store_id integer not null,
    public_price float8,
    guaranteed_price float8,
    ship_by timestamptz
);
create table tradein_activity_feed_pricing_updates (
    id text primary key default gen_random_uuid()::text,
    activity_feed_id text not null references tradein_activity_feeds on delete cascade,
    store_id integer not null,
    tradein_id integer not null,
    new_price float8 not null,
    ship_by timestamptz
);
create table tradein_activity_feed_shipping_details (
    id text primary key default gen_random_uuid()::text,
    activity_feed_id text not null references tradein_activity_feeds on delete cascade,
    store_id integer not null,
    tracking_number text,
    notes text
);
create table tradein_activity_feed_quotes (
    id text primary key default gen_random_uuid()::text,
    activity_feed_id text not null references tradein_activity_feeds on delete cascade,
    store_id integer not null,
    tradein_id integer not null,
    quote integer not null references tradein_quotes on delete cascade
);
create table tradein_activity_feed_sold_elsewheres (
    id text primary key default gen_random_uuid()::text,
    activity_feed_id text not null references tradein_activity_feeds on delete cascade,
    store_id integer not null,
    where_did_you_sell text,
    how_much_did_you_sell float8
);
create table tradein_activity_feed_override_gradings (
    id text primary key default gen_random_uuid()::text,
    activity_feed_id text not null references tradein_activity_feeds on delete cascade,
    store_id integer not null,
    initial_grading text not null,
    initial_guaranteed_price float8 not null,
    new_grading text not null,
    new_guaranteed_price float8 not null,
    ruling text
);
create table tradein_activity_feed_campaigns (
    id text primary key default gen_random_uuid()::text,
    activity_feed_id text not null references tradein_activity_feeds on delete cascade,
    store_id integer not null,
    brand text,
    device_model text,
    capacity text,
    imei text,
    serial_number text,
    initial_offer float8,
    super_value float8
);
-- A quote entry in a trade-in's feed is the quote that the trade-in came from.
create function tradein_link_quote() returns trigger language plpgsql as $$
begin
    update tradein_quotes set tradein_id = new.tradein_id where id = new.quote;
    return new;
end;
$$;
create trigger tradein_activity_feed_quotes_link after insert on tradein_activity_feed_quotes
    for each row execute function tradein_link_quote();

create index on tradein_activity_feed_comments (activity_feed_id);
create index on tradein_activity_feed_status_logs (activity_feed_id);
create index on tradein_activity_feed_notifications (activity_feed_id);
create index on tradein_activity_feed_customers (activity_feed_id);
create index on tradein_activity_feed_photos (activity_feed_id);
create index on tradein_image_files (activity_feed_id);
create index on tradein_activity_feed_contracts (activity_feed_id);
create index on tradein_activity_feed_customer_infos (activity_feed_id);
create index on tradein_activity_feed_contract_files (activity_feed_id);
create index on tradein_activity_feed_contract_files (contract_file_id);
create index on tradein_activity_feed_purchase_infos (activity_feed_id);
create index on tradein_activity_feed_pricing_updates (activity_feed_id);
create index on tradein_activity_feed_shipping_details (activity_feed_id);
create index on tradein_activity_feed_quotes (activity_feed_id);
create index on tradein_activity_feed_quotes (quote);
create index on tradein_activity_feed_sold_elsewheres (activity_feed_id);
create index on tradein_activity_feed_override_gradings (activity_feed_id);
create index on tradein_activity_feed_campaigns (activity_feed_id);

-- The device tests run for a trade-in (006_device keeps the trade-in and test ids), at a store.
alter table tradein_test_relationship add column store_id integer references stores on delete cascade,
    add unique (store_id, test_id, tradein_id);
create index on tradein_test_relationship (tradein_id);

-- Prices of a device capacity by grade and carrier mode: an organization's own, or the default
-- ones (no organization) of a country.
create table tradein_pricings (
    id serial primary key,
    organization_id integer references organizations on delete cascade,
    country text not null,
    device_model_capacity_id integer not null references device_model_capacity on delete cascade,
    grade tradein_grading_types not null,
    carrier_mode device_carrier_modes not null,
    price float8,
    public_price float8 not null default 0,
    back_damage_deduction float8,
    finance_small_carrier_deduction float8,
    oem_s_pen_deduction float8,
    not_working float8,
    unique (organization_id, country, device_model_capacity_id, grade, carrier_mode)
);
create index on tradein_pricings (device_model_capacity_id);

create table tradein_settings (
    id serial primary key,
    organization_id integer not null references organizations on delete cascade,
    country_code text not null,
    tradein_cost integer,
    contract text,
    contract_last_update timestamptz,
    show_contract_signature boolean not null default false,
    terms_template text,
    terms_template_last_update timestamptz,
    show_terms_signature boolean not null default false,
    show_carrier_options boolean not null default false,
    show_fiscal_code boolean not null default false,
    show_aftermarket_options boolean not null default false,
    show_carrier_lock_status_android boolean not null default false,
    tradein_mode tradein_mode_types not null default 'STANDARD',
    use_lantenix_services boolean,
    show_vendor_address boolean not null default false,
    show_contact_with_liquid boolean not null default false,
    show_front_rear_camera_working boolean not null default false,
    unique (organization_id, country_code)
);

create table tradein_settings_contract_checks (
    id serial primary key,
    organization_id integer not null references organizations on delete cascade,
    country_code text not null,
    description text not null,
    is_required boolean not null default false
);
create index on tradein_settings_contract_checks (organization_id);

create table tradein_store_settings (
    id serial primary key,
    store_id integer not null unique references stores on delete cascade,
    quotes_initial_sms text,
    quotes_retarget_sms text,
    payment_info text,
    notes text,
    allow_vouchers boolean not null default false,
    allow_cash boolean not null default false,
    allow_other boolean not null default false
);

create table tradein_payout_method_stores (
    id serial primary key,
    store_id integer not null references stores on delete cascade,
    type tradein_payments_transaction_types not null,
    account_number text,
    account_user text,
    is_default boolean not null default false
);
create index on tradein_payout_method_stores (store_id);

create table tradein_payments_transactions (
    id serial primary key,
    store_id integer not null references stores on delete cascade,
    tradein_id integer not null references tradein_tradeins on delete cascade,
    type tradein_payments_transaction_types not null,
    amount float8 not null,
    uuid text not null unique,
    voucher_email_recipient text,
    additional_details text,
    created_on timestamptz not null default clock_timestamp()
);
create index on tradein_payments_transactions (store_id);
create index on tradein_payments_transactions (tradein_id);

alter table tradein_quotes
    alter column store_id set not null,
    alter column customer_id set not null,
    add column device_model_id integer references device_model on delete cascade,
    add column device_model_capacity_id integer references device_model_capacity on delete cascade,
    add column device_carrier_mode device_carrier_modes not null default 'UNLOCKED',
    add column offer float8 not null default 0,
    add column status tradein_quote_statuses not null default 'CREATED',
    add column tradein_id integer references tradein_tradeins on delete set null,
    add column short_code text,
    add column converted_date timestamptz;
create index on tradein_quotes (device_model_id);
create index on tradein_quotes (device_model_capacity_id);
create index on tradein_quotes (tradein_id);

-- Campaign devices: id is the device's SKU.
create table tradein_campaign_devices (
    id text primary key,
    organization_id integer not null references organizations on delete cascade,
    country_code text not null,
    device_brand text not null,
    device_model text not null,
    device_capacity text not null,
    device_type device_types,
    apply_to_brand boolean not null default false,
    apply_to_model boolean not null default false,
    apply_to_capacity boolean not null default false,
    super_value float8 not null,
    marketing_name text,
    imei_collection boolean not null default false,
    imei_validation boolean not null default false,
    serial_number_collection boolean not null default false,
    serial_number_validation boolean not null default false,
    ean_collection boolean not null default false,
    ean_validation boolean not null default false,
    active boolean not null default true
);
create index on tradein_campaign_devices (organization_id);

create table tradein_campaign_devices_relationships (
    id serial primary key,
    campaign_id text not null references tradein_campaign_devices on delete cascade,
    store_id integer not null references stores on delete cascade,
    unique (campaign_id, store_id)
);
create index on tradein_campaign_devices_relationships (store_id);

-- The campaign device a trade-in was taken under, one per trade-in.
create table tradein_campaigns (
    tradein_id integer primary key references tradein_tradeins on delete cascade,
    store_id integer not null references stores on delete cascade,
    brand text,
    device_model text,
    capacity text,
    imei text,
    serial_number text,
    ean text,
    sku text,
    marketing_name text,
    initial_offer float8,
    super_value float8,
    imei_sn_validated boolean
);
create index on tradein_campaigns (store_id);

-- Trade-ins

-- A store's trade-ins created in [since, until) whose device or customer matches the text, with
-- the given status modes and campaign flags (null: any), newest first.
create view tradein_search_results as
    select t.id as tradein_id, t.store_id, t.created_at, t.status, t.device_model, t.device_manufacturer, t.imei,
           t.uuid, c.name as customer_name, (tc.tradein_id is not null) as campaign_status
    from tradein_tradeins t
    left join store_customers c on c.id = t.customer_id
    left join tradein_campaigns tc on tc.tradein_id = t.id;
comment on view tradein_search_results is E'@foreignKey (tradein_id) references tradein_tradeins (id)\n@omit all,many';

create function search_tradeins_client(store_id integer, query text, "from" timestamptz, until timestamptz,
        status text[], campaign_status boolean[]) returns setof tradein_search_results language sql stable as $$
    select r.* from tradein_search_results r
    where r.store_id = $1 and r.created_at >= $3 and r.created_at < $4
      and r.status::text = any ($5)
      and ($6 is null or r.campaign_status = any ($6))
      and ($2 is null or $2 = '' or concat_ws(' ', r.device_model, r.device_manufacturer, r.imei, r.uuid, r.customer_name) ilike '%' || $2 || '%')
    order by r.created_at desc, r.tradein_id desc
$$;

create function get_tradeins_by_organization(organization_id integer, "from" timestamptz, until timestamptz)
        returns setof tradein_tradeins language sql stable as $$
    select t.* from tradein_tradeins t join stores s on s.id = t.store_id
    where s.organization_id = $1 and t.created_at >= $2 and t.created_at < $3
    order by t.created_at desc, t.id desc
$$;

-- An organization's trade-ins in [since, to] at the given stores (none: all), device and payment
-- statuses and status modes (none: any) whose device, IMEI, id or customer matches the text.
create function search_tradeins_by_organization(search text, organization_id integer, store_ids integer[],
        device_statuses text[], payment_statuses text[], tradein_statuses text[], "to" timestamptz, since timestamptz)
        returns setof tradein_tradeins language sql stable as $$
    select t.* from tradein_tradeins t
    join stores s on s.id = t.store_id
    left join store_customers c on c.id = t.customer_id
    where s.organization_id = $2 and t.created_at >= $8 and t.created_at <= $7
      and (coalesce(cardinality($3), 0) = 0 or t.store_id = any ($3))
      and (coalesce(cardinality($4), 0) = 0 or t.device_status::text = any ($4))
      and (coalesce(cardinality($5), 0) = 0 or t.payment_status::text = any ($5))
      and (coalesce(cardinality($6), 0) = 0 or t.status::text = any ($6))
      and ($1 is null or $1 = '' or concat_ws(' ', t.device_model, t.device_manufacturer, t.imei, t.uuid, c.name) ilike '%' || $1 || '%')
    order by t.created_at desc, t.id desc
$$;

create function cancel_tradeins(ids integer[]) returns setof tradein_tradeins language sql volatile as $$
    update tradein_tradeins set status = 'CANCELLED' where id = any (ids) returning *
$$;

create function delete_tradeins(ids integer[]) returns integer language sql volatile as $$
    with gone as (delete from tradein_tradeins where id = any (ids) returning 1) select count(*)::integer from gone
$$;

-- Pricing

create function insert_or_update_tradein_pricing(organization_id integer, device_model_capacity_id integer,
        country text, grade text, price float8, carrier_mode text, damage_deduction float8, carrier_deduction float8,
        not_working_price float8, public_price float8, pen_deduction float8) returns integer language sql volatile as $$
    insert into tradein_pricings as p (organization_id, device_model_capacity_id, country, grade, price, carrier_mode,
        back_damage_deduction, finance_small_carrier_deduction, not_working, public_price, oem_s_pen_deduction)
    values ($1, $2, $3, $4::tradein_grading_types, $5, $6::device_carrier_modes, $7, $8, $9, $10, $11)
    on conflict (organization_id, country, device_model_capacity_id, grade, carrier_mode) do update set
        price = excluded.price, back_damage_deduction = excluded.back_damage_deduction,
        finance_small_carrier_deduction = excluded.finance_small_carrier_deduction, not_working = excluded.not_working,
        public_price = excluded.public_price, oem_s_pen_deduction = excluded.oem_s_pen_deduction
    returning p.id
$$;

-- The default prices (no organization) of a country for the named model (any case) and capacity.
create function search_default_pricing(model_name text, country text, capacity integer, carrier_mode device_carrier_modes)
        returns setof tradein_pricings language sql stable as $$
    select p.* from tradein_pricings p
    join device_model_capacity c on c.id = p.device_model_capacity_id
    join device_model m on m.id = c.model_id
    where p.organization_id is null and p.country = $2 and upper(m.name) = upper($1) and c.capacity = $3
      and p.carrier_mode = $4
    order by p.grade, p.id
$$;

create function search_default_pricings(model_names text[], country text) returns setof tradein_pricings
        language sql stable as $$
    select p.* from tradein_pricings p
    join device_model_capacity c on c.id = p.device_model_capacity_id
    join device_model m on m.id = c.model_id
    where p.organization_id is null and p.country = $2 and upper(m.name) = any ($1)
    order by m.name, c.capacity, p.grade, p.id
$$;

-- The best price of a model in a country, the organization's own or the default, of one capacity
-- and carrier mode where given.
create function get_top_pricing(country_code text, organization_id integer, model_id integer, carrier_mode text,
        capacity integer) returns setof tradein_pricings language sql stable as $$
    select p.* from tradein_pricings p
    join device_model_capacity c on c.id = p.device_model_capacity_id
    where p.country = $1 and (p.organization_id = $2 or p.organization_id is null) and c.model_id = $3
      and ($4 is null or upper(p.carrier_mode::text) = upper($4)) and ($5 is null or c.id = $5)
      and p.price is not null
    order by p.price desc, p.organization_id nulls last, p.id
$$;

-- An organization's price (or else the default one) of a model named like the text of a brand,
-- narrowed by capacity, carrier mode and grade where given.
create function search_tradein_pricing_model(organization_id integer, country_code text, model_name text,
        brand_name text, capacity integer, carrier text, grade text) returns setof tradein_pricings
        language sql stable as $$
    select p.* from tradein_pricings p
    join device_model_capacity c on c.id = p.device_model_capacity_id
    join device_model m on m.id = c.model_id
    join device_brand b on b.id = m.brand_id
    where p.country = $2 and (p.organization_id = $1 or p.organization_id is null)
      and upper(m.name) = upper($3) and upper(b.name) = upper($4)
      and ($5 is null or c.capacity = $5) and ($6 is null or upper(p.carrier_mode::text) = upper($6))
      and ($7 is null or p.grade::text = upper($7))
    order by p.organization_id nulls last, p.id
$$;

create function delete_pricing_by_capacity(device_model_capacity_id integer) returns integer language sql volatile as $$
    with gone as (delete from tradein_pricings where device_model_capacity_id = $1 returning 1)
    select count(*)::integer from gone
$$;

create function delete_tradeins_pricing_by_capacities(organization_id integer, country_code text,
        model_capacities_id integer[]) returns integer language sql volatile as $$
    with gone as (delete from tradein_pricings where organization_id = $1 and country = $2
                  and device_model_capacity_id = any ($3) returning 1)
    select count(*)::integer from gone
$$;

-- The capacities of a model that have prices, the organization's own or the default ones.
create function device_model_capacities_with_pricing(model_id integer, organization_id integer)
        returns setof device_model_capacity language sql stable as $$
    select c.* from device_model_capacity c
    where c.model_id = $1 and exists (select 1 from tradein_pricings p where p.device_model_capacity_id = c.id
                                      and (p.organization_id = $2 or p.organization_id is null))
    order by c.capacity, c.id
$$;

-- Settings

create function insert_or_update_tradein_store_settings(store_id integer, quotes_initial_sms text,
        quotes_retarget_sms text, payment_info text, notes text, allow_vouchers boolean, allow_cash boolean,
        allow_other boolean) returns integer language sql volatile as $$
    insert into tradein_store_settings as s (store_id, quotes_initial_sms, quotes_retarget_sms, payment_info, notes,
        allow_vouchers, allow_cash, allow_other)
    values ($1, $2, $3, $4, $5, coalesce($6, false), coalesce($7, false), coalesce($8, false))
    on conflict (store_id) do update set quotes_initial_sms = excluded.quotes_initial_sms,
        quotes_retarget_sms = excluded.quotes_retarget_sms, payment_info = excluded.payment_info, notes = excluded.notes,
        allow_vouchers = excluded.allow_vouchers, allow_cash = excluded.allow_cash, allow_other = excluded.allow_other
    returning s.id
$$;

create function insert_or_update_tradein_contract_template(organization_id integer, country_code text,
        contract text, contract_last_update timestamptz) returns setof tradein_settings language sql volatile as $$
    insert into tradein_settings as s (organization_id, country_code, contract, contract_last_update)
    values ($1, $2, $3, $4)
    on conflict (organization_id, country_code) do update set contract = excluded.contract,
        contract_last_update = excluded.contract_last_update
    returning s.*
$$;

create function insert_or_update_tradein_terms_template(organization_id integer, country_code text,
        terms_template text, terms_template_last_update timestamptz) returns setof tradein_settings
        language sql volatile as $$
    insert into tradein_settings as s (organization_id, country_code, terms_template, terms_template_last_update)
    values ($1, $2, $3, $4)
    on conflict (organization_id, country_code) do update set terms_template = excluded.terms_template,
        terms_template_last_update = excluded.terms_template_last_update
    returning s.*
$$;

-- Contract checks of an organization's trade-ins.
create function get_contract_checks(organization_id integer) returns setof tradein_contract_checks
        language sql stable as $$
    select k.* from tradein_contract_checks k
    join tradein_tradeins t on t.id = k.tradein_id join stores s on s.id = t.store_id
    where s.organization_id = $1
    order by k.id
$$;

-- Quotes

create function search_tradein_quotes(query text, store_id integer, statuses text[]) returns setof tradein_quotes
        language sql stable as $$
    select q.* from tradein_quotes q
    join store_customers c on c.id = q.customer_id
    join device_model m on m.id = q.device_model_id
    where q.store_id = $2 and (coalesce(cardinality($3), 0) = 0 or q.status::text = any ($3))
      and ($1 is null or $1 = '' or concat_ws(' ', c.name, c.phone_number, m.name, q.uuid, q.short_code) ilike '%' || $1 || '%')
    order by q.creation_time desc, q.id desc
$$;

create function set_retarget_tradein_quotes(quotes integer[]) returns setof tradein_quotes language sql volatile as $$
    update tradein_quotes set status = 'RETARGETED' where id = any (quotes) returning *
$$;

-- Device tests of trade-ins

create function insert_or_update_tradein_test_relationship(tradein_id integer, store_id integer, test_id integer)
        returns setof tradein_test_relationship language sql volatile as $$
    insert into tradein_test_relationship as r (tradein_id, store_id, test_id) values ($1, $2, $3)
    on conflict (store_id, test_id, tradein_id) do update set test_id = excluded.test_id
    returning r.*
$$;

-- Report: each trade-in of an organization in [since, until) with its store, customer, test,
-- fiscal code and campaign.
create view tradein_reports as
    select t.id as tradein_id, t.store_id, t.customer_id, t.test_id, t.created_at, s.organization_id,
           (select f.id from tradein_fiscal_codes f where f.tradein_id = t.id order by f.id desc limit 1) as fiscal_code_id,
           (select c.tradein_id from tradein_campaigns c where c.tradein_id = t.id) as campaign_id
    from tradein_tradeins t join stores s on s.id = t.store_id;
comment on view tradein_reports is E'@foreignKey (tradein_id) references tradein_tradeins (id)\n@foreignKey (store_id) references stores (id)\n@foreignKey (customer_id) references store_customers (id)\n@foreignKey (test_id) references device_test (id)\n@foreignKey (fiscal_code_id) references tradein_fiscal_codes (id)\n@foreignKey (campaign_id) references tradein_campaigns (tradein_id)\n@omit all,many';

create function get_tradein_report(since timestamptz, until timestamptz, organization_id integer)
        returns setof tradein_reports language sql stable as $$
    select r.* from tradein_reports r
    where r.organization_id = $3 and r.created_at >= $1 and r.created_at < $2
    order by r.created_at, r.tradein_id
$$;

-- Campaigns

create function insert_or_update_tradein_campaign_device(id text, device_brand text, device_model text,
        capacity text, super_value float8, marketing_name text, organization_id integer, country_code text,
        device_type text, apply_to_device_brand boolean, apply_to_device_model boolean,
        apply_to_device_capacity boolean, imei_collection boolean, imei_validation boolean,
        serial_number_collection boolean, serial_number_validation boolean, ean_collection boolean,
        ean_validation boolean, active boolean) returns setof tradein_campaign_devices language sql volatile as $$
    insert into tradein_campaign_devices as d (id, device_brand, device_model, device_capacity, super_value,
        marketing_name, organization_id, country_code, device_type, apply_to_brand, apply_to_model, apply_to_capacity,
        imei_collection, imei_validation, serial_number_collection, serial_number_validation, ean_collection,
        ean_validation, active)
    values ($1, $2, $3, $4, $5, $6, $7, $8,
        (select t from unnest(enum_range(null::device_types)) t where upper(t::text) = upper($9)),
        $10, $11, $12, $13, $14, $15, $16, $17, $18, $19)
    on conflict (id) do update set device_brand = excluded.device_brand, device_model = excluded.device_model,
        device_capacity = excluded.device_capacity, super_value = excluded.super_value,
        marketing_name = excluded.marketing_name, organization_id = excluded.organization_id,
        country_code = excluded.country_code, device_type = excluded.device_type,
        apply_to_brand = excluded.apply_to_brand, apply_to_model = excluded.apply_to_model,
        apply_to_capacity = excluded.apply_to_capacity, imei_collection = excluded.imei_collection,
        imei_validation = excluded.imei_validation, serial_number_collection = excluded.serial_number_collection,
        serial_number_validation = excluded.serial_number_validation, ean_collection = excluded.ean_collection,
        ean_validation = excluded.ean_validation, active = excluded.active
    returning d.*
$$;

-- data: a JSON array of {"campaignId": sku, "storeId": id}; links already there stay.
create function create_bulk_tradein_campaign_device_relationship(data text)
        returns setof tradein_campaign_devices_relationships language sql volatile as $$
    insert into tradein_campaign_devices_relationships as r (campaign_id, store_id)
    select e ->> 'campaignId', (e ->> 'storeId')::integer from jsonb_array_elements($1::jsonb) e
    on conflict (campaign_id, store_id) do nothing
    returning r.*
$$;

create function remove_tradein_campaign_relationships(sku text) returns integer language sql volatile as $$
    with gone as (delete from tradein_campaign_devices_relationships where campaign_id = $1 returning 1)
    select count(*)::integer from gone
$$;

-- The active campaign devices of an organization and country offered at a store that match a
-- device: its brand, and its model and capacity unless the campaign applies to the whole brand
-- (or model); narrowed by a text and a device type where given.
create function search_device_campaigns(store_id integer, organization_id integer, country_code text,
        device_brand text, device_model text, device_capacity text, search_string text, device_type text)
        returns setof tradein_campaign_devices language sql stable as $$
    select d.* from tradein_campaign_devices d
    where d.organization_id = $2 and d.country_code = $3 and d.active
      and exists (select 1 from tradein_campaign_devices_relationships r where r.campaign_id = d.id and r.store_id = $1)
      and upper(d.device_brand) = upper($4)
      and (d.apply_to_brand or upper(d.device_model) = upper($5))
      and (d.apply_to_brand or d.apply_to_model or upper(d.device_capacity) = upper($6))
      and ($7 is null or concat_ws(' ', d.id, d.marketing_name, d.device_model) ilike '%' || $7 || '%')
      and ($8 is null or upper(d.device_type::text) = upper($8))
    order by d.super_value desc, d.id
$$;

-- Stand-in data: the default prices (no organization), which the client reads but has no call to
-- create, of one stand-in model (its id as 006_device's functions give one).
with b as (insert into device_brand (name) values ('Stand-in Brand') returning id),
m as (insert into device_model (id, brand_id, name, type)
      select next_device_model_id(), b.id, 'Stand-in Phone', 'SMARTPHONE' from b returning id),
c as (insert into device_model_capacity (model_id, capacity) select m.id, 128 from m returning id)
insert into tradein_pricings (organization_id, country, device_model_capacity_id, grade, carrier_mode, price)
select null, 'US', c.id, g.grade::tradein_grading_types, 'UNLOCKED', g.price
from c, (values ('A', 400.0), ('B', 300.0), ('C', 200.0), ('D', 100.0)) g (grade, price);
