-- Stand-in back end, 006_device: the device catalogue (brands, models, colors, capacities), the
-- brands' check-in configurations, what each organization offers and charges, the stores' repair
-- prices, device review advertising, and device tests with their modules, ratings, check-in and
-- trade-in links and log files. DeviceClient and CheckinLogsClient read and write them.
-- device_types is 004_checkin.sql's, which loads first.
create type device_test_types as enum ('ANDROID', 'IOS', 'MANUAL');
create type device_test_status as enum ('IN_PROGRESS', 'COMPLETED');
create type device_review_advertising_types as enum ('IMAGE', 'VIDEO');

create table device_brand (
    id serial primary key,
    name text not null
);

-- Model ids are given by the caller (createDeviceModel sends the last id plus one) or by the
-- functions below, as the highest id plus one.
create table device_model (
    id integer primary key,
    brand_id integer not null references device_brand on delete cascade,
    name text not null,
    type device_types not null,
    sort_order integer not null default 0,
    model_numbers text not null default ''
);

create table device_model_color (
    id serial primary key,
    model_id integer not null references device_model on delete cascade,
    name text not null,
    sort_order integer not null default 0,
    unique (model_id, name)
);

create table device_model_capacity (
    id serial primary key,
    model_id integer not null references device_model on delete cascade,
    capacity integer not null,
    unique (model_id, capacity)
);

create type device_brand_by_type as (id integer, name text, device_type text);
create type device_info as (brand_name text, model_name text, capacity integer);

create function next_device_model_id() returns integer as $$
    select coalesce(max(id), 0) + 1 from device_model
$$ language sql volatile;
comment on function next_device_model_id() is E'@omit';

create function insert_or_update_device_brand(id integer, name text) returns integer as $$
    insert into device_brand (id, name) values (coalesce(nullif($1, 0), nextval('device_brand_id_seq')), $2)
    on conflict (id) do update set name = excluded.name
    returning id
$$ language sql volatile;

create function insert_or_update_device_model(id integer, type text, brand_id integer, name text, sort_order integer) returns integer as $$
    insert into device_model (id, type, brand_id, name, sort_order)
    values (coalesce(nullif($1, 0), next_device_model_id()), $2::device_types, $3, $4, $5)
    on conflict (id) do update set type = excluded.type, brand_id = excluded.brand_id, name = excluded.name, sort_order = excluded.sort_order
    returning id
$$ language sql volatile;

create function insert_or_select_device_brand(name text) returns setof device_brand as $$
    insert into device_brand (name) select $1 where not exists (select 1 from device_brand b where b.name = $1);
    select * from device_brand b where b.name = $1 order by b.id limit 1
$$ language sql volatile;

create function insert_or_select_device_model(type text, brand_id integer, name text, sort_order integer) returns setof device_model as $$
    insert into device_model (id, type, brand_id, name, sort_order)
    select next_device_model_id(), $1::device_types, $2, $3, coalesce($4, 0)
    where not exists (select 1 from device_model m where m.brand_id = $2 and m.name = $3 and m.type = $1::device_types);
    select * from device_model m where m.brand_id = $2 and m.name = $3 and m.type = $1::device_types order by m.id limit 1
$$ language sql volatile;

create function search_model_by_name_and_brand(brand_name text, model_name text) returns setof device_model as $$
    select m.* from device_model m join device_brand b on b.id = m.brand_id
    where lower(b.name) = lower($1) and lower(m.name) = lower($2) order by m.id
$$ language sql volatile;

create function search_model_by_model_numbers(model_number text) returns setof device_model as $$
    select * from device_model m where $1 = any (string_to_array(m.model_numbers, ',')) order by m.id
$$ language sql stable;

-- Models of one brand whose names differ only in case or surrounding spaces.
create function get_device_models_duplicated() returns setof device_model as $$
    select m.* from device_model m
    where (select count(*) from device_model o where o.brand_id = m.brand_id and lower(trim(o.name)) = lower(trim(m.name))) > 1
    order by m.brand_id, lower(trim(m.name)), m.id
$$ language sql stable;

create function get_device_models_by_type_and_brands(device_type text, brands text[]) returns setof device_model as $$
    select m.* from device_model m join device_brand b on b.id = m.brand_id
    where m.type = $1::device_types and b.name = any ($2) order by m.sort_order, m.id
$$ language sql stable;

-- Every brand with at least one model of one of the types, once per type.
create function get_device_brands_by_types(device_types text[]) returns setof device_brand_by_type as $$
    select distinct b.id, b.name, m.type::text from device_brand b join device_model m on m.brand_id = b.id
    where m.type::text = any ($1) order by 2, 3
$$ language sql stable;

create function search_device_models(store_id integer, device_types text[], row_limit integer, row_offset integer, brand_ids integer[]) returns setof device_model as $$
    select * from device_model m where m.type::text = any ($2) and m.brand_id = any ($5)
    order by m.sort_order, m.id limit $3 offset $4
$$ language sql volatile;

create function search_query_device_models(store_id integer, device_types text[], row_limit integer, row_offset integer, query text, brand_ids integer[]) returns setof device_model as $$
    select * from device_model m where m.type::text = any ($2) and m.brand_id = any ($6)
    and (m.name ilike '%' || $5 || '%' or m.model_numbers ilike '%' || $5 || '%')
    order by m.sort_order, m.id limit $3 offset $4
$$ language sql volatile;

create function search_smartphone_devices(query text, row_offset integer, row_limit integer, country_code text, organization_id integer, test_type text) returns setof device_model as $$
    select m.* from device_model m join device_brand b on b.id = m.brand_id
    where m.type = 'SMARTPHONE' and (m.name ilike '%' || $1 || '%' or b.name ilike '%' || $1 || '%')
    order by m.sort_order, m.id limit $3 offset $2
$$ language sql stable;

create function insert_or_update_device_model_colors(model_id integer, name text, sort_order integer) returns integer as $$
    insert into device_model_color (model_id, name, sort_order) values ($1, $2, $3)
    on conflict (model_id, name) do update set sort_order = excluded.sort_order
    returning id
$$ language sql volatile;

create function device_colors_with_spaces() returns setof device_model_color as $$
    select * from device_model_color c where c.name like '% %' or c.name <> trim(c.name) order by c.id
$$ language sql stable;

create function insert_or_update_device_model_capacities(model_id integer, capacity integer) returns integer as $$
    insert into device_model_capacity (model_id, capacity) values ($1, $2)
    on conflict (model_id, capacity) do update set capacity = excluded.capacity
    returning id
$$ language sql volatile;

create function insert_or_select_device_model_capacities(model_id integer, capacity integer) returns setof device_model_capacity as $$
    insert into device_model_capacity (model_id, capacity) values ($1, $2) on conflict (model_id, capacity) do nothing;
    select * from device_model_capacity c where c.model_id = $1 and c.capacity = $2
$$ language sql volatile;

create function get_device_model_capacity(model_name text, brand_name text, capacity integer) returns setof device_model_capacity as $$
    select c.* from device_model_capacity c join device_model m on m.id = c.model_id join device_brand b on b.id = m.brand_id
    where m.name = $1 and b.name = $2 and c.capacity = $3 order by c.id
