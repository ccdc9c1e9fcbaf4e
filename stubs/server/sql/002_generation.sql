-- Stand-in back end, 002_generation: the AI generation tables that AIGenerationClient reads and
-- writes (request types, model and prompt configs, context configs, credit pricing, credit
-- accounts, balances, policies, grants and operations, AI requests and their assets, provider
-- batch jobs) and the monthly batch functions and usage report it calls.
create type ai_generation_request_type_categories as enum ('content', 'media');
create type ai_generation_generated_asset_types as enum ('image', 'hashtags', 'caption');
create type ai_generation_provider_types as enum ('openai', 'google');
create type ai_generation_model_types as enum ('text', 'image');
create type ai_generation_ai_prompt_kind_types as enum ('system', 'developer', 'instruction', 'user_scaffold');
create type ai_generation_request_modules as enum ('inventory', 'tradeins', 'checkin');
create type ai_generation_credit_account_status as enum ('active', 'suspended', 'closed');
create type ai_generation_credit_operation_types as enum ('monthly_grant', 'extra_grant', 'request_charge', 'refund');
create type ai_generation_credit_operation_direction_types as enum ('credit', 'debit');
create type ai_generation_credit_operation_bucket_types as enum ('monthly', 'extra');
create type ai_generation_credit_operation_status as enum ('completed', 'failed');
create type ai_generation_ai_request_refund_policy_applied_types as enum ('restore_same_bucket', 'no_refund');
create type ai_generation_ai_request_status as enum ('pending', 'processing', 'completed', 'failed', 'refunded');
create type ai_generation_batch_charge_modes as enum ('per_request', 'monthly');
create type ai_generation_batch_job_status as enum ('pending', 'submitted', 'completed', 'failed');
create type ai_generation_batch_execution_status as enum ('pending', 'submitted', 'completed', 'failed');
create type ai_generation_batch_item_status as enum ('pending', 'submitted', 'processed', 'failed', 'refunded');

create table ai_generation_request_type (
    id serial primary key,
    code text not null,
    name text not null,
    description text,
    category ai_generation_request_type_categories,
    kind ai_generation_generated_asset_types,
    is_batch_enabled boolean,
    is_active boolean not null default true,
    created_at timestamptz not null default clock_timestamp(),
    updated_at timestamptz not null default clock_timestamp()
);

create table ai_generation_model_config (
    id serial primary key,
    code text not null,
    provider ai_generation_provider_types not null,
    model_name text not null,
    model_type ai_generation_model_types not null,
    config jsonb,
    input_cost_per_unit float8,
    output_cost_per_unit float8,
    unit_type text,
    is_active boolean not null default true,
    created_at timestamptz not null default clock_timestamp()
);

create table ai_generation_request_type_model_config (
    id serial primary key,
    request_type_id integer not null references ai_generation_request_type,
    model_config_id integer not null references ai_generation_model_config,
    is_default boolean not null default false,
    priority integer not null default 0,
    is_active boolean not null default true
);

create table ai_generation_ai_prompt_config (
    id serial primary key,
    request_type_id integer not null references ai_generation_request_type,
    name text not null,
    prompt_kind ai_generation_ai_prompt_kind_types not null,
    prompt_text text not null,
    variables_schema jsonb,
    output_schema jsonb,
    version integer not null default 1,
    is_active boolean not null default true
);

create table ai_generation_request_context_config (
    id serial primary key,
    request_type_id integer not null references ai_generation_request_type,
    request_module ai_generation_request_modules,
    organization_id text,
    store_id text,
    model_config_id integer references ai_generation_model_config,
    ai_prompt_config_id integer references ai_generation_ai_prompt_config,
    default_user_prompt text,
    input_json jsonb,
    parameters_json jsonb,
    is_active boolean not null default true,
    created_at timestamptz not null default clock_timestamp(),
    updated_at timestamptz not null default clock_timestamp()
);

-- The priority a price is ranked by; every price starts at the first one. Stand-in data: the client
-- reads priorities and has no call that creates them.
create table ai_generation_pricing_priority (
    id integer primary key,
    name text not null
);
insert into ai_generation_pricing_priority values (1, 'standard'), (2, 'preferred');

create table ai_generation_credit_cost_default (
    id serial primary key,
    request_type_id integer not null references ai_generation_request_type,
    cost_credits integer not null,
    priority_id integer not null default 1 references ai_generation_pricing_priority,
    is_active boolean not null default true,
    effective_from timestamptz not null default clock_timestamp(),
    effective_to timestamptz,
    created_at timestamptz not null default clock_timestamp()
);

