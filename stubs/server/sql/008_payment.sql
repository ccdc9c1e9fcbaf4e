-- Stand-in back end, 008_payment: the payment records that PaymentClient writes and reads
-- (facilitators, the stores' facilitator accounts, stored cards, cash drawers, checkout sessions,
-- payments, refunds, terminal locations and readers, card-present intents) and the relation rows
-- that link them to the Stripe mirror records of 012_stripe. Those links are declared to
-- PostGraphile as foreign keys in smart comments, since 012's tables are created after this file.
create type payment_facilitator_types as enum ('stripe', 'wepay');
create type payment_payment_method_brand_types as enum ('visa', 'mastercard', 'amex');
create type payment_platform_origin_types as enum ('web', 'ios', 'android');
create type payment_facilitator_fee_amount_types as enum ('percentage', 'fixed');
create type payment_types as enum ('card', 'link', 'cash', 'paypal', 'transfer', 'check', 'other',
    'card_refund', 'link_refund', 'cash_refund', 'paypal_refund', 'transfer_refund', 'check_refund', 'other_refund');
create type payment_refund_types as enum ('full', 'partial');
create type payment_checkout_session_status as enum ('open', 'complete', 'expired');
create type payment_terminal_reader_os_types as enum ('android', 'ios');

create table payment_facilitator (
    id serial primary key,
    type_facilitator payment_facilitator_types not null,
    type_fee_amount_credit_card_transactions payment_facilitator_fee_amount_types,
    fee_amount_credit_card_transactions float8,
    type_fee_amount_per_transaction payment_facilitator_fee_amount_types,
    fee_amount_per_transaction float8,
    type_fee_amount_credit_card_transactions_app payment_facilitator_fee_amount_types not null,
    fee_amount_credit_card_transactions_app float8,
    type_fee_amount_per_transaction_app payment_facilitator_fee_amount_types not null,
    fee_amount_per_transaction_app float8,
    countries text[],
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);

create table payment_facilitator_store (
    id serial primary key,
    active boolean not null default true,
    type_facilitator payment_facilitator_types not null,
    type_fee_amount_credit_card_transactions_app payment_facilitator_fee_amount_types,
    fee_amount_credit_card_transactions_app float8,
    type_fee_amount_per_transaction_app payment_facilitator_fee_amount_types,
    fee_amount_per_transaction_app float8,
    account_facilitator_id text not null,
    enabled boolean not null,
    ready_for_payments boolean not null,
    organization_id integer not null,
    store_id integer not null,
    user_id text not null,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);

create table payment_payment_method (
    id serial primary key,
    type_facilitator payment_facilitator_types not null,
    payment_method_facilitator_id text not null,
    card_brand payment_payment_method_brand_types not null,
    last_four text,
    expiration_month integer,
    expiration_year integer,
    organization_id text,
    store_id text,
    user_id text,
    create_time timestamptz not null default now(),
    update_time timestamptz
);

-- The organization's cards are asked for by a numeric organization id, while the card keeps the
-- text id the client stores.
create function payment_payment_methods_by_organization_id(organization_id integer) returns setof payment_payment_method
    language sql stable as $$
    select * from payment_payment_method m where m.organization_id = $1::text order by m.id
$$;

create table payment_checkout_session (
    id serial primary key,
    type_facilitator payment_facilitator_types not null,
    checkout_facilitator_id text not null,
    amount float8 not null,
    currency text not null,
    status payment_checkout_session_status not null,
    platform_origin payment_platform_origin_types not null,
    organization_id integer not null,
    store_id integer not null,
    user_id text,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);

create table payment_payment (
    id serial primary key,
    transaction_id text unique,
    type_facilitator payment_facilitator_types not null,
    type_payment payment_types not null,
    payment_facilitator_id text,
    payment_method_id integer,
    amount float8 not null,
    currency text not null,
    fee_amount float8 not null,
    fee_amount_facilitator float8 not null,
    refunded boolean not null default false,
    cash_drawer_id integer,
    note text,
    platform_origin payment_platform_origin_types not null,
    payment_facilitator_reference_id text,
    terminal_id integer,
    organization_id integer not null,
    store_id integer not null,
    user_id text,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);
-- The cash drawer, stored card and terminal reader of a payment, as a check-in ticket lists them.
comment on table payment_payment is E'@foreignKey (cash_drawer_id) references payment_cash_drawers (id)\n@foreignKey '
    '(payment_method_id) references payment_payment_method (id)\n@foreignKey (terminal_id) references '
    'payment_facilitator_terminal_reader (id)|@fieldName terminal';

create table payment_facilitator_refund (
    id serial primary key,
    type_facilitator payment_facilitator_types not null,
    type_refund payment_refund_types not null,
    payment_facilitator_id text,
    refund_facilitator_id text,
    payment_id integer not null references payment_payment,
    amount float8 not null,
    currency text not null,
    fee_amount float8 not null,
    platform_origin payment_platform_origin_types not null,
    organization_id integer not null,
    store_id integer not null,
    user_id text,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);
create index on payment_facilitator_refund (payment_id);

create table payment_facilitator_terminal_location (
    id serial primary key,
    active boolean not null default true,
    type_facilitator payment_facilitator_types not null,
    location_facilitator_id text not null,
    organization_id integer not null,
    store_id integer not null,
    user_id text not null,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);