$$ language sql stable;

create function get_device_info_by_capacity_id(model_capacity_id integer) returns setof device_info as $$
    select b.name, m.name, c.capacity from device_model_capacity c join device_model m on m.id = c.model_id
    join device_brand b on b.id = m.brand_id where c.id = $1
$$ language sql volatile;

-- The bulk creates take a JSON array of rows named like the table's columns (ids included).
create function create_bulk_device_models(data text) returns integer as $$
    insert into device_model select * from json_populate_recordset(null::device_model, $1::json)
    on conflict (id) do update set brand_id = excluded.brand_id, name = excluded.name, type = excluded.type,
        sort_order = excluded.sort_order, model_numbers = excluded.model_numbers;
    select count(*)::integer from json_array_elements($1::json)
$$ language sql volatile;

create function create_bulk_device_model_colors(data text) returns integer as $$
    insert into device_model_color (model_id, name, sort_order)
    select r.model_id, r.name, coalesce(r.sort_order, 0) from json_populate_recordset(null::device_model_color, $1::json) r
    on conflict (model_id, name) do update set sort_order = excluded.sort_order;
    select count(*)::integer from json_array_elements($1::json)
$$ language sql volatile;

create function create_bulk_device_model_capacities(data text) returns integer as $$
    insert into device_model_capacity (model_id, capacity)
    select r.model_id, r.capacity from json_populate_recordset(null::device_model_capacity, $1::json) r
    on conflict (model_id, capacity) do nothing;
    select count(*)::integer from json_array_elements($1::json)
$$ language sql volatile;

-- Brand check-in configurations
create table checkin_device_configuration (
    id serial primary key,
    brand_id integer not null references device_brand on delete cascade,
    type checkin_feature_types not null,
    open_field text,
    unique (brand_id, type)
);

create function insert_or_update_device_brand_configuration(brand_id integer, type text, open_field text) returns integer as $$
    insert into checkin_device_configuration (brand_id, type, open_field) values ($1, $2::checkin_feature_types, $3)
    on conflict (brand_id, type) do update set open_field = excluded.open_field
    returning id
$$ language sql volatile;

create function delete_brand_configurations_by_brand(brand_id integer) returns integer as $$
    with d as (delete from checkin_device_configuration c where c.brand_id = $1 returning 1) select count(*)::integer from d
$$ language sql volatile;

-- Organization device offering
create table device_issue (
    id serial primary key,
    name text not null,
    type device_types not null
);

create table organization_relationship_device_type (
    id serial primary key,
    organization_id integer not null,
    type device_types not null,
    unique (organization_id, type)
);

create table organization_relationship_device_brand (
    id serial primary key,
    organization_id integer not null,
    brand_id integer not null references device_brand on delete cascade
);

create table organization_relationship_device_model (
    id serial primary key,
    organization_id integer not null,
    model_id integer not null references device_model on delete cascade
);

create table organization_relationship_device_issue (
    id serial primary key,
    organization_id integer not null,
    issue_id integer not null references device_issue on delete cascade
);

create function create_organization_device_type(organization_id integer, type text) returns organization_relationship_device_type as $$
    insert into organization_relationship_device_type (organization_id, type) values ($1, $2::device_types)
    on conflict (organization_id, type) do update set type = excluded.type
    returning *
$$ language sql volatile;

create function create_device_issue_of_type(name text, type text) returns device_issue as $$
    insert into device_issue (name, type) values ($1, $2::device_types) returning *
$$ language sql volatile;

create function get_organization_device_brands(organization_id integer, device_type text) returns setof device_brand as $$
    select b.* from device_brand b where exists (
        select 1 from organization_relationship_device_brand r where r.brand_id = b.id and r.organization_id = $1)
    and exists (select 1 from device_model m where m.brand_id = b.id and m.type::text = $2)
    order by b.name
$$ language sql stable;

create function get_organization_device_models(organization_id integer, device_type text, brand_id integer) returns setof device_model as $$
    select m.* from device_model m where m.type::text = $2 and m.brand_id = $3
    and exists (select 1 from organization_relationship_device_model r where r.model_id = m.id and r.organization_id = $1)
    order by m.sort_order, m.id
$$ language sql stable;

create function get_organization_issues_by_device_type(organization_id integer, device_type text) returns setof device_issue as $$
    select i.* from device_issue i where i.type::text = $2
    and exists (select 1 from organization_relationship_device_issue r where r.issue_id = i.id and r.organization_id = $1)
    order by i.id
$$ language sql stable;

create function delete_device_model_organization(model_id integer) returns integer as $$
    with d as (delete from organization_relationship_device_model r where r.model_id = $1 returning 1) select count(*)::integer from d
$$ language sql volatile;

create function delete_device_brand_organization(brand_id integer) returns integer as $$
    with d as (delete from organization_relationship_device_brand r where r.brand_id = $1 returning 1) select count(*)::integer from d
$$ language sql volatile;

-- Store repair prices
create table store_relationship_device_repair_price (
    store_id integer not null,
    device_model_id integer not null references device_model on delete cascade,
    device_issue_id integer not null references device_issue on delete cascade,
    store_price float8,
    ignore_price boolean not null default false,
    primary key (store_id, device_model_id, device_issue_id)
);

create type store_device_item as (
    device_type_name text, brand_id integer, brand_name text, model_id integer, model_name text,
    issue_id integer, issue_name text, price float8, ignore_price boolean, sort_order integer
);

create function get_store_device_data(store_id integer) returns setof store_device_item as $$
    select m.type::text, b.id, b.name, m.id, m.name, i.id, i.name, p.store_price, p.ignore_price, m.sort_order
    from store_relationship_device_repair_price p join device_model m on m.id = p.device_model_id
    join device_brand b on b.id = m.brand_id join device_issue i on i.id = p.device_issue_id
    where p.store_id = $1 order by m.type, b.name, m.sort_order, m.id, i.id
$$ language sql stable;

-- Organization issue price list
create table organization_relationship_device_brand_model_issues_price (
    id serial primary key,
    organization_id integer not null,
    device_type device_types not null,
    brand_id integer not null references device_brand on delete cascade,
    model_name text not null,
    issue text not null,
    price float8 not null,
    active boolean not null default true,
    unique (organization_id, device_type, brand_id, model_name, issue)
);

create type organization_issue_price_group as (device_type_name text, brand_id integer, brand_name text, model_name text);

create function insert_or_update_organization_relationship_issues_prices(organization_id integer, device_type text, brand_id integer, model_name text, issue text, price float8, active boolean)
returns setof organization_relationship_device_brand_model_issues_price as $$
    insert into organization_relationship_device_brand_model_issues_price (organization_id, device_type, brand_id, model_name, issue, price, active)
    values ($1, $2::device_types, $3, $4, $5, $6, $7)
    on conflict (organization_id, device_type, brand_id, model_name, issue) do update set price = excluded.price, active = excluded.active
    returning *
$$ language sql volatile;

create function get_organization_device_types_by_issue_prices(organization_id integer) returns setof text as $$
    select distinct p.device_type::text from organization_relationship_device_brand_model_issues_price p where p.organization_id = $1 order by 1