create table ai_generation_organization_credit_pricing (
    id serial primary key,
    organization_id text not null,
    request_type_id integer not null references ai_generation_request_type,
    cost_credits integer not null,
    priority_id integer not null default 1 references ai_generation_pricing_priority,
    is_active boolean not null default true,
    effective_from timestamptz not null default clock_timestamp(),
    effective_to timestamptz,
    created_at timestamptz not null default clock_timestamp()
);

create table ai_generation_store_credit_pricing (
    id serial primary key,
    organization_id text,
    store_id text not null,
    request_type_id integer not null references ai_generation_request_type,
    cost_credits integer not null,
    priority_id integer not null default 1 references ai_generation_pricing_priority,
    is_active boolean not null default true,
    effective_from timestamptz not null default clock_timestamp(),
    effective_to timestamptz,
    created_at timestamptz not null default clock_timestamp()
);

create table ai_generation_credit_account (
    id serial primary key,
    store_id text not null,
    organization_id text,
    timezone text not null,
    status ai_generation_credit_account_status not null default 'active',
    created_at timestamptz not null default clock_timestamp()
);

create table ai_generation_credit_balance (
    id serial primary key,
    credit_account_id integer not null references ai_generation_credit_account,
    monthly_credits_balance integer not null default 0,
    extra_credits_balance integer not null default 0,
    available_credits_total integer not null default 0,
    version bigint not null default 0,
    updated_at timestamptz not null default clock_timestamp()
);

-- Policies hold calendar dates; they are created through the function below, which takes instants.
create table ai_generation_store_monthly_credit_policy (
    id serial primary key,
    store_id text not null,
    monthly_credits integer not null,
    effective_from date,
    effective_until date,
    valuation_type integer,
    is_active boolean not null default true,
    created_at timestamptz not null default clock_timestamp()
);
comment on table ai_generation_store_monthly_credit_policy is E'@omit create';

create function create_ai_generation_store_monthly_credit_policy(store_id text, monthly_credits integer,
    effective_from timestamptz, effective_to timestamptz) returns ai_generation_store_monthly_credit_policy
language sql as $$
    insert into ai_generation_store_monthly_credit_policy (store_id, monthly_credits, effective_from, effective_until)
    values ($1, $2, ($3 at time zone 'UTC')::date, ($4 at time zone 'UTC')::date)
    returning *
$$;

create table ai_generation_extra_credit_grant (
    id serial primary key,
    store_id text not null,
    credit_account_id integer not null references ai_generation_credit_account,
    credits_granted integer not null,
    granted_by_user_id text,
    reason text,
    external_reference text,
    notes text,
    metadata jsonb,
    created_at timestamptz not null default clock_timestamp()
);

-- A grant adds its credits to the extra bucket of the account's newest balance.
create function ai_generation_apply_extra_credit_grant() returns trigger language plpgsql as $$
begin
    update ai_generation_credit_balance
    set extra_credits_balance = extra_credits_balance + new.credits_granted,
        available_credits_total = available_credits_total + new.credits_granted,
        version = version + 1,
        updated_at = clock_timestamp()
    where id = (select max(id) from ai_generation_credit_balance where credit_account_id = new.credit_account_id);
    return new;
end
$$;
create trigger ai_generation_extra_credit_grant_applied after insert on ai_generation_extra_credit_grant
    for each row execute function ai_generation_apply_extra_credit_grant();

create table ai_generation_ai_request (
    id serial primary key,
    organization_id text,
    store_id text not null,
    request_module ai_generation_request_modules,
    user_id text,
    request_type_id integer not null references ai_generation_request_type,
    model_config_id integer references ai_generation_model_config,
    ai_prompt_config_id integer references ai_generation_ai_prompt_config,
    idempotency_key text not null,
    user_prompt text,
    input_payload jsonb not null,
    prompt_snapshot jsonb,
    output_payload jsonb,
    error_message text,
    provider_request_id text,
    status ai_generation_ai_request_status not null default 'pending',
    credits_charged boolean not null default false,
    credits_used_monthly integer,
    credits_used_extra integer,
    total_credits_used integer,
    credits_refunded boolean not null default false,
    refund_policy_applied ai_generation_ai_request_refund_policy_applied_types,
    input_tokens integer,
    output_tokens integer,
    total_tokens integer,
    charged_period_start text,
    charged_period_end text,
    started_at timestamptz,
    finished_at timestamptz,
    completed_at timestamptz,
    finalized_at timestamptz,
    created_at timestamptz not null default clock_timestamp(),
    updated_at timestamptz not null default clock_timestamp()
);

