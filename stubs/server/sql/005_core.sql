-- Stand-in back end, 005_core: geography, organizations, stores (hours, holidays, permissions,
-- features, invites, printer settings, till counts, notes, social media urls, cash drawers), users
-- and their roles and desktop features, customers and their e-mails, the SMS audit log and the
-- system settings. The user a request runs as is its Authorization header (server.js hands it over
-- as the setting lantenix.user_id): on the stand-in an id token is the user's id.
create type organization_types as enum ('STANDARD', 'ENTERPRISE', 'PARTNER');
create type tradein_mode_types as enum ('STANDARD', 'QUOTE');
create type tradein_grading_mode_types as enum ('STANDARD', 'CUSTOM');
create type store_status_types as enum ('ACTIVE', 'SUSPENDED');
create type hour_meridian_types as enum ('AM', 'PM');
create type store_holiday_types as enum ('FIXED', 'RELATIVE');
create type store_holiday_hours_types as enum ('CLOSED', 'CUSTOM');
create type sites_social_media_types as enum ('FACEBOOK', 'INSTAGRAM', 'TWITTER', 'GOOGLE', 'YELP');
create type store_expenses_types as enum ('TILL_COUNT', 'EXPENSE', 'CASH_IN');
create type admin_role_types as enum ('ADMIN', 'SUPPORT');
-- checkin_feature_types is 004_checkin.sql's, which loads first.
create type notification_result_types as enum ('SENT', 'FAILED');
create type system_settings_types as enum ('MAINTENANCE_MODE', 'MIN_APP_VERSION');

create table countries (
    code text primary key,
    name text not null,
    flag_path text,
    phone_code text,
    phone_number_digits integer,
    zone_id text,
    currency_prefix text,
    currency_suffix text
);

create table states (
    id serial primary key,
    code text not null,
    name text not null,
    country_code text not null references countries (code),
    unique (code, country_code)
);

create table cities (
    id serial primary key,
    name text not null,
    state_id integer not null references states
);
create index on cities (state_id);

create table organizations (
    id serial primary key,
    uuid uuid not null default gen_random_uuid(),
    name text not null,
    logo text,
    logo_file text,
    allow_name_in_title boolean,
    allow_update_settings boolean,
    allow_edit_tradein_pricing boolean,
    type organization_types not null default 'STANDARD',
    tradein_mode tradein_mode_types not null default 'STANDARD',
    tradein_grading_mode tradein_grading_mode_types not null default 'STANDARD',
    checkin_skip_initial_form boolean,
    firestore_id text,
    mysql_id integer,
    enable_voucher_generation boolean,
    allow_campaigns boolean,
    allow_sms boolean,
    allow_skip_trade_in_validations boolean,
    last_used timestamptz
);

create table stores (
    id serial primary key,
    organization_id integer not null references organizations,
    creation_date timestamptz not null default now(),
    name text not null,
    email text,
    country text references countries (code),
    phone_number text,
    address text,
    address2 text,
    zip_code text,
    city_id integer references cities,
    state_id integer references states,
    city_name text,
    state_name text,
    zone_id text,
    language text,
    place_id text,
    latitude float8,
    longitude float8,
    mysql_id integer,
    firebase_id text,
    taxes float8,
    external_id text,
    global_id text,
    status store_status_types not null default 'ACTIVE',
    location text,
    remaining_in_till float8,
    twilio_account_id text,
    twilio_auth_token text,
    twilio_service_id text,
    enabled_twilio_notifications boolean,
    twilio_account_verified boolean,
    active boolean not null default true,
    disabled_at timestamptz,
    disabled_by text
);
create index on stores (organization_id);
create index on stores (country);
create index on stores (city_id);
create index on stores (state_id);

create table users (
    id text primary key,
    email text,
    first_name text,
    last_name text,
    phone_code text,
    phone_number text,
    is_phone_verified boolean not null default false,
    is_email_verified boolean not null default false,
    creation_time timestamptz not null default now(),
    last_seen timestamptz,
    is_store_owner boolean
);

create table user_roles (
    user_id text primary key references users on delete cascade,
    role admin_role_types not null
);