$$ language sql stable;

create function get_organization_device_brands_by_issue_prices(organization_id integer, device_type text) returns setof organization_issue_price_group as $$
    select distinct p.device_type::text, p.brand_id, b.name, null::text from organization_relationship_device_brand_model_issues_price p
    join device_brand b on b.id = p.brand_id where p.organization_id = $1 and p.device_type::text = $2 order by 3, 2
$$ language sql stable;

create function get_organization_device_models_by_issue_prices(organization_id integer, device_type text, brand_id integer) returns setof organization_issue_price_group as $$
    select distinct p.device_type::text, p.brand_id, b.name, p.model_name from organization_relationship_device_brand_model_issues_price p
    join device_brand b on b.id = p.brand_id where p.organization_id = $1 and p.device_type::text = $2 and p.brand_id = $3 order by 4
$$ language sql stable;

-- Device review advertising
create table device_review_advertising (
    id serial primary key,
    type device_review_advertising_types not null,
    name text not null,
    transition_time integer not null,
    background_path text,
    asset_path text,
    asset_hover_path text,
    url text,
    active boolean not null default false
);

create table device_review_advertising_insight (
    id serial primary key,
    store_id integer not null,
    advertising_id integer not null references device_review_advertising on delete cascade,
    views integer not null default 0,
    clicks integer not null default 0,
    unique (store_id, advertising_id)
);

create table device_review_advertising_permission (
    id serial primary key,
    organization_id integer not null,
    advertising_id integer not null references device_review_advertising on delete cascade,
    unique (organization_id, advertising_id)
);

create function insert_or_update_device_review_advertising(id integer, type text, background_path text, name text, transition_time integer, url text, asset_hover_path text, asset_path text)
returns setof device_review_advertising as $$
    insert into device_review_advertising (id, type, background_path, name, transition_time, url, asset_hover_path, asset_path)
    values (coalesce(nullif($1, 0), nextval('device_review_advertising_id_seq')), $2::device_review_advertising_types, $3, $4, $5, $6, $7, $8)
    on conflict (id) do update set type = excluded.type, background_path = excluded.background_path, name = excluded.name,
        transition_time = excluded.transition_time, url = excluded.url, asset_hover_path = excluded.asset_hover_path, asset_path = excluded.asset_path
    returning *
$$ language sql volatile;

create function insert_or_update_device_review_advertising_insights(store_id integer, advertising_id integer, views integer, clicks integer)
returns setof device_review_advertising_insight as $$
    insert into device_review_advertising_insight (store_id, advertising_id, views, clicks) values ($1, $2, $3, $4)
    on conflict (store_id, advertising_id) do update set views = excluded.views, clicks = excluded.clicks
    returning *
$$ language sql volatile;

create function insert_or_update_device_review_advertising_permission(organization_id integer, advertising_id integer) returns boolean as $$
    insert into device_review_advertising_permission (organization_id, advertising_id) values ($1, $2) on conflict do nothing;
    select exists (select 1 from device_review_advertising_permission p where p.organization_id = $1 and p.advertising_id = $2)
$$ language sql volatile;

-- Device tests
create table device_test (
    id serial primary key,
    uuid text not null,
    store_id integer not null,
    device_type device_types not null,
    type device_test_types not null,
    status device_test_status not null default 'COMPLETED',
    total_issues_found integer,
    total_empty_keys integer,
    created_on timestamptz not null default now()
);

-- A test saved for a check-in or a trade-in (the ids of those rows).
create table checkin_test_relationship (
    id serial primary key,
    checkin_id integer not null,
    test_id integer not null references device_test on delete cascade
);

create table tradein_test_relationship (
    id serial primary key,
    tradein_id integer not null,
    test_id integer not null references device_test on delete cascade
);

create table device_test_rating (
    id serial primary key,
    test_id integer not null unique references device_test on delete cascade,
    store_id integer not null,
    is_good boolean,
    comments text
);

create function insert_or_update_device_test_rating(test_id integer, store_id integer, is_good boolean, comments text) returns setof device_test_rating as $$
    insert into device_test_rating (test_id, store_id, is_good, comments) values ($1, $2, $3, $4)
    on conflict (test_id) do update set store_id = excluded.store_id, is_good = excluded.is_good, comments = excluded.comments
    returning *
$$ language sql volatile;

create table device_log (
    id serial primary key,
    store_id integer not null,
    test_id integer not null references device_test on delete cascade,
    filename text not null
);

-- Device test modules: one row per test, written by the insert_or_update_* functions.
create table device_test_basic_info (
    id serial primary key,
    test_id integer not null unique references device_test on delete cascade,
    store_id integer not null,
    udid text,
    brand text,
    device_name text,
    model_name text,
    memory text,
    carrier text,
    carrier_lock_status text,
    carrier_lock_status2 text,
    carrier2 text,
    model_number text,
    variant text,
    mpn text,
    build_version text,
    total_memory text,
    available_memory text,
    production_date text,
    imei text,
    imei2 text,
    serial_number text,
    color text,
    enclosure_color text,
    bands text,
    sales_region text,
    os_version text,
    carrier_lock_status_from_api text
);

create function insert_or_update_device_test_basic_info(test_id integer, store_id integer, udid text, brand text, device_name text, model_name text, memory text, carrier text, carrier_lock_status text, carrier_lock_status2 text, carrier2 text, model_number text, variant text, mpn text, build_version text, total_memory text, available_memory text, production_date text, imei text, imei2 text, serial_number text, color text, enclosure_color text, bands text, sales_region text, os_version text, carrier_lock_status_from_api text) returns setof device_test_basic_info as $$
    insert into device_test_basic_info (test_id, store_id, udid, brand, device_name, model_name, memory, carrier, carrier_lock_status, carrier_lock_status2, carrier2, model_number, variant, mpn, build_version, total_memory, available_memory, production_date, imei, imei2, serial_number, color, enclosure_color, bands, sales_region, os_version, carrier_lock_status_from_api)
    values ($1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14, $15, $16, $17, $18, $19, $20, $21, $22, $23, $24, $25, $26, $27)
    on conflict (test_id) do update set store_id = excluded.store_id, udid = excluded.udid, brand = excluded.brand, device_name = excluded.device_name, model_name = excluded.model_name, memory = excluded.memory, carrier = excluded.carrier, carrier_lock_status = excluded.carrier_lock_status, carrier_lock_status2 = excluded.carrier_lock_status2, carrier2 = excluded.carrier2, model_number = excluded.model_number, variant = excluded.variant, mpn = excluded.mpn, build_version = excluded.build_version, total_memory = excluded.total_memory, available_memory = excluded.available_memory, production_date = excluded.production_date, imei = excluded.imei, imei2 = excluded.imei2, serial_number = excluded.serial_number, color = excluded.color, enclosure_color = excluded.enclosure_color, bands = excluded.bands, sales_region = excluded.sales_region, os_version = excluded.os_version, carrier_lock_status_from_api = excluded.carrier_lock_status_from_api
    returning *
$$ language sql volatile;