create table ai_generation_credit_operation (
    id serial primary key,
    credit_account_id integer not null references ai_generation_credit_account,
    store_id text not null,
    ai_request_id integer references ai_generation_ai_request,
    request_type_id integer references ai_generation_request_type,
    operation_key text not null,
    operation_type ai_generation_credit_operation_types not null,
    direction ai_generation_credit_operation_direction_types not null,
    credit_bucket ai_generation_credit_operation_bucket_types not null,
    credits integer not null,
    credit_period_start text,
    credit_period_end text,
    related_operation_id integer references ai_generation_credit_operation,
    affects_balance boolean,
    refund_behavior ai_generation_ai_request_refund_policy_applied_types,
    reference_type text,
    reference_id text,
    description text,
    metadata jsonb,
    status ai_generation_credit_operation_status not null default 'completed',
    created_at timestamptz not null default clock_timestamp()
);

create table ai_generation_generated_asset (
    id serial primary key,
    ai_request_id integer references ai_generation_ai_request,
    organization_id text,
    store_id text not null,
    asset_type ai_generation_generated_asset_types not null,
    mime_type text,
    storage_provider text,
    storage_path text,
    file_name text,
    file_size_bytes bigint,
    width integer,
    height integer,
    content_json jsonb,
    created_at timestamptz not null default clock_timestamp()
);

create table ai_generation_batch_job (
    id serial primary key,
    public_id text not null default gen_random_uuid()::text,
    organization_id text,
    store_id text not null,
    idempotency_key text not null,
    request_module ai_generation_request_modules,
    created_by_user_id text,
    retry_of_batch_job_id integer references ai_generation_batch_job,
    charge_mode ai_generation_batch_charge_modes,
    status ai_generation_batch_job_status,
    requested_count integer,
    submitted_count integer,
    processed_count integer,
    failed_count integer,
    metadata jsonb,
    error_message text,
    submitted_at timestamptz,
    completed_at timestamptz,
    created_at timestamptz not null default clock_timestamp()
);

create table ai_generation_batch_job_execution (
    id serial primary key,
    batch_job_id integer not null references ai_generation_batch_job,
    provider ai_generation_provider_types not null,
    model_config_id integer references ai_generation_model_config,
    status ai_generation_batch_execution_status,
    provider_batch_id text,
    provider_status text,
    request_count integer,
    ready_count integer,
    error_count integer,
    submitted_at timestamptz,
    last_polled_at timestamptz,
    next_poll_at timestamptz,
    completed_at timestamptz,
    error_message text,
    raw_provider_payload jsonb
);

create table ai_generation_batch_job_item (
    id serial primary key,
    batch_job_id integer not null references ai_generation_batch_job,
    batch_job_execution_id integer references ai_generation_batch_job_execution,
    status ai_generation_batch_item_status,
    provider_request_id text,
    ai_request_id integer references ai_generation_ai_request,
    request_type_id integer not null references ai_generation_request_type,
    custom_id text,
    idempotency_key text not null,
    result_payload jsonb,
    error_message text,
    ready_at timestamptz,
    processed_at timestamptz,
    refunded_at timestamptz
);

-- Adds the items of a monthly batch (a JSON array of {requestTypeId, idempotencyKey, customId,
-- aiRequestId}) that the job does not hold yet, and counts the job's items.
create function ai_generation_add_batch_items(batch ai_generation_batch_job, items jsonb) returns ai_generation_batch_job
language sql as $$
    insert into ai_generation_batch_job_item (batch_job_id, status, request_type_id, idempotency_key, custom_id, ai_request_id)
    select $1.id, 'pending', (i->>'requestTypeId')::integer, i->>'idempotencyKey', i->>'customId', (i->>'aiRequestId')::integer
    from jsonb_array_elements($2) i
    where not exists (select 1 from ai_generation_batch_job_item t where t.batch_job_id = $1.id and t.idempotency_key = i->>'idempotencyKey');
    update ai_generation_batch_job
    set requested_count = (select count(*) from ai_generation_batch_job_item t where t.batch_job_id = $1.id)
    where id = $1.id
    returning *