create table user_desktop_permissions (
    user_id text not null references users on delete cascade,
    store_id integer not null references stores on delete cascade,
    feature checkin_feature_types not null,
    primary key (user_id, store_id, feature)
);
create index on user_desktop_permissions (store_id);

create table store_permissions (
    user_id text not null references users on delete cascade,
    organization_id integer not null references organizations,
    store_id integer not null references stores on delete cascade,
    primary key (user_id, organization_id, store_id)
);
create index on store_permissions (organization_id);
create index on store_permissions (store_id);

create table user_store_invites (
    id text primary key,
    store_id integer not null references stores on delete cascade,
    permissions text not null,
    email text not null,
    active boolean not null default true,
    accepted boolean not null default false,
    created_on timestamptz not null default now()
);
create index on user_store_invites (store_id);

create table store_hours (
    id serial primary key,
    store_id integer not null references stores on delete cascade,
    day integer not null,
    is_open boolean not null,
    opens_at_hour integer,
    opens_at_minute integer,
    opens_at_meridian hour_meridian_types not null,
    closes_at_hour integer,
    closes_at_minute integer,
    closes_at_meridian hour_meridian_types not null,
    unique (store_id, day)
);

create table store_holidays (
    id serial primary key,
    store_id integer not null references stores on delete cascade,
    name text not null,
    type store_holiday_types not null,
    month integer,
    day integer,
    day_week text,
    week integer,
    hours_type store_holiday_hours_types not null,
    opens_at_hour integer,
    opens_at_minute integer,
    opens_at_meridian hour_meridian_types,
    closes_at_hour integer,
    closes_at_minute integer,
    closes_at_meridian hour_meridian_types
);
create index on store_holidays (store_id);

create table store_printer_settings (
    store_id integer primary key references stores on delete cascade,
    policy_content_active boolean not null,
    policy_title text,
    policy_text text
);

create table sites_social_media_urls (
    id serial primary key,
    store_id integer not null references stores on delete cascade,
    key text,
    path text,
    type sites_social_media_types not null
);
create index on sites_social_media_urls (store_id);

create table payment_cash_drawers (
    id serial primary key,
    store_id integer not null references stores on delete cascade,
    organization_id integer not null,
    active boolean not null default true,
    enabled boolean not null default true,
    name text,
    description text,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);
create trigger payment_cash_drawers_update_time before update on payment_cash_drawers for each row execute function set_update_time();
create index on payment_cash_drawers (store_id);

create table store_till_counts (
    id serial primary key,
    store_id integer not null references stores on delete cascade,
    cash_drawer_id integer references payment_cash_drawers,
    expected_in_till float8 not null default 0,
    counted_in_till float8 not null default 0,
    discrepancy float8 not null default 0,
    deposited float8 not null default 0,
    remaining_in_till float8 not null default 0,
    money_in_out float8 not null default 0,
    expenses_type store_expenses_types not null,
    notes text,
    user_id text references users on delete set null,
    created_on timestamptz not null default clock_timestamp()
);
create index on store_till_counts (store_id);
create index on store_till_counts (cash_drawer_id);
create index on store_till_counts (user_id);

create table store_notes (
    id serial primary key,
    store_id integer not null references stores on delete cascade,
    note text not null,
    note_type text not null,
    last_update_at timestamptz not null default now(),
    last_update_by text references users on delete set null
);
create index on store_notes (store_id);
create index on store_notes (last_update_by);

create table store_customers (
    id serial primary key,
    store_id integer not null references stores on delete cascade,
    name text not null,
    phone_code text not null,
    phone_number text not null,
    email text,
    customer_type text not null default 'INDIVIDUAL',
    address text,
    id_number text,
    tax_vat_number text
);
create index on store_customers (store_id);

create table store_customers_emails (
    id serial primary key,
    store_id integer not null references stores on delete cascade,
    customer_id integer not null references store_customers on delete cascade,
    email text not null,
    unique (customer_id, email)
);
create index on store_customers_emails (store_id);