create table device_test_status_info (
    id serial primary key,
    test_id integer not null unique references device_test on delete cascade,
    store_id integer not null,
    activation_state text,
    sim_tray text,
    sim_card text,
    sim_tray2 text,
    sim_card2 text,
    data_wipe text,
    rooted text,
    device_mode text
);

create function insert_or_update_device_test_status_info(test_id integer, store_id integer, activation_state text, sim_tray text, sim_card text, sim_tray2 text, sim_card2 text, data_wipe boolean, rooted boolean, device_mode text) returns setof device_test_status_info as $$
    insert into device_test_status_info (test_id, store_id, activation_state, sim_tray, sim_card, sim_tray2, sim_card2, data_wipe, rooted, device_mode)
    values ($1, $2, $3, $4, $5, $6, $7, $8::text, $9::text, $10)
    on conflict (test_id) do update set store_id = excluded.store_id, activation_state = excluded.activation_state, sim_tray = excluded.sim_tray, sim_card = excluded.sim_card, sim_tray2 = excluded.sim_tray2, sim_card2 = excluded.sim_card2, data_wipe = excluded.data_wipe, rooted = excluded.rooted, device_mode = excluded.device_mode
    returning *
$$ language sql volatile;

create table device_test_battery_info (
    id serial primary key,
    test_id integer not null unique references device_test on delete cascade,
    store_id integer not null,
    temperature text,
    battery_level text,
    charged_times text,
    last_updated text,
    charge_mode text,
    status text,
    battery_health text
);

create function insert_or_update_device_test_battery_info(test_id integer, store_id integer, temperature text, battery_level text, charged_times text, last_updated text, charge_mode text, status text, battery_health text) returns setof device_test_battery_info as $$
    insert into device_test_battery_info (test_id, store_id, temperature, battery_level, charged_times, last_updated, charge_mode, status, battery_health)
    values ($1, $2, $3, $4, $5, $6, $7, $8, $9)
    on conflict (test_id) do update set store_id = excluded.store_id, temperature = excluded.temperature, battery_level = excluded.battery_level, charged_times = excluded.charged_times, last_updated = excluded.last_updated, charge_mode = excluded.charge_mode, status = excluded.status, battery_health = excluded.battery_health
    returning *
$$ language sql volatile;

create table device_test_account_locks_info (
    id serial primary key,
    test_id integer not null unique references device_test on delete cascade,
    store_id integer not null,
    mdm text,
    profile_installed text,
    passcode text,
    activation_lock text,
    icloud text,
    fmip text,
    google text
);

create function insert_or_update_device_test_account_locks_info(test_id integer, store_id integer, mdm text, profile_installed text, passcode text, activation_lock text, icloud text, fmip text, google text) returns setof device_test_account_locks_info as $$
    insert into device_test_account_locks_info (test_id, store_id, mdm, profile_installed, passcode, activation_lock, icloud, fmip, google)
    values ($1, $2, $3, $4, $5, $6, $7, $8, $9)
    on conflict (test_id) do update set store_id = excluded.store_id, mdm = excluded.mdm, profile_installed = excluded.profile_installed, passcode = excluded.passcode, activation_lock = excluded.activation_lock, icloud = excluded.icloud, fmip = excluded.fmip, google = excluded.google
    returning *
$$ language sql volatile;

create table device_test_internal_diagnostic_info (
    id serial primary key,
    test_id integer not null unique references device_test on delete cascade,
    store_id integer not null,
    total_tests integer,
    total_succeeded_test integer,
    bluetooth_ic text,
    wifi_ic text,
    front_camera_ic text,
    back_camera_ic text,
    accel_gyro_ic text,
    ambient_light_ic text,
    multi_touch_ic text,
    nfc_ic text,
    biometrics_ic text,
    tristar_ic text,
    front_ir_camera_ic text,
    front_ir_projector_ic text,
    telephoto_camera_ic text,
    ultra_wide_camera_ic text,
    gps text
);

create function insert_or_update_device_test_internal_diagnostic_info(test_id integer, store_id integer, total_tests integer, total_succeeded_test integer, bluetooth_ic text, wifi_ic text, front_camera_ic text, back_camera_ic text, accel_gyro_ic text, ambient_light_ic text, multi_touch_ic text, nfc_ic text, biometrics_ic text, tristar_ic text, front_ir_camera_ic text, front_ir_projector_ic text, telephoto_camera_ic text, ultra_wide_camera_ic text, gps text) returns setof device_test_internal_diagnostic_info as $$
    insert into device_test_internal_diagnostic_info (test_id, store_id, total_tests, total_succeeded_test, bluetooth_ic, wifi_ic, front_camera_ic, back_camera_ic, accel_gyro_ic, ambient_light_ic, multi_touch_ic, nfc_ic, biometrics_ic, tristar_ic, front_ir_camera_ic, front_ir_projector_ic, telephoto_camera_ic, ultra_wide_camera_ic, gps)
    values ($1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14, $15, $16, $17, $18, $19)
    on conflict (test_id) do update set store_id = excluded.store_id, total_tests = excluded.total_tests, total_succeeded_test = excluded.total_succeeded_test, bluetooth_ic = excluded.bluetooth_ic, wifi_ic = excluded.wifi_ic, front_camera_ic = excluded.front_camera_ic, back_camera_ic = excluded.back_camera_ic, accel_gyro_ic = excluded.accel_gyro_ic, ambient_light_ic = excluded.ambient_light_ic, multi_touch_ic = excluded.multi_touch_ic, nfc_ic = excluded.nfc_ic, biometrics_ic = excluded.biometrics_ic, tristar_ic = excluded.tristar_ic, front_ir_camera_ic = excluded.front_ir_camera_ic, front_ir_projector_ic = excluded.front_ir_projector_ic, telephoto_camera_ic = excluded.telephoto_camera_ic, ultra_wide_camera_ic = excluded.ultra_wide_camera_ic, gps = excluded.gps
    returning *
$$ language sql volatile;

create table device_test_external_diagnostic_info (
    id serial primary key,
    test_id integer not null unique references device_test on delete cascade,
    store_id integer not null,
    total_tests integer,
    total_succeeded_test integer,
    accel_gyro text,
    action_button text,
    audio_jack text,
    face_id text,
    face_unlock text,
    fingerprint text,
    hall_effect text,
    home_button text,
    lateral_button text,
    mic text,
    power_button text,
    proximity text,
    ringer_off text,
    ringer_on text,
    touch_id text,
    touchscreen text,
    volume_down text,
    volume_up text,
    button_event text,
    button_value text,
    face_id_description text,
    other text,
    other_description text,
    wireless_charge text,
    gps text,
    capture_button text
);