create table payment_facilitator_terminal_reader (
    id serial primary key,
    active boolean not null default true,
    location_id integer not null references payment_facilitator_terminal_location,
    type_facilitator payment_facilitator_types not null,
    reader_facilitator_id text,
    os_type payment_terminal_reader_os_types not null,
    name text not null,
    default_reader boolean not null default false,
    organization_id integer not null,
    store_id integer not null,
    user_id text not null,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);
create index on payment_facilitator_terminal_reader (location_id);

-- Makes one reader of a store its default (or takes the flag away); the store's other readers
-- stop being the default when one becomes it. Nothing changes unless the reader is of that store.
create function update_default_payment_facilitator_reader(organization_id integer, store_id integer, reader_id integer, is_default boolean)
    returns void language sql volatile as $$
    update payment_facilitator_terminal_reader r set default_reader = false
        where is_default and r.organization_id = $1 and r.store_id = $2 and r.id <> $3 and r.default_reader
          and exists (select 1 from payment_facilitator_terminal_reader x
                      where x.id = $3 and x.organization_id = $1 and x.store_id = $2);
    update payment_facilitator_terminal_reader r set default_reader = is_default
        where r.id = reader_id and r.organization_id = $1 and r.store_id = $2;
$$;

create table payment_facilitator_card_intent (
    id serial primary key,
    type_facilitator payment_facilitator_types not null,
    payment_intent_facilitator_id text not null,
    amount float8 not null,
    currency text not null,
    platform_origin payment_platform_origin_types not null,
    terminal_id integer,
    organization_id integer not null,
    store_id integer not null,
    user_id text not null,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);

-- The links to the Stripe records.
create table payment_payments_stripe_payment_intents_relation (
    id serial primary key,
    payment_payment_id integer not null unique references payment_payment,
    stripe_payment_intent_id text not null unique,
    organization_id integer,
    store_id integer,
    user_id text
);
comment on table payment_payments_stripe_payment_intents_relation is
    E'@foreignKey (stripe_payment_intent_id) references stripe_payment_intents (id)';

create table payment_payments_stripe_checkout_sessions_relation (
    id serial primary key,
    payment_checkout_session_id integer not null unique references payment_checkout_session,
    stripe_checkout_session_id text not null,
    organization_id integer,
    store_id integer,
    user_id text
);
comment on table payment_payments_stripe_checkout_sessions_relation is
    E'@foreignKey (stripe_checkout_session_id) references stripe_checkout_sessions (id)';

create table payment_facilitator_refunds_stripe_refunds_relation (
    id serial primary key,
    payment_refund_id integer not null unique references payment_facilitator_refund,
    payment_id integer not null references payment_payment,
    stripe_refund_id text not null,
    stripe_payment_id text not null,
    organization_id integer,
    store_id integer,
    user_id text
);
create index on payment_facilitator_refunds_stripe_refunds_relation (payment_id);
comment on table payment_facilitator_refunds_stripe_refunds_relation is
    E'@foreignKey (stripe_refund_id) references stripe_refunds (id)';

create table payment_terminal_locations_stripe_terminal_locations_relation (
    id serial primary key,
    payment_terminal_location_id integer not null unique references payment_facilitator_terminal_location,
    stripe_terminal_location_id text not null,
    organization_id integer,
    store_id integer,
    user_id text
);
comment on table payment_terminal_locations_stripe_terminal_locations_relation is
    E'@foreignKey (stripe_terminal_location_id) references stripe_terminal_locations (id)';

create table payment_terminal_readers_stripe_terminal_readers_relation (
    id serial primary key,
    payment_terminal_reader_id integer not null unique references payment_facilitator_terminal_reader,
    stripe_terminal_reader_id text not null,
    organization_id integer,
    store_id integer,
    user_id text
);
comment on table payment_terminal_readers_stripe_terminal_readers_relation is
    E'@foreignKey (stripe_terminal_reader_id) references stripe_terminal_readers (id)';

create table payment_payments_card_intents_stripe_payment_intents_relation (
    id serial primary key,
    payment_card_intent_id integer not null unique references payment_facilitator_card_intent,
    stripe_payment_intent_id text not null,
    organization_id integer,
    store_id integer,
    user_id text
);
comment on table payment_payments_card_intents_stripe_payment_intents_relation is
    E'@foreignKey (stripe_payment_intent_id) references stripe_payment_intents (id)';

create trigger payment_facilitator_store_update_time before update on payment_facilitator_store for each row execute function set_update_time();
create trigger payment_checkout_session_update_time before update on payment_checkout_session for each row execute function set_update_time();
create trigger payment_payment_update_time before update on payment_payment for each row execute function set_update_time();
create trigger payment_facilitator_terminal_location_update_time before update on payment_facilitator_terminal_location for each row execute function set_update_time();
create trigger payment_facilitator_terminal_reader_update_time before update on payment_facilitator_terminal_reader for each row execute function set_update_time();

-- Stand-in data: the facilitators the client lists but has no call to create.
insert into payment_facilitator (type_facilitator, type_fee_amount_credit_card_transactions, fee_amount_credit_card_transactions,
    type_fee_amount_per_transaction, fee_amount_per_transaction, type_fee_amount_credit_card_transactions_app,
    fee_amount_credit_card_transactions_app, type_fee_amount_per_transaction_app, fee_amount_per_transaction_app, countries) values
    ('stripe', 'percentage', 2.9, 'fixed', 0.3, 'percentage', 1.0, 'fixed', 0.1, '{US,CA,GB}'),
    ('wepay', 'percentage', 2.5, 'fixed', 0.25, 'percentage', 1.0, 'fixed', 0.1, '{US}');