-- The records of other areas that a customer's activity lists (check-in tickets, trade-ins,
-- trade-in quotes) and the store features of the check-in app: only the columns core reads.
create table checkin_feature_permissions (
    store_id integer not null references stores on delete cascade,
    feature checkin_feature_types not null,
    primary key (store_id, feature)
);

create table tradein_tradeins (
    id serial primary key,
    uuid text not null default gen_random_uuid()::text,
    store_id integer references stores on delete cascade,
    customer_id integer references store_customers on delete set null,
    created_at timestamptz not null default clock_timestamp()
);
create index on tradein_tradeins (store_id);
create index on tradein_tradeins (customer_id);

create table tradein_quotes (
    id serial primary key,
    uuid text not null default gen_random_uuid()::text,
    store_id integer references stores on delete cascade,
    customer_id integer references store_customers on delete set null,
    creation_time timestamptz not null default clock_timestamp()
);
create index on tradein_quotes (store_id);
create index on tradein_quotes (customer_id);

create table audit_log_sms_notifications (
    id text primary key,
    body text not null,
    phone_number text not null,
    store_id integer references stores on delete set null,
    type notification_result_types not null,
    error text,
    create_time timestamptz not null default now(),
    update_time timestamptz
);
create index on audit_log_sms_notifications (store_id);

create table system_settings (
    id serial primary key,
    type system_settings_types not null,
    value text,
    enabled boolean not null default true,
    create_time timestamptz not null default now(),
    update_time timestamptz
);

-- The user the request runs as (its Authorization header), or null.
create function current_user_id() returns text language sql stable as $$
    select nullif(current_setting('lantenix.user_id', true), '')
$$;
comment on function current_user_id() is E'@omit';

-- Users -----------------------------------------------------------------------------------------

create function get_user_or_null() returns setof users language sql stable as $$
    select * from users where id = current_user_id()
$$;

create function insert_or_update_user(id text, email text, first_name text, last_name text, phone_code text,
    phone_number text, is_email_verified boolean, is_phone_verified boolean, created_at timestamptz)
returns text language sql volatile as $$
    insert into users (id, email, first_name, last_name, phone_code, phone_number, is_email_verified, is_phone_verified, creation_time)
    values ($1, $2, $3, $4, $5, $6, coalesce($7, false), coalesce($8, false), coalesce($9, now()))
    on conflict (id) do update set email = excluded.email, first_name = excluded.first_name,
        last_name = excluded.last_name, phone_code = excluded.phone_code, phone_number = excluded.phone_number,
        is_email_verified = excluded.is_email_verified, is_phone_verified = excluded.is_phone_verified,
        creation_time = excluded.creation_time
    returning users.id
$$;

-- Stores the user when the id is new; an existing user stays as it is. Answers the id.
create function insert_or_select_user(id text, email text, first_name text, last_name text, phone_code text,
    phone_number text, is_email_verified boolean, is_phone_verified boolean)
returns text language sql volatile as $$
    insert into users (id, email, first_name, last_name, phone_code, phone_number, is_email_verified, is_phone_verified)
    values ($1, $2, $3, $4, $5, $6, coalesce($7, false), coalesce($8, false))
    on conflict (id) do nothing;
    select $1
$$;

create function insert_or_update_user_role(user_id text, role text) returns text language sql volatile as $$
    insert into user_roles (user_id, role) values ($1, $2::admin_role_types)
    on conflict (user_id) do update set role = excluded.role
    returning role::text
$$;

-- Marks as store owners the users who hold a permission on a store; answers how many changed.
create function update_users_as_store_owners() returns integer language sql volatile as $$
    with changed as (
        update users u set is_store_owner = true
        where u.is_store_owner is not true and exists (select 1 from store_permissions p where p.user_id = u.id)
        returning 1
    )
    select count(*)::integer from changed
$$;

create function search_user_permissions(user_id text, store_id integer) returns setof user_desktop_permissions
language sql stable as $$
    select * from user_desktop_permissions p where p.user_id = $1 and p.store_id = $2 order by p.feature
$$;

create function insert_or_update_user_desktop_features(user_id text, store_id integer, feature text)
returns boolean language sql volatile as $$
    insert into user_desktop_permissions (user_id, store_id, feature) values ($1, $2, $3::checkin_feature_types)
    on conflict do nothing;
    select true