create function insert_or_update_device_test_external_diagnostic_info(test_id integer, store_id integer, total_tests integer, total_succeeded_test integer, accel_gyro text, action_button text, audio_jack text, face_id text, face_unlock text, fingerprint text, hall_effect text, home_button text, lateral_button text, mic text, power_button text, proximity text, ringer_off text, ringer_on text, touch_id text, touchscreen text, volume_down text, volume_up text, button_event text, button_value text, face_id_description text, other text, other_description text, wireless_charge text, gps text, capture_button text) returns setof device_test_external_diagnostic_info as $$
    insert into device_test_external_diagnostic_info (test_id, store_id, total_tests, total_succeeded_test, accel_gyro, action_button, audio_jack, face_id, face_unlock, fingerprint, hall_effect, home_button, lateral_button, mic, power_button, proximity, ringer_off, ringer_on, touch_id, touchscreen, volume_down, volume_up, button_event, button_value, face_id_description, other, other_description, wireless_charge, gps, capture_button)
    values ($1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14, $15, $16, $17, $18, $19, $20, $21, $22, $23, $24, $25, $26, $27, $28, $29, $30)
    on conflict (test_id) do update set store_id = excluded.store_id, total_tests = excluded.total_tests, total_succeeded_test = excluded.total_succeeded_test, accel_gyro = excluded.accel_gyro, action_button = excluded.action_button, audio_jack = excluded.audio_jack, face_id = excluded.face_id, face_unlock = excluded.face_unlock, fingerprint = excluded.fingerprint, hall_effect = excluded.hall_effect, home_button = excluded.home_button, lateral_button = excluded.lateral_button, mic = excluded.mic, power_button = excluded.power_button, proximity = excluded.proximity, ringer_off = excluded.ringer_off, ringer_on = excluded.ringer_on, touch_id = excluded.touch_id, touchscreen = excluded.touchscreen, volume_down = excluded.volume_down, volume_up = excluded.volume_up, button_event = excluded.button_event, button_value = excluded.button_value, face_id_description = excluded.face_id_description, other = excluded.other, other_description = excluded.other_description, wireless_charge = excluded.wireless_charge, gps = excluded.gps, capture_button = excluded.capture_button
    returning *
$$ language sql volatile;

create table device_test_manual_info (
    id serial primary key,
    test_id integer not null unique references device_test on delete cascade,
    store_id integer not null,
    total_tests integer,
    total_succeeded_test integer,
    back_camera text,
    front_camera text,
    lcd text,
    led_flash text,
    mic text,
    speaker text,
    touchscreen text,
    vibrator text,
    wireless_charging text
);

create function insert_or_update_device_test_manual_info(test_id integer, store_id integer, total_tests integer, total_succeeded_test integer, back_camera text, front_camera text, lcd text, led_flash text, mic text, speaker text, touchscreen text, vibrator text, wireless_charging text) returns setof device_test_manual_info as $$
    insert into device_test_manual_info (test_id, store_id, total_tests, total_succeeded_test, back_camera, front_camera, lcd, led_flash, mic, speaker, touchscreen, vibrator, wireless_charging)
    values ($1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13)
    on conflict (test_id) do update set store_id = excluded.store_id, total_tests = excluded.total_tests, total_succeeded_test = excluded.total_succeeded_test, back_camera = excluded.back_camera, front_camera = excluded.front_camera, lcd = excluded.lcd, led_flash = excluded.led_flash, mic = excluded.mic, speaker = excluded.speaker, touchscreen = excluded.touchscreen, vibrator = excluded.vibrator, wireless_charging = excluded.wireless_charging
    returning *
$$ language sql volatile;

create table device_test_parts_verification_info (
    id serial primary key,
    test_id integer not null unique references device_test on delete cascade,
    store_id integer not null,
    finger_print text,
    finger_print_factory_serial_number text,
    finger_print_serial_number text,
    front_camera text,
    front_camera_factory_serial_number text,
    front_camera_serial_number text,
    back_camera text,
    back_camera_factory_serial_number text,
    back_camera_serial_number text,
    battery text,
    battery_factory_serial_number text,
    battery_serial_number text,
    screen text,
    screen_factory_serial_number text,
    screen_serial_number text
);

create function insert_or_update_device_test_parts_verification_info(test_id integer, store_id integer, finger_print text, finger_print_factory_serial_number text, finger_print_serial_number text, front_camera text, front_camera_factory_serial_number text, front_camera_serial_number text, back_camera text, back_camera_factory_serial_number text, back_camera_serial_number text, battery text, battery_factory_serial_number text, battery_serial_number text, screen text, screen_factory_serial_number text, screen_serial_number text) returns setof device_test_parts_verification_info as $$
    insert into device_test_parts_verification_info (test_id, store_id, finger_print, finger_print_factory_serial_number, finger_print_serial_number, front_camera, front_camera_factory_serial_number, front_camera_serial_number, back_camera, back_camera_factory_serial_number, back_camera_serial_number, battery, battery_factory_serial_number, battery_serial_number, screen, screen_factory_serial_number, screen_serial_number)
    values ($1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14, $15, $16, $17)
    on conflict (test_id) do update set store_id = excluded.store_id, finger_print = excluded.finger_print, finger_print_factory_serial_number = excluded.finger_print_factory_serial_number, finger_print_serial_number = excluded.finger_print_serial_number, front_camera = excluded.front_camera, front_camera_factory_serial_number = excluded.front_camera_factory_serial_number, front_camera_serial_number = excluded.front_camera_serial_number, back_camera = excluded.back_camera, back_camera_factory_serial_number = excluded.back_camera_factory_serial_number, back_camera_serial_number = excluded.back_camera_serial_number, battery = excluded.battery, battery_factory_serial_number = excluded.battery_factory_serial_number, battery_serial_number = excluded.battery_serial_number, screen = excluded.screen, screen_factory_serial_number = excluded.screen_factory_serial_number, screen_serial_number = excluded.screen_serial_number
    returning *
$$ language sql volatile;

create table device_test_options_info (
    id serial primary key,
    test_id integer not null unique references device_test on delete cascade,
    store_id integer not null,
    is_activated boolean,
    is_assistive_touch_enabled boolean,
    is_language_english boolean,
    is_language_spanish boolean
);

create function insert_or_update_device_test_options_info(test_id integer, store_id integer, is_activated boolean, is_assistive_touch_enabled boolean, is_language_english boolean, is_language_spanish boolean) returns setof device_test_options_info as $$
    insert into device_test_options_info (test_id, store_id, is_activated, is_assistive_touch_enabled, is_language_english, is_language_spanish)
    values ($1, $2, $3, $4, $5, $6)
    on conflict (test_id) do update set store_id = excluded.store_id, is_activated = excluded.is_activated, is_assistive_touch_enabled = excluded.is_assistive_touch_enabled, is_language_english = excluded.is_language_english, is_language_spanish = excluded.is_language_spanish
    returning *
$$ language sql volatile;