$$;
comment on function ai_generation_add_batch_items(ai_generation_batch_job, jsonb) is E'@omit';

-- The monthly batch a job JSON ({storeId, organizationId, idempotencyKey, requestModule,
-- chargeMode, createdByUserId, metadata}) names: its store and idempotency key.
create function ai_generation_find_monthly_batch(job jsonb) returns ai_generation_batch_job
language sql stable as $$
    select * from ai_generation_batch_job
    where store_id = $1->>'storeId' and idempotency_key = $1->>'idempotencyKey'
    order by id limit 1
$$;
comment on function ai_generation_find_monthly_batch(jsonb) is E'@omit';

create function ai_generation_insert_monthly_batch(job jsonb) returns ai_generation_batch_job
language sql as $$
    insert into ai_generation_batch_job (organization_id, store_id, idempotency_key, request_module, created_by_user_id,
        charge_mode, status, metadata)
    values ($1->>'organizationId', $1->>'storeId', $1->>'idempotencyKey',
        lower($1->>'requestModule')::ai_generation_request_modules, $1->>'createdByUserId',
        coalesce(lower($1->>'chargeMode'), 'monthly')::ai_generation_batch_charge_modes, 'pending', $1->'metadata')
    returning *
$$;
comment on function ai_generation_insert_monthly_batch(jsonb) is E'@omit';

-- Admits a monthly batch once: a job already admitted under its store and idempotency key gives null.
create function admit_monthly_batch(job jsonb, items jsonb) returns ai_generation_batch_job
language plpgsql as $$
begin
    if (ai_generation_find_monthly_batch(job)).id is not null then
        return null;
    end if;
    return ai_generation_add_batch_items(ai_generation_insert_monthly_batch(job), items);
end
$$;

-- Finishes an admission that stopped part way: the job is made if missing and its missing items added.
create function recover_monthly_batch_admission(job jsonb, items jsonb) returns ai_generation_batch_job
language plpgsql as $$
declare
    batch ai_generation_batch_job := ai_generation_find_monthly_batch(job);
begin
    if batch.id is null then
        batch := ai_generation_insert_monthly_batch(job);
    end if;
    return ai_generation_add_batch_items(batch, items);
end
$$;

-- A batch the provider did not accept ({batchJobId, errorMessage}): the job and its unfinished
-- items fail.
create function resolve_unaccepted_monthly_batch(evidence jsonb) returns ai_generation_batch_job
language plpgsql as $$
declare
    batch_id integer := (evidence->>'batchJobId')::integer;
    result ai_generation_batch_job;
begin
    update ai_generation_batch_job_item set status = 'failed', error_message = evidence->>'errorMessage'
    where batch_job_id = batch_id and status in ('pending', 'submitted');
    update ai_generation_batch_job
    set status = 'failed', error_message = evidence->>'errorMessage', completed_at = clock_timestamp(),
        failed_count = (select count(*) from ai_generation_batch_job_item where batch_job_id = batch_id and status = 'failed')
    where id = batch_id
    returning * into result;
    return result;
end
$$;

-- Batch usage per store, one page of stores: jobs, requested, processed and failed items.
create function ai_generation_admin_usage_report(month_settings_id text, store_id text, charge_mode text,
    page integer, page_size integer) returns jsonb
language sql stable as $$
    with jobs as (
        select * from ai_generation_batch_job j
        where ($1 is null or j.metadata->'workflowContext'->>'monthSettingsId' = $1)
          and ($2 is null or j.store_id = $2)
          and ($3 is null or j.charge_mode::text = lower($3))
    ), stores as (
        select j.store_id, count(*) as jobs, coalesce(sum(j.requested_count), 0) as requested,
            coalesce(sum(j.processed_count), 0) as processed, coalesce(sum(j.failed_count), 0) as failed
        from jobs j group by j.store_id
    )
    select jsonb_build_object('page', $4, 'pageSize', $5, 'total', (select count(*) from stores),
        'rows', coalesce((select jsonb_agg(jsonb_build_object('storeId', s.store_id, 'jobs', s.jobs,
            'requested', s.requested, 'processed', s.processed, 'failed', s.failed) order by s.store_id)
        from (select * from stores order by store_id offset greatest($4 - 1, 0) * $5 limit $5) s), '[]'::jsonb))
$$;
