-- Stand-in back end, 013_subscription: LanteNix's own billing tables that SubscriptionClient reads
-- and writes (plans, subscriptions, the stores linked to them, payment attempts); the stored cards
-- they point at are 008_payment's.
create type subscription_provider_types as enum ('stripe', 'wepay');
create type subscription_product_types as enum ('basic', 'premium');
create type subscription_plan_types as enum ('monthly', 'yearly');
create type subscription_status_types as enum ('pending', 'active', 'canceled');
create type subscription_payment_pool_status_types as enum ('pending', 'processed', 'failed');

create table subscription_plan (
    id serial primary key,
    active boolean not null,
    currency text not null,
    price float8 not null,
    name text not null,
    description text,
    plan_facilitator_id text,
    provider subscription_provider_types not null,
    product subscription_product_types not null,
    type subscription_plan_types not null,
    trial boolean not null default false,
    trial_currency text,
    trial_price float8,
    trial_cycles integer,
    trial_type subscription_plan_types,
    create_time timestamptz not null default now(),
    update_time timestamptz
);

create table subscription (
    id serial primary key,
    plan_id integer not null references subscription_plan,
    subscription_facilitator_id text,
    provider subscription_provider_types not null,
    start_time timestamptz not null,
    next_billing_time timestamptz,
    cancel_time timestamptz,
    plan_override integer,
    status subscription_status_types not null,
    organization_id text,
    store_id text,
    user_id text,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);

create table subscription_store (
    id serial primary key,
    subscription_id integer not null references subscription,
    subscription_facilitator_id text,
    payment_credit_card_id integer references payment_payment_method,
    facilitator payment_facilitator_types not null,
    organization_id text,
    store_id text,
    user_id text,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);

create table subscription_payment (
    id serial primary key,
    subscription_id integer not null references subscription,
    facilitator payment_facilitator_types not null,
    subscription_facilitator_id text,
    payment_facilitator_id text,
    payment_credit_card_id integer references payment_payment_method,
    status subscription_payment_pool_status_types not null,
    attempt integer not null default 0,
    organization_id text,
    store_id text,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);

create trigger subscription_update_time before update on subscription for each row execute function set_update_time();
create trigger subscription_store_update_time before update on subscription_store for each row execute function set_update_time();
create trigger subscription_payment_update_time before update on subscription_payment for each row execute function set_update_time();

-- Stand-in data: the client has no calls that create plans, so a small catalogue is seeded here.
insert into subscription_plan (active, currency, price, name, description, provider, product, type, trial, trial_currency, trial_price, trial_cycles, trial_type) values
    (true, 'USD', 10, 'Stand-in basic', 'stand-in data', 'stripe', 'basic', 'monthly', true, 'USD', 0, 1, 'monthly'),
    (true, 'USD', 30, 'Stand-in premium', 'stand-in data', 'stripe', 'premium', 'monthly', false, null, null, null, null),
    (true, 'USD', 300, 'Stand-in premium yearly', 'stand-in data', 'stripe', 'premium', 'yearly', false, null, null, null, null),
    (true, 'USD', 20, 'Stand-in wepay basic', 'stand-in data', 'wepay', 'basic', 'monthly', false, null, null, null, null);