create table device_test_capabilities_info (
    id serial primary key,
    test_id integer not null unique references device_test on delete cascade,
    store_id integer not null,
    device_type text,
    has_3d_touch boolean,
    has_accel_gyro boolean,
    has_ambient_light_sensor boolean,
    has_audio_jack boolean,
    has_back_camera boolean,
    has_battery boolean,
    has_front_camera boolean,
    has_led_flash boolean,
    has_mic boolean,
    has_nfc boolean,
    has_proximity_sensor boolean,
    has_screen boolean,
    has_speaker boolean,
    has_telephony boolean,
    has_vibrator boolean,
    has_volume_buttons boolean,
    has_wireless_charge boolean,
    is_dual_sim boolean,
    buttons text,
    has_action_button boolean,
    has_face_id boolean,
    has_face_unlock boolean,
    has_fingerprint boolean,
    has_front_ir_camera boolean,
    has_front_ir_projector boolean,
    has_home_button boolean,
    has_lateral_button boolean,
    has_magnetic_sensor boolean,
    has_permission_monitoring boolean,
    has_ringer_switch boolean,
    has_telephoto_camera boolean,
    has_touch_id boolean,
    has_tristar boolean,
    has_ultra_wide_camera boolean,
    has_usb_debug_security boolean,
    os_not_supported boolean,
    sim1_is_embedded boolean,
    sim2_is_embedded boolean,
    has_capture_button boolean
);

create function insert_or_update_device_test_capabilities_info(test_id integer, store_id integer, device_type text, has_3d_touch boolean, has_accel_gyro boolean, has_ambient_light_sensor boolean, has_audio_jack boolean, has_back_camera boolean, has_battery boolean, has_front_camera boolean, has_led_flash boolean, has_mic boolean, has_nfc boolean, has_proximity_sensor boolean, has_screen boolean, has_speaker boolean, has_telephony boolean, has_vibrator boolean, has_volume_buttons boolean, has_wireless_charge boolean, is_dual_sim boolean, buttons text, has_action_button boolean, has_face_id boolean, has_face_unlock boolean, has_fingerprint boolean, has_front_ir_camera boolean, has_front_ir_projector boolean, has_home_button boolean, has_lateral_button boolean, has_magnetic_sensor boolean, has_permission_monitoring boolean, has_ringer_switch boolean, has_telephoto_camera boolean, has_touch_id boolean, has_tristar boolean, has_ultra_wide_camera boolean, has_usb_debug_security boolean, os_not_supported boolean, sim1_is_embedded boolean, sim2_is_embedded boolean, has_capture_button boolean) returns setof device_test_capabilities_info as $$
    insert into device_test_capabilities_info (test_id, store_id, device_type, has_3d_touch, has_accel_gyro, has_ambient_light_sensor, has_audio_jack, has_back_camera, has_battery, has_front_camera, has_led_flash, has_mic, has_nfc, has_proximity_sensor, has_screen, has_speaker, has_telephony, has_vibrator, has_volume_buttons, has_wireless_charge, is_dual_sim, buttons, has_action_button, has_face_id, has_face_unlock, has_fingerprint, has_front_ir_camera, has_front_ir_projector, has_home_button, has_lateral_button, has_magnetic_sensor, has_permission_monitoring, has_ringer_switch, has_telephoto_camera, has_touch_id, has_tristar, has_ultra_wide_camera, has_usb_debug_security, os_not_supported, sim1_is_embedded, sim2_is_embedded, has_capture_button)
    values ($1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14, $15, $16, $17, $18, $19, $20, $21, $22, $23, $24, $25, $26, $27, $28, $29, $30, $31, $32, $33, $34, $35, $36, $37, $38, $39, $40, $41, $42)
    on conflict (test_id) do update set store_id = excluded.store_id, device_type = excluded.device_type, has_3d_touch = excluded.has_3d_touch, has_accel_gyro = excluded.has_accel_gyro, has_ambient_light_sensor = excluded.has_ambient_light_sensor, has_audio_jack = excluded.has_audio_jack, has_back_camera = excluded.has_back_camera, has_battery = excluded.has_battery, has_front_camera = excluded.has_front_camera, has_led_flash = excluded.has_led_flash, has_mic = excluded.has_mic, has_nfc = excluded.has_nfc, has_proximity_sensor = excluded.has_proximity_sensor, has_screen = excluded.has_screen, has_speaker = excluded.has_speaker, has_telephony = excluded.has_telephony, has_vibrator = excluded.has_vibrator, has_volume_buttons = excluded.has_volume_buttons, has_wireless_charge = excluded.has_wireless_charge, is_dual_sim = excluded.is_dual_sim, buttons = excluded.buttons, has_action_button = excluded.has_action_button, has_face_id = excluded.has_face_id, has_face_unlock = excluded.has_face_unlock, has_fingerprint = excluded.has_fingerprint, has_front_ir_camera = excluded.has_front_ir_camera, has_front_ir_projector = excluded.has_front_ir_projector, has_home_button = excluded.has_home_button, has_lateral_button = excluded.has_lateral_button, has_magnetic_sensor = excluded.has_magnetic_sensor, has_permission_monitoring = excluded.has_permission_monitoring, has_ringer_switch = excluded.has_ringer_switch, has_telephoto_camera = excluded.has_telephoto_camera, has_touch_id = excluded.has_touch_id, has_tristar = excluded.has_tristar, has_ultra_wide_camera = excluded.has_ultra_wide_camera, has_usb_debug_security = excluded.has_usb_debug_security, os_not_supported = excluded.os_not_supported, sim1_is_embedded = excluded.sim1_is_embedded, sim2_is_embedded = excluded.sim2_is_embedded, has_capture_button = excluded.has_capture_button
    returning *
$$ language sql volatile;

create table device_test_manual_form (
    id serial primary key,
    test_id integer not null unique references device_test on delete cascade,
    store_id integer not null,
    device_id text,
    comments text,
    device_battery_range text,
    device_brand text,
    device_color text,
    device_issues text,
    device_model text,
    device_phone_carrier text,
    device_description text
);

create function insert_or_update_device_test_manual_form(test_id integer, store_id integer, device_id text, comments text, device_battery_range text, device_brand text, device_color text, device_issues text, device_model text, device_phone_carrier text, device_description text) returns setof device_test_manual_form as $$
    insert into device_test_manual_form (test_id, store_id, device_id, comments, device_battery_range, device_brand, device_color, device_issues, device_model, device_phone_carrier, device_description)
    values ($1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11)
    on conflict (test_id) do update set store_id = excluded.store_id, device_id = excluded.device_id, comments = excluded.comments, device_battery_range = excluded.device_battery_range, device_brand = excluded.device_brand, device_color = excluded.device_color, device_issues = excluded.device_issues, device_model = excluded.device_model, device_phone_carrier = excluded.device_phone_carrier, device_description = excluded.device_description
    returning *
$$ language sql volatile;

-- The bulk imports take a JSON array of rows named like the table's columns; a row without an id gets a new one.
create function insert_or_update_device_tests_bulk(data text) returns integer as $$
    insert into device_test select * from (select (jsonb_populate_record(null::device_test, jsonb_build_object('id', nextval('device_test_id_seq'), 'status', 'COMPLETED', 'created_on', now()) || e)).* from jsonb_array_elements($1::jsonb) e) r
    on conflict (id) do update set uuid = excluded.uuid, store_id = excluded.store_id, device_type = excluded.device_type, type = excluded.type,
        status = excluded.status, total_issues_found = excluded.total_issues_found, total_empty_keys = excluded.total_empty_keys, created_on = excluded.created_on;
    select setval('device_test_id_seq', greatest((select max(id) from device_test), 1));
    select jsonb_array_length($1::jsonb)
$$ language sql volatile;