$$;

-- True when the e-mail holds an open invite to a store of the organization.
create function verify_user_invitation(email text, organization_id integer) returns boolean language sql volatile as $$
    select exists (
        select 1 from user_store_invites i join stores s on s.id = i.store_id
        where lower(i.email) = lower($1) and s.organization_id = $2 and i.active and not i.accepted
    )
$$;

-- The users who answered reviews of the store (review_review belongs to 010_review, loaded later).
create function get_user_reviews_answered(store_id integer) returns setof users language plpgsql stable as $$
begin
    return query
        select u.* from users u where u.id in (select r.user_answered_id from review_review r where r.store_id = $1) order by u.id;
end;
$$;

-- Organizations and stores ---------------------------------------------------------------------

create function f_create_organization(name text) returns setof organizations language sql volatile as $$
    insert into organizations (name) values ($1) returning *
$$;

-- Updates the organization with that MySQL id (or, without one, that name); stores a new one
-- otherwise. Answers its id.
create function insert_or_update_organization(name text, type text, mysql_id integer, last_used timestamptz)
returns integer language plpgsql volatile as $$
#variable_conflict use_column
declare
    found_id integer;
begin
    select o.id into found_id from organizations o
    where (insert_or_update_organization.mysql_id is not null and o.mysql_id = insert_or_update_organization.mysql_id)
       or (insert_or_update_organization.mysql_id is null and o.name = insert_or_update_organization.name)
    order by o.id limit 1;
    if found_id is null then
        insert into organizations (name, type, mysql_id, last_used)
        values ($1, coalesce($2, 'STANDARD')::organization_types, $3, $4) returning id into found_id;
    else
        update organizations o set name = $1, type = coalesce($2::organization_types, o.type), last_used = $4
        where o.id = found_id;
    end if;
    return found_id;
end;
$$;

create function my_store_permissions() returns setof store_permissions language sql stable as $$
    select * from store_permissions where user_id = current_user_id() order by organization_id, store_id
$$;

-- The user's permissions on stores that are active.
create function active_store_permissions(user_id text) returns setof store_permissions language sql stable as $$
    select p.* from store_permissions p join stores s on s.id = p.store_id
    where p.user_id = $1 and s.active order by p.store_id
$$;

create function search_store_permissions_batch() returns setof store_permissions language sql stable as $$
    select * from store_permissions order by store_id, user_id
$$;

create function insert_or_update_store_permission(user_id text, organization_id integer, store_id integer)
returns boolean language sql volatile as $$
    insert into store_permissions (user_id, organization_id, store_id) values ($1, $2, $3) on conflict do nothing;
    select true
$$;

-- Replaces the user's desktop features at the store with the given ones (GraphQL enum names).
create function insert_or_update_user_permissions(user_id text, store_id integer, features text[])
returns boolean language sql volatile as $$
    delete from user_desktop_permissions p where p.user_id = $1 and p.store_id = $2;
    insert into user_desktop_permissions (user_id, store_id, feature)
    select distinct $1, $2, f::checkin_feature_types from unnest($3) f;
    select true
$$;

create function search_checkin_feature_batch() returns setof checkin_feature_permissions language sql stable as $$
    select * from checkin_feature_permissions order by store_id, feature
$$;

create function search_stores_batch(search text) returns setof stores language sql stable as $$
    select * from stores where coalesce($1, '') = '' or name ilike '%' || $1 || '%' order by id
$$;

-- Updates the store with that MySQL id (when one above 0 is given and stored); stores a new one
-- otherwise. Answers its id.
create function insert_or_update_store(address text, address2 text, city_name text, country_code text,
    created timestamptz, email text, language text, mysql_id integer, name text, organization_id integer,
    phone_number text, state_name text, taxes float8, zip_code text, zone_id text)
returns integer language plpgsql volatile as $$
declare
    found_id integer;
