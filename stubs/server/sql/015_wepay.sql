-- Stand-in back end, 015_wepay: the WePay records that WePayClient writes and reads (legal entities,
-- accounts, payment methods, payments, refunds, notification preferences, rbits). Ids are the text
-- ids WePay hands out; store, organization and user ids are text as the client passes them.
create type wepay_notification_preference_topic_types as enum
    ('accounts_created', 'accounts_updated', 'payments_created', 'payments_completed', 'refunds_completed');
create type wepay_rbit_types as enum ('address', 'email', 'phone', 'website', 'business_description');
create type wepay_rbit_source_types as enum ('user', 'partner_database', 'third_party');
create type wepay_resource_types as enum ('legal_entities', 'accounts', 'payments');

create table wepay_legal_entities (
    id text primary key,
    email text not null,
    country text not null,
    organization_id text,
    user_id text
);

create table wepay_accounts (
    id text primary key,
    name text not null,
    description text,
    legal_entity_id text not null references wepay_legal_entities (id),
    active boolean not null default true,
    organization_id text,
    store_id text,
    user_id text,
    create_time timestamptz not null default now(),
    update_time timestamptz
);
create index on wepay_accounts (legal_entity_id);

create table wepay_payment_methods (
    id text primary key,
    account_id text,
    legal_entity_id text,
    organization_id text,
    store_id text,
    user_id text
);

create table wepay_payments (
    id text primary key,
    payment_method_id text,
    account_id text references wepay_accounts (id),
    legal_entity_id text,
    reference_id text not null,
    payment_store_id text not null,
    store_id text,
    organization_id text,
    user_id text
);
create index on wepay_payments (account_id);

create table wepay_refunds (
    id text primary key,
    payment_id text not null references wepay_payments (id),
    payment_method_id text,
    account_id text,
    legal_entity_id text,
    reference_id text not null,
    payment_store_id text not null,
    store_id text,
    organization_id text,
    user_id text
);
create index on wepay_refunds (payment_id);

create table wepay_notification_preferences (
    id text primary key,
    topic wepay_notification_preference_topic_types not null,
    callback_uri text not null
);

create table wepay_rbits (
    id text primary key,
    type wepay_rbit_types not null,
    source_type wepay_rbit_source_types not null,
    resource_id text not null,
    resource_type wepay_resource_types not null,
    account_id text,
    legal_entity_id text,
    store_id text,
    organization_id text,
    user_id text
);