create function insert_or_update_device_test_basic_info_bulk(data text) returns integer as $$
    delete from device_test_basic_info t using jsonb_populate_recordset(null::device_test_basic_info, $1::jsonb) r where t.test_id = r.test_id;
    insert into device_test_basic_info select * from (select (jsonb_populate_record(null::device_test_basic_info, jsonb_build_object('id', nextval('device_test_basic_info_id_seq')) || e)).* from jsonb_array_elements($1::jsonb) e) r;
    select setval('device_test_basic_info_id_seq', greatest((select max(id) from device_test_basic_info), 1));
    select jsonb_array_length($1::jsonb)
$$ language sql volatile;

create function insert_or_update_device_test_status_info_bulk(data text) returns integer as $$
    delete from device_test_status_info t using jsonb_populate_recordset(null::device_test_status_info, $1::jsonb) r where t.test_id = r.test_id;
    insert into device_test_status_info select * from (select (jsonb_populate_record(null::device_test_status_info, jsonb_build_object('id', nextval('device_test_status_info_id_seq')) || e)).* from jsonb_array_elements($1::jsonb) e) r;
    select setval('device_test_status_info_id_seq', greatest((select max(id) from device_test_status_info), 1));
    select jsonb_array_length($1::jsonb)
$$ language sql volatile;

create function insert_or_update_device_test_battery_info_bulk(data text) returns integer as $$
    delete from device_test_battery_info t using jsonb_populate_recordset(null::device_test_battery_info, $1::jsonb) r where t.test_id = r.test_id;
    insert into device_test_battery_info select * from (select (jsonb_populate_record(null::device_test_battery_info, jsonb_build_object('id', nextval('device_test_battery_info_id_seq')) || e)).* from jsonb_array_elements($1::jsonb) e) r;
    select setval('device_test_battery_info_id_seq', greatest((select max(id) from device_test_battery_info), 1));
    select jsonb_array_length($1::jsonb)
$$ language sql volatile;

create function insert_or_update_device_test_account_locks_info_bulk(data text) returns integer as $$
    delete from device_test_account_locks_info t using jsonb_populate_recordset(null::device_test_account_locks_info, $1::jsonb) r where t.test_id = r.test_id;
    insert into device_test_account_locks_info select * from (select (jsonb_populate_record(null::device_test_account_locks_info, jsonb_build_object('id', nextval('device_test_account_locks_info_id_seq')) || e)).* from jsonb_array_elements($1::jsonb) e) r;
    select setval('device_test_account_locks_info_id_seq', greatest((select max(id) from device_test_account_locks_info), 1));
    select jsonb_array_length($1::jsonb)
$$ language sql volatile;

create function insert_or_update_device_test_internal_diagnostic_info_bulk(data text) returns integer as $$
    delete from device_test_internal_diagnostic_info t using jsonb_populate_recordset(null::device_test_internal_diagnostic_info, $1::jsonb) r where t.test_id = r.test_id;
    insert into device_test_internal_diagnostic_info select * from (select (jsonb_populate_record(null::device_test_internal_diagnostic_info, jsonb_build_object('id', nextval('device_test_internal_diagnostic_info_id_seq')) || e)).* from jsonb_array_elements($1::jsonb) e) r;
    select setval('device_test_internal_diagnostic_info_id_seq', greatest((select max(id) from device_test_internal_diagnostic_info), 1));
    select jsonb_array_length($1::jsonb)
$$ language sql volatile;

create function insert_or_update_device_test_external_diagnostic_info_bulk(data text) returns integer as $$
    delete from device_test_external_diagnostic_info t using jsonb_populate_recordset(null::device_test_external_diagnostic_info, $1::jsonb) r where t.test_id = r.test_id;
    insert into device_test_external_diagnostic_info select * from (select (jsonb_populate_record(null::device_test_external_diagnostic_info, jsonb_build_object('id', nextval('device_test_external_diagnostic_info_id_seq')) || e)).* from jsonb_array_elements($1::jsonb) e) r;
    select setval('device_test_external_diagnostic_info_id_seq', greatest((select max(id) from device_test_external_diagnostic_info), 1));
    select jsonb_array_length($1::jsonb)
$$ language sql volatile;

create function insert_or_update_device_test_manual_info_bulk(data text) returns integer as $$
    delete from device_test_manual_info t using jsonb_populate_recordset(null::device_test_manual_info, $1::jsonb) r where t.test_id = r.test_id;
    insert into device_test_manual_info select * from (select (jsonb_populate_record(null::device_test_manual_info, jsonb_build_object('id', nextval('device_test_manual_info_id_seq')) || e)).* from jsonb_array_elements($1::jsonb) e) r;
    select setval('device_test_manual_info_id_seq', greatest((select max(id) from device_test_manual_info), 1));
    select jsonb_array_length($1::jsonb)
$$ language sql volatile;

create function insert_or_update_device_test_parts_verification_info_bulk(data text) returns integer as $$
    delete from device_test_parts_verification_info t using jsonb_populate_recordset(null::device_test_parts_verification_info, $1::jsonb) r where t.test_id = r.test_id;
    insert into device_test_parts_verification_info select * from (select (jsonb_populate_record(null::device_test_parts_verification_info, jsonb_build_object('id', nextval('device_test_parts_verification_info_id_seq')) || e)).* from jsonb_array_elements($1::jsonb) e) r;
    select setval('device_test_parts_verification_info_id_seq', greatest((select max(id) from device_test_parts_verification_info), 1));
    select jsonb_array_length($1::jsonb)
$$ language sql volatile;

create function insert_or_update_device_test_options_info_bulk(data text) returns integer as $$
    delete from device_test_options_info t using jsonb_populate_recordset(null::device_test_options_info, $1::jsonb) r where t.test_id = r.test_id;
    insert into device_test_options_info select * from (select (jsonb_populate_record(null::device_test_options_info, jsonb_build_object('id', nextval('device_test_options_info_id_seq')) || e)).* from jsonb_array_elements($1::jsonb) e) r;
    select setval('device_test_options_info_id_seq', greatest((select max(id) from device_test_options_info), 1));
    select jsonb_array_length($1::jsonb)
$$ language sql volatile;

create function insert_or_update_device_test_capabilities_info_bulk(data text) returns integer as $$
    delete from device_test_capabilities_info t using jsonb_populate_recordset(null::device_test_capabilities_info, $1::jsonb) r where t.test_id = r.test_id;
    insert into device_test_capabilities_info select * from (select (jsonb_populate_record(null::device_test_capabilities_info, jsonb_build_object('id', nextval('device_test_capabilities_info_id_seq')) || e)).* from jsonb_array_elements($1::jsonb) e) r;
    select setval('device_test_capabilities_info_id_seq', greatest((select max(id) from device_test_capabilities_info), 1));
    select jsonb_array_length($1::jsonb)
$$ language sql volatile;