begin
    if mysql_id > 0 then
        select s.id into found_id from stores s where s.mysql_id = insert_or_update_store.mysql_id order by s.id limit 1;
    end if;
    if found_id is null then
        insert into stores (address, address2, city_name, country, creation_date, email, language, mysql_id, name,
            organization_id, phone_number, state_name, taxes, zip_code, zone_id)
        values ($1, $2, $3, $4, coalesce($5, now()), $6, $7, $8, $9, $10, $11, $12, $13, $14, $15)
        returning id into found_id;
    else
        update stores s set address = $1, address2 = $2, city_name = $3, country = $4, email = $6, language = $7,
            name = $9, organization_id = $10, phone_number = $11, state_name = $12, taxes = $13, zip_code = $14, zone_id = $15
        where s.id = found_id;
    end if;
    return found_id;
end;
$$;

-- Updates the store with that Firebase id, stores a new one otherwise. Answers its id.
create function insert_or_update_firebase_store(address text, address2 text, city_name text, country_code text,
    email text, name text, organization_id integer, phone_number text, state_name text, zip_code text,
    zone_id text, uid text, city_id integer, state_id integer, place_id text, latitude float8, longitude float8)
returns integer language plpgsql volatile as $$
declare
    found_id integer;
begin
    select s.id into found_id from stores s where s.firebase_id = uid order by s.id limit 1;
    if found_id is null then
        insert into stores (address, address2, city_name, country, email, name, organization_id, phone_number,
            state_name, zip_code, zone_id, firebase_id, city_id, state_id, place_id, latitude, longitude)
        values ($1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14, $15, $16, $17)
        returning id into found_id;
    else
        update stores s set address = $1, address2 = $2, city_name = $3, country = $4, email = $5, name = $6,
            organization_id = $7, phone_number = $8, state_name = $9, zip_code = $10, zone_id = $11,
            city_id = $13, state_id = $14, place_id = $15, latitude = $16, longitude = $17
        where s.id = found_id;
    end if;
    return found_id;
end;
$$;

create function f_create_store(organization_id integer, name text, address text, address2 text, city_name text,
    country_code text, email text, language text, phone_number text, state_name text, taxes float8,
    zip_code text, zone_id text, place_id text, latitude float8, longitude float8)
returns setof stores language sql volatile as $$
    insert into stores (organization_id, name, address, address2, city_name, country, email, language, phone_number,
        state_name, taxes, zip_code, zone_id, place_id, latitude, longitude)
    values ($1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14, $15, $16)
    returning *
$$;

-- Sets the store's hours for one day of the week (periods are the meridian names). Answers the row id.
create function insert_or_update_store_hour(store_id integer, day integer, is_open boolean, opens_at_hour integer,
    opens_at_minutes integer, opens_at_period text, closes_at_hour integer, closes_at_minutes integer, closes_at_period text)
returns integer language sql volatile as $$
    insert into store_hours (store_id, day, is_open, opens_at_hour, opens_at_minute, opens_at_meridian,
        closes_at_hour, closes_at_minute, closes_at_meridian)
    values ($1, $2, $3, $4, $5, $6::hour_meridian_types, $7, $8, $9::hour_meridian_types)
    on conflict (store_id, day) do update set is_open = excluded.is_open, opens_at_hour = excluded.opens_at_hour,
        opens_at_minute = excluded.opens_at_minute, opens_at_meridian = excluded.opens_at_meridian,
        closes_at_hour = excluded.closes_at_hour, closes_at_minute = excluded.closes_at_minute,
        closes_at_meridian = excluded.closes_at_meridian
    returning id
$$;

create function insert_or_update_store_printer_settings(store_id integer, policy_content_active boolean,
    policy_title text, policy_text text)
returns integer language sql volatile as $$
    insert into store_printer_settings (store_id, policy_content_active, policy_title, policy_text)
    values ($1, $2, $3, $4)
    on conflict (store_id) do update set policy_content_active = excluded.policy_content_active,
        policy_title = excluded.policy_title, policy_text = excluded.policy_text
    returning store_id
$$;

-- The store's till movements other than plain till counts within [since, until], newest first.
create function search_store_expenses(store_id integer, since timestamptz, until timestamptz)
returns setof store_till_counts language sql stable as $$
    select * from store_till_counts t
    where t.store_id = $1 and t.expenses_type <> 'TILL_COUNT' and t.created_on between $2 and $3
    order by t.created_on desc, t.id desc
