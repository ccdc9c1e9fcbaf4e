-- Stand-in back end, 012_stripe: the Stripe mirror records that StripeClient stores and reads
-- (accounts, customers, payment methods and intents, checkout sessions, subscriptions and their
-- scheduled operations, invoices, refunds, callback deliveries, terminal locations and readers).
create type stripe_accounts_types as enum ('standard', 'express', 'custom');
create type stripe_payment_intent_status as enum ('requires_payment_method', 'requires_confirmation', 'requires_action', 'processing', 'requires_capture', 'canceled', 'succeeded');
create type stripe_checkout_session_mode_types as enum ('payment', 'setup', 'subscription');
create type stripe_checkout_session_status as enum ('open', 'complete', 'expired');
create type stripe_checkout_session_payment_status as enum ('paid', 'unpaid', 'no_payment_required');
create type stripe_subscription_status as enum ('incomplete', 'incomplete_expired', 'trialing', 'active', 'past_due', 'canceled', 'unpaid', 'paused');
create type stripe_subscription_operation_types as enum ('plan_change', 'cancellation');
create type stripe_subscription_operation_status_types as enum ('scheduled', 'completed', 'canceled');
create type stripe_invoice_status as enum ('draft', 'open', 'paid', 'uncollectible', 'void');
create type stripe_refund_reason_types as enum ('duplicate', 'fraudulent', 'requested_by_customer');
create type stripe_refund_status as enum ('pending', 'requires_action', 'succeeded', 'failed', 'canceled');
create type stripe_callback_delivery_status_types as enum ('pending', 'delivered', 'failed');
create type stripe_terminal_reader_types as enum ('bbpos_wisepos_e', 'stripe_m2', 'stripe_s700');

create table stripe_accounts (
    id text primary key,
    business_name text,
    email text not null,
    user_id text not null,
    organization_id integer,
    type stripe_accounts_types not null,
    deleted boolean not null default false,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);

create table stripe_customers (
    id text primary key,
    name text,
    email text not null,
    deleted boolean not null default false,
    account_id text not null,
    default_payment_method_id text,
    user_id text,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);

create table stripe_payment_methods (
    id text primary key,
    customer_id text,
    user_id text,
    account_id text not null,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);

create table stripe_payment_intents (
    id text primary key,
    customer_id text,
    email text,
    status stripe_payment_intent_status not null,
    payment_method_id text,
    user_id text,
    account_id text not null,
    reference_id text,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);

create table stripe_checkout_sessions (
    id text primary key,
    customer_id text,
    email text,
    mode stripe_checkout_session_mode_types not null,
    status stripe_checkout_session_status not null,
    payment_intent_id text,
    subscription_id text,
    setup_intent_id text,
    payment_status stripe_checkout_session_payment_status not null,
    user_id text,
    account_id text not null,
    reference_id text,
    metadata jsonb,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);
-- The payment intent a session ended in, read by 008_payment's checkout sessions.
comment on table stripe_checkout_sessions is E'@foreignKey (payment_intent_id) references stripe_payment_intents (id)';

create table stripe_subscriptions (
    id text primary key,
    customer_id text not null,
    default_payment_method_id text,
    status stripe_subscription_status not null,
    account_id text not null,
    user_id text,
    reference_id text,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);

create table stripe_subscriptions_operations (
    id text primary key,
    subscription_id text not null,
    invoice_id text,
    account_id text not null,
    user_id text,
    reference_id text,
    operation_type stripe_subscription_operation_types not null,
    status stripe_subscription_operation_status_types not null,
    metadata jsonb,
    current_recurring_amount bigint,
    next_recurring_amount bigint,
    scheduled_effective_at timestamptz,
    canceled_at timestamptz,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);

create table stripe_invoices (
    id text primary key,
    customer_id text not null,
    account_id text not null,
    subscription_id text,
    status stripe_invoice_status not null,
    deleted boolean not null default false,
    user_id text,
    reference_id text,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);

create table stripe_refunds (
    id text primary key,
    type_reason stripe_refund_reason_types not null,
    status stripe_refund_status not null,
    charge_id text,
    payment_intent_id text,
    customer_id text,
    account_id text not null,
    user_id text,
    reference_id text,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);

create table stripe_callback_deliveries (
    id text primary key,
    platform_origin payment_platform_origin_types not null,
    subscription_id text,
    invoice_id text,
    account_id text not null,
    workspace_id text,
    organization_id text,
    user_id text,
    event text not null,
    operation_type text,
    delivery_status stripe_callback_delivery_status_types not null,
    payload_snapshot jsonb,
    callback_url text not null,
    callback_region text,
    attempt_count integer not null default 0,
    last_attempt_at timestamptz,
    last_response_status_code integer,
    last_response_body text,
    last_error_message text,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);

create table stripe_terminal_locations (
    id text primary key,
    display_name text not null,
    country text not null,
    state text,
    city text,
    address_line1 text not null,
    address_line2 text,
    postal_code text,
    deleted boolean not null default false,
    account_id text not null,
    user_id text,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);

create table stripe_terminal_readers (
    id text primary key,
    label text,
    location_id text not null,
    device_type stripe_terminal_reader_types not null,
    serial_number text not null,
    deleted boolean not null default false,
    account_id text not null,
    user_id text,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);

create trigger stripe_accounts_update_time before update on stripe_accounts for each row execute function set_update_time();
create trigger stripe_customers_update_time before update on stripe_customers for each row execute function set_update_time();
create trigger stripe_payment_intents_update_time before update on stripe_payment_intents for each row execute function set_update_time();
create trigger stripe_checkout_sessions_update_time before update on stripe_checkout_sessions for each row execute function set_update_time();
create trigger stripe_subscriptions_update_time before update on stripe_subscriptions for each row execute function set_update_time();
create trigger stripe_subscriptions_operations_update_time before update on stripe_subscriptions_operations for each row execute function set_update_time();
create trigger stripe_invoices_update_time before update on stripe_invoices for each row execute function set_update_time();
create trigger stripe_refunds_update_time before update on stripe_refunds for each row execute function set_update_time();
create trigger stripe_callback_deliveries_update_time before update on stripe_callback_deliveries for each row execute function set_update_time();
create trigger stripe_terminal_locations_update_time before update on stripe_terminal_locations for each row execute function set_update_time();
create trigger stripe_terminal_readers_update_time before update on stripe_terminal_readers for each row execute function set_update_time();