create function insert_or_update_device_test_manual_form_bulk(data text) returns integer as $$
    delete from device_test_manual_form t using jsonb_populate_recordset(null::device_test_manual_form, $1::jsonb) r where t.test_id = r.test_id;
    insert into device_test_manual_form select * from (select (jsonb_populate_record(null::device_test_manual_form, jsonb_build_object('id', nextval('device_test_manual_form_id_seq')) || e)).* from jsonb_array_elements($1::jsonb) e) r;
    select setval('device_test_manual_form_id_seq', greatest((select max(id) from device_test_manual_form), 1));
    select jsonb_array_length($1::jsonb)
$$ language sql volatile;

create function insert_or_update_checkin_test_relationship_bulk(data text) returns integer as $$
    delete from checkin_test_relationship t using jsonb_populate_recordset(null::checkin_test_relationship, $1::jsonb) r where t.checkin_id = r.checkin_id and t.test_id = r.test_id;
    insert into checkin_test_relationship select * from (select (jsonb_populate_record(null::checkin_test_relationship, jsonb_build_object('id', nextval('checkin_test_relationship_id_seq')) || e)).* from jsonb_array_elements($1::jsonb) e) r;
    select setval('checkin_test_relationship_id_seq', greatest((select max(id) from checkin_test_relationship), 1));
    select jsonb_array_length($1::jsonb)
$$ language sql volatile;

create function insert_or_update_tradein_test_relationship_bulk(data text) returns integer as $$
    delete from tradein_test_relationship t using jsonb_populate_recordset(null::tradein_test_relationship, $1::jsonb) r where t.tradein_id = r.tradein_id and t.test_id = r.test_id;
    insert into tradein_test_relationship select * from (select (jsonb_populate_record(null::tradein_test_relationship, jsonb_build_object('id', nextval('tradein_test_relationship_id_seq')) || e)).* from jsonb_array_elements($1::jsonb) e) r;
    select setval('tradein_test_relationship_id_seq', greatest((select max(id) from tradein_test_relationship), 1));
    select jsonb_array_length($1::jsonb)
$$ language sql volatile;

-- Row level security on the test tables: a role other than the owner sees the rows of the store in its
-- jwt.claims.store_id (and the links of the tests it sees). removeTestsRlsPolicies lifts it, e.g. for a bulk import.
create function add_tests_rls_policies() returns boolean as $$
begin
    alter table device_test enable row level security;
    drop policy if exists store_rows on device_test;
    create policy store_rows on device_test using (store_id = nullif(current_setting('jwt.claims.store_id', true), '')::integer);
    alter table device_test_basic_info enable row level security;
    drop policy if exists store_rows on device_test_basic_info;
    create policy store_rows on device_test_basic_info using (store_id = nullif(current_setting('jwt.claims.store_id', true), '')::integer);
    alter table device_test_status_info enable row level security;
    drop policy if exists store_rows on device_test_status_info;
    create policy store_rows on device_test_status_info using (store_id = nullif(current_setting('jwt.claims.store_id', true), '')::integer);
    alter table device_test_battery_info enable row level security;
    drop policy if exists store_rows on device_test_battery_info;
    create policy store_rows on device_test_battery_info using (store_id = nullif(current_setting('jwt.claims.store_id', true), '')::integer);
    alter table device_test_account_locks_info enable row level security;
    drop policy if exists store_rows on device_test_account_locks_info;
    create policy store_rows on device_test_account_locks_info using (store_id = nullif(current_setting('jwt.claims.store_id', true), '')::integer);
    alter table device_test_internal_diagnostic_info enable row level security;
    drop policy if exists store_rows on device_test_internal_diagnostic_info;
    create policy store_rows on device_test_internal_diagnostic_info using (store_id = nullif(current_setting('jwt.claims.store_id', true), '')::integer);
    alter table device_test_external_diagnostic_info enable row level security;
    drop policy if exists store_rows on device_test_external_diagnostic_info;
    create policy store_rows on device_test_external_diagnostic_info using (store_id = nullif(current_setting('jwt.claims.store_id', true), '')::integer);
    alter table device_test_manual_info enable row level security;
    drop policy if exists store_rows on device_test_manual_info;
    create policy store_rows on device_test_manual_info using (store_id = nullif(current_setting('jwt.claims.store_id', true), '')::integer);
    alter table device_test_parts_verification_info enable row level security;
    drop policy if exists store_rows on device_test_parts_verification_info;
    create policy store_rows on device_test_parts_verification_info using (store_id = nullif(current_setting('jwt.claims.store_id', true), '')::integer);
    alter table device_test_options_info enable row level security;
    drop policy if exists store_rows on device_test_options_info;
    create policy store_rows on device_test_options_info using (store_id = nullif(current_setting('jwt.claims.store_id', true), '')::integer);
    alter table device_test_capabilities_info enable row level security;
    drop policy if exists store_rows on device_test_capabilities_info;
    create policy store_rows on device_test_capabilities_info using (store_id = nullif(current_setting('jwt.claims.store_id', true), '')::integer);
    alter table device_test_manual_form enable row level security;
    drop policy if exists store_rows on device_test_manual_form;
    create policy store_rows on device_test_manual_form using (store_id = nullif(current_setting('jwt.claims.store_id', true), '')::integer);
    alter table checkin_test_relationship enable row level security;
    drop policy if exists store_rows on checkin_test_relationship;
    create policy store_rows on checkin_test_relationship using (exists (select 1 from device_test d where d.id = test_id));
    alter table tradein_test_relationship enable row level security;
    drop policy if exists store_rows on tradein_test_relationship;
    create policy store_rows on tradein_test_relationship using (exists (select 1 from device_test d where d.id = test_id));
    return true;
end
$$ language plpgsql volatile;

create function remove_tests_rls_policies() returns boolean as $$
begin
    drop policy if exists store_rows on device_test;
    alter table device_test disable row level security;
    drop policy if exists store_rows on device_test_basic_info;
    alter table device_test_basic_info disable row level security;
    drop policy if exists store_rows on device_test_status_info;
    alter table device_test_status_info disable row level security;
    drop policy if exists store_rows on device_test_battery_info;
    alter table device_test_battery_info disable row level security;
    drop policy if exists store_rows on device_test_account_locks_info;
    alter table device_test_account_locks_info disable row level security;
    drop policy if exists store_rows on device_test_internal_diagnostic_info;
    alter table device_test_internal_diagnostic_info disable row level security;
    drop policy if exists store_rows on device_test_external_diagnostic_info;
    alter table device_test_external_diagnostic_info disable row level security;
    drop policy if exists store_rows on device_test_manual_info;
    alter table device_test_manual_info disable row level security;
    drop policy if exists store_rows on device_test_parts_verification_info;
    alter table device_test_parts_verification_info disable row level security;
    drop policy if exists store_rows on device_test_options_info;
    alter table device_test_options_info disable row level security;
    drop policy if exists store_rows on device_test_capabilities_info;
    alter table device_test_capabilities_info disable row level security;
    drop policy if exists store_rows on device_test_manual_form;
    alter table device_test_manual_form disable row level security;
    drop policy if exists store_rows on checkin_test_relationship;
    alter table checkin_test_relationship disable row level security;
    drop policy if exists store_rows on tradein_test_relationship;
    alter table tradein_test_relationship disable row level security;
    return true;
end
$$ language plpgsql volatile;