$$;

-- Customers -------------------------------------------------------------------------------------

-- Updates the customer with that id, stores a new one otherwise. Answers its id.
create function insert_or_update_customer(id integer, name text, phone_code text, phone_number text,
    store_id integer, email text)
returns integer language plpgsql volatile as $$
declare
    found_id integer;
begin
    update store_customers c set name = $2, phone_code = $3, phone_number = $4, store_id = $5, email = $6
    where c.id = $1 returning c.id into found_id;
    if found_id is null then
        insert into store_customers (name, phone_code, phone_number, store_id, email)
        values ($2, $3, $4, $5, $6) returning store_customers.id into found_id;
    end if;
    return found_id;
end;
$$;

-- Adds the e-mail to the customer's e-mails; false when it was there already.
create function insert_or_update_customer_email(store_id integer, customer_id integer, email text)
returns boolean language plpgsql volatile as $$
begin
    insert into store_customers_emails (store_id, customer_id, email) values ($1, $2, $3) on conflict do nothing;
    return found;
end;
$$;

-- The store's customers whose name, phone number or e-mail holds the text, by name.
create function search_customers(store_id integer, search text) returns setof store_customers language sql stable as $$
    select * from store_customers c
    where c.store_id = $1 and (coalesce($2, '') = '' or c.name ilike '%' || $2 || '%'
        or c.phone_number like '%' || $2 || '%' or c.email ilike '%' || $2 || '%')
    order by c.name, c.id
$$;

create function search_customers_batch(search text) returns setof store_customers language sql stable as $$
    select * from store_customers c
    where coalesce($1, '') = '' or c.name ilike '%' || $1 || '%' or c.email ilike '%' || $1 || '%'
    order by c.id
$$;

-- The customers that can be reached by phone, as ticket contacts.
create function store_contacts() returns setof store_customers language sql stable as $$
    select * from store_customers where phone_number <> '' order by store_id, name, id
$$;

-- Geography, audit, settings --------------------------------------------------------------------

-- Sets the country's currency signs; answers its code.
create function update_country_currency(code text, currency_prefix text, currency_suffix text)
returns text language sql volatile as $$
    update countries c set currency_prefix = $2, currency_suffix = $3 where c.code = $1 returning c.code
$$;

-- Stores an SMS send (a new one without an id) or updates the one with that id. Answers its id.
create function upsert_audit_log_sms_notification(id text, body text, phone_number text, store_id integer,
    type notification_result_types, error text)
returns text language sql volatile as $$
    insert into audit_log_sms_notifications (id, body, phone_number, store_id, type, error)
    values (coalesce($1, gen_random_uuid()::text), $2, $3, $4, $5, $6)
    on conflict (id) do update set body = excluded.body, phone_number = excluded.phone_number,
        store_id = excluded.store_id, type = excluded.type, error = excluded.error, update_time = now()
    returning audit_log_sms_notifications.id
$$;

-- Stand-in data: the client has no calls that create countries or system settings, so a few are
-- seeded here.
insert into countries (code, name, flag_path, phone_code, phone_number_digits, zone_id, currency_prefix, currency_suffix) values
    ('US', 'United States', 'flags/us.png', '+1', 10, 'America/New_York', '$', null),
    ('MX', 'Mexico', 'flags/mx.png', '+52', 10, 'America/Mexico_City', '$', null),
    ('ES', 'Spain', 'flags/es.png', '+34', 9, 'Europe/Madrid', null, ' €');
insert into system_settings (type, value, enabled) values
    ('MAINTENANCE_MODE', 'false', true),
    ('MIN_APP_VERSION', '1.0.0', false);

-- 004_checkin's LeadsClient: the stores of an organization whose name holds the search text. It is
-- here as it gives stores, which do not exist yet when 004_checkin.sql loads.
create function search_lead_stores(search text, organization_id integer) returns setof stores
language sql stable as $$
    select * from stores s where s.organization_id = $2 and s.name ilike '%' || $1 || '%' order by s.name, s.id
$$;
