-- Stand-in back end, 010_review: the review module's tables (reviews, reviewers, replies, store
-- reviews, training texts, AI and setup configs, review-request recipients and their sends,
-- notification configs, monthly counters) and the functions ReviewClient calls.
create type review_business_types as enum ('REPAIR_SHOP', 'RETAIL');
create type review_review_status as enum ('REQUIRE_ATTENTION', 'CONTACTED', 'IGNORED', 'WAITING_FOR_APPROVAL', 'SCHEDULED', 'REPLIED');
create type review_review_types as enum ('INTERNAL', 'SOCIAL_MEDIA');
create type review_answered_by as enum ('SOCIAL_MEDIA', 'USER', 'ASSISTANT');
create type review_activity_feed_action_types as enum ('REPLY', 'STATUS_CHANGE');
create type review_sentiment_types as enum ('POSITIVE', 'NEUTRAL', 'NEGATIVE');
create type review_auth_types as enum ('AUTOMATIC', 'MANUAL');
create type review_ai_provider_types as enum ('OPEN_AI');
create type review_recipient_origin_location_types as enum ('CHECKIN', 'MANUAL');
create type review_sent_recipient_client_status as enum ('SCHEDULED', 'PUBLISHED', 'CANCELED');
create type review_sms_status as enum ('SENT', 'DELIVERED', 'ERROR');
create type review_email_status as enum ('SENT', 'PROCESSED', 'DELIVERED', 'OPENED', 'CLICKED', 'ERROR');
create type cpr_social_media_auth_types as enum ('GOOGLE', 'FACEBOOK');

create table cpr_social_media_auth (
    id serial primary key,
    token text not null,
    refresh_token text,
    type cpr_social_media_auth_types not null,
    account_id text
);

-- The newest stored auth of a type.
create function cpr_get_social_auth_by_types(type text) returns cpr_social_media_auth language sql stable as $$
    select * from cpr_social_media_auth a where a.type::text = $1 order by a.id desc limit 1
$$;

create table review_info_reviewer (
    id text primary key default gen_random_uuid()::text,
    name text not null,
    photo_url text,
    page_id text,
    organization_id integer
);

create table review_info_reply (
    id text primary key default gen_random_uuid()::text,
    response text not null,
    review_id text not null,
    page_id text,
    external_reply_date timestamptz
);

create table review_review (
    id text primary key,
    page_id text,
    store_id integer,
    rating integer,
    comment text,
    active boolean not null default true,
    reviewer_info_id text not null references review_info_reviewer,
    reply_info_id text references review_info_reply,
    default_status review_review_status,
    review_external_date timestamptz not null,
    type review_review_types not null,
    init_answered boolean,
    answered_by review_answered_by,
    user_answered_id text
);
create index on review_review (reviewer_info_id);
create index on review_review (reply_info_id);

-- Creates or updates a review with its reviewer and, when a reply text is given, its reply.
create function insert_or_update_review_review(id text, page_id text, store_id integer, rating integer, comment text,
    default_status text, review_date timestamptz, reply_date timestamptz, type text, active boolean, review_reply text,
    init_answered boolean, reviewer_name text, reviewer_image_url text, answered_by text, user_answered_id text)
returns review_review language plpgsql volatile as $$
declare
    found review_review;
    reviewer text;
    reply text;
begin
    select * into found from review_review r where r.id = $1;
    reviewer := found.reviewer_info_id;
    if reviewer is null then
        insert into review_info_reviewer (name, photo_url, page_id) values (coalesce($13, ''), $14, $2) returning review_info_reviewer.id into reviewer;
    elsif $13 is not null then
        update review_info_reviewer v set name = $13, photo_url = $14 where v.id = reviewer;
    end if;
    reply := found.reply_info_id;
    if $11 is not null and reply is null then
        insert into review_info_reply (response, review_id, page_id, external_reply_date) values ($11, $1, $2, $8) returning review_info_reply.id into reply;
    elsif $11 is not null then
        update review_info_reply p set response = $11, external_reply_date = $8 where p.id = reply;
    end if;
    insert into review_review as r (id, page_id, store_id, rating, comment, default_status, review_external_date, type, active,
        init_answered, reviewer_info_id, reply_info_id, answered_by, user_answered_id)
    values ($1, $2, $3, $4, $5, $6::review_review_status, $7, $9::review_review_types, coalesce($10, true), $12, reviewer, reply,
        $15::review_answered_by, $16)
    on conflict on constraint review_review_pkey do update set page_id = excluded.page_id, store_id = excluded.store_id,
        rating = excluded.rating, comment = excluded.comment, default_status = excluded.default_status,
        review_external_date = excluded.review_external_date, type = excluded.type, active = excluded.active,
        init_answered = excluded.init_answered, reply_info_id = excluded.reply_info_id, answered_by = excluded.answered_by,
        user_answered_id = excluded.user_answered_id
    returning * into found;
    return found;
end;
$$;

create table review_activity_feed (
    id serial primary key,
    review_id text,
    status review_review_status,
    response text,
    user_id text,
    action_by review_answered_by not null,
    action_type review_activity_feed_action_types not null,
    store_id integer,
    create_time timestamptz not null default clock_timestamp()
);

create table review_reviews_store (
    store_id integer not null,
    review_id text not null references review_review,
    primary key (store_id, review_id)
);
create index on review_reviews_store (review_id);

create table review_store_reply (
    id text primary key default gen_random_uuid()::text,
    store_id integer not null,
    response text not null,
    tokens_used integer,
    external_id text,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);
create trigger review_store_reply_update_time before update on review_store_reply for each row execute function set_update_time();

create table review_store_review (
    store_id integer not null,
    review_id text not null references review_review,
    page_id text,
    scheduled_date timestamptz,
    attempt integer,
    status review_review_status not null,
    message text,
    store_reply_id text references review_store_reply,
    published_date timestamptz,
    mark_as_contacted_date timestamptz,
    ignored_date timestamptz,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz,
    primary key (store_id, review_id)
);
create index on review_store_review (review_id);
create index on review_store_review (store_reply_id);
create trigger review_store_review_update_time before update on review_store_review for each row execute function set_update_time();

-- Creates or updates a store's review; a response text becomes a new reply linked to it.
create function insert_or_update_store_review(store_id integer, review_id text, page_id text, scheduled_date timestamptz,
    attempt integer, status text, tokens_used integer, response_content text, response_external_id text,
    ignored_date timestamptz, published_date timestamptz, mark_as_contacted_date timestamptz)
returns review_store_review language plpgsql volatile as $$
declare
    reply text;
    result review_store_review;
begin
    if $8 is not null then
        insert into review_store_reply (store_id, response, tokens_used, external_id) values ($1, $8, $7, $9)
        returning review_store_reply.id into reply;
    end if;
    insert into review_store_review as s (store_id, review_id, page_id, scheduled_date, attempt, status, message, store_reply_id,
        ignored_date, published_date, mark_as_contacted_date)
    values ($1, $2, $3, $4, $5, $6::review_review_status, $8, reply, $10, $11, $12)
    on conflict on constraint review_store_review_pkey do update set page_id = excluded.page_id,
        scheduled_date = excluded.scheduled_date, attempt = excluded.attempt, status = excluded.status,
        message = excluded.message, store_reply_id = coalesce(excluded.store_reply_id, s.store_reply_id),
        ignored_date = excluded.ignored_date, published_date = excluded.published_date,
        mark_as_contacted_date = excluded.mark_as_contacted_date
    returning * into result;
    return result;
end;
$$;

-- The scheduled store reviews of the stores (all stores when null) in the date range, at most
-- number_times_per_store of each store (the earliest, or the latest when order_asc is false).
create function get_last_store_review_scheduled_by_stores(stores_ids integer[], number_times_per_store integer,
    order_asc boolean, from_to timestamptz, max_attempts integer, until_to timestamptz)
returns setof review_store_review language sql stable as $$
    select (x.s).* from (
        select s, row_number() over (partition by s.store_id order by
            case when coalesce($3, true) then s.scheduled_date end asc,
            case when not coalesce($3, true) then s.scheduled_date end desc) as n
        from review_store_review s
        where s.scheduled_date is not null
          and ($1 is null or s.store_id = any($1))
          and ($4 is null or s.scheduled_date >= $4)
          and ($6 is null or s.scheduled_date <= $6)
          and ($5 is null or coalesce(s.attempt, 0) <= $5)
    ) x
    where $2 is null or x.n <= $2
    order by case when coalesce($3, true) then (x.s).scheduled_date end asc,
        case when not coalesce($3, true) then (x.s).scheduled_date end desc, (x.s).store_id
$$;

-- A review with the store review of one store, where there is one.
create view review_with_store_review as
    select r.id as review_id, s.store_id from review_review r left join review_store_review s on s.review_id = r.id;

create function review_with_store_review_review(w review_with_store_review) returns review_review language sql stable as $$
    select * from review_review r where r.id = w.review_id
$$;

create function review_with_store_review_store_review(w review_with_store_review) returns review_store_review language sql stable as $$
    select * from review_store_review s where s.review_id = w.review_id and s.store_id = w.store_id
$$;

-- The reviews of the stores with their store review, newest first, filtered by the store review's
-- status (the review's own status where it has none), type, rating, date and, when only_inactive,
-- to the inactive reviews.
create function search_store_reviews(store_ids integer[], statuses text[], types text[], ratings integer[],
    since timestamptz, until timestamptz, only_inactive boolean)
returns setof review_with_store_review language sql stable as $$
    select r.id, coalesce(s.store_id, r.store_id)
    from review_review r
    left join review_store_review s on s.review_id = r.id and ($1 is null or s.store_id = any($1))
    where ($1 is null or r.store_id = any($1) or s.store_id is not null)
      and ($2 is null or coalesce(s.status, r.default_status)::text = any($2))
      and ($3 is null or r.type::text = any($3))
      and ($4 is null or r.rating = any($4))
      and ($5 is null or r.review_external_date >= $5)
      and ($6 is null or r.review_external_date <= $6)
      and (not coalesce($7, false) or not r.active)
    order by r.review_external_date desc, r.id
$$;

-- The reviews with the store review of one store.
create function get_review_with_store_reviews(reviews_ids text[], store_id integer)
returns setof review_with_store_review language sql stable as $$
    select r.id, $2 from review_review r where r.id = any($1) order by r.id
$$;

create table review_training (
    id text primary key default gen_random_uuid()::text,
    comment text,
    rating integer,
    active boolean not null default true
);

create function insert_or_update_review_training(id text, comment text, rating integer, active boolean)
returns review_training language sql volatile as $$
    insert into review_training as t (id, comment, rating, active) values (coalesce($1, gen_random_uuid()::text), $2, $3, coalesce($4, true))
    on conflict (id) do update set comment = excluded.comment, rating = excluded.rating, active = excluded.active
    returning t.*
$$;

create table review_training_store (
    store_id integer not null,
    training_id text not null references review_training,
    response text not null,
    active boolean not null default true,
    primary key (store_id, training_id)
);
create index on review_training_store (training_id);

create function insert_or_update_review_training_stores(store_id integer, training_id text, content text, active boolean)
returns review_training_store language sql volatile as $$
    insert into review_training_store as t (store_id, training_id, response, active) values ($1, $2, $3, coalesce($4, true))
    on conflict (store_id, training_id) do update set response = excluded.response, active = excluded.active
    returning t.*
$$;

create table review_config_ai (
    id text primary key default gen_random_uuid()::text,
    max_tokens integer not null,
    open_ai_assistant_id text not null,
    open_ai_training_text text not null,
    provider_type review_ai_provider_types not null
);

create table open_ai_context_migration (
    legacy_thread_id text primary key,
    conversation_id text,
    context_type text,
    store_id integer,
    organization_id integer,
    source_message_count integer,
    source_digest text,
    status text,
    last_error text,
    update_time timestamptz not null default clock_timestamp()
);

create function get_open_ai_context_migration_status(legacy_thread_id text) returns text language sql stable as $$
    select m.status from open_ai_context_migration m where m.legacy_thread_id = $1
$$;

create function upsert_open_ai_context_migration(legacy_thread_id text, conversation_id text, context_type text,
    store_id integer, organization_id integer, source_message_count integer, source_digest text, status text, last_error text)
returns boolean language sql volatile as $$
    insert into open_ai_context_migration as m (legacy_thread_id, conversation_id, context_type, store_id, organization_id,
        source_message_count, source_digest, status, last_error)
    values ($1, $2, $3, $4, $5, $6, $7, $8, $9)
    on conflict (legacy_thread_id) do update set conversation_id = excluded.conversation_id, context_type = excluded.context_type,
        store_id = excluded.store_id, organization_id = excluded.organization_id,
        source_message_count = excluded.source_message_count, source_digest = excluded.source_digest,
        status = excluded.status, last_error = excluded.last_error, update_time = clock_timestamp()
    returning m.legacy_thread_id is not null
$$;

create table review_config_organization (
    organization_id integer primary key,
    allow_internals boolean,
    allow_store_notification_edit boolean,
    allow_social_media boolean,
    auth_type review_auth_types not null,
    default_response_patterns text[] not null default '{}',
    default_social_media_account text,
    behaviour_type review_business_types not null,
    thread_stores_summary_sentiment_id text,
    conversation_stores_summary_sentiment_id text
);

create function insert_or_update_review_config_organization(organization_id integer, allow_internals boolean,
    allow_social_media boolean, auth_type text, custom_behaviour_type text, thread_stores_summary_sentiment_id text,
    default_patterns_response text[], default_social_media_account text, conversation_stores_summary_sentiment_id text)
returns review_config_organization language sql volatile as $$
    insert into review_config_organization as o (organization_id, allow_internals, allow_social_media, auth_type, behaviour_type,
        thread_stores_summary_sentiment_id, default_response_patterns, default_social_media_account, conversation_stores_summary_sentiment_id)
    values ($1, $2, $3, $4::review_auth_types, $5::review_business_types, $6, coalesce($7, '{}'), $8, $9)
    on conflict (organization_id) do update set allow_internals = excluded.allow_internals,
        allow_social_media = excluded.allow_social_media, auth_type = excluded.auth_type, behaviour_type = excluded.behaviour_type,
        thread_stores_summary_sentiment_id = excluded.thread_stores_summary_sentiment_id,
        default_response_patterns = excluded.default_response_patterns,
        default_social_media_account = excluded.default_social_media_account,
        conversation_stores_summary_sentiment_id = excluded.conversation_stores_summary_sentiment_id
    returning o.*
$$;

-- The organization's config, created from the arguments when it has none.
create function insert_or_select_review_config_organization(organization_id integer, allow_internals boolean,
    allow_social_media boolean, auth_type text, custom_behaviour_type text, thread_stores_summary_sentiment_id text)
returns setof review_config_organization language sql volatile as $$
    insert into review_config_organization (organization_id, allow_internals, allow_social_media, auth_type, behaviour_type,
        thread_stores_summary_sentiment_id)
    values ($1, $2, $3, $4::review_auth_types, $5::review_business_types, $6)
    on conflict (organization_id) do nothing;
    select * from review_config_organization o where o.organization_id = $1
$$;

create table review_config_store (
    store_id integer primary key,
    thread_id_phase1 text,
    thread_id_phase2 text,
    thread_id text,
    setup_finished boolean,
    review_analyzer_thread_id text,
    conversation_id_phase1 text,
    conversation_id_phase2 text,
    conversation_id text,
    review_analyzer_conversation_id text,
    require_authorization boolean,
    config_organization_id integer references review_config_organization,
    response_patterns text[] not null default '{}',
    last_access_date timestamptz
);
create index on review_config_store (config_organization_id);

create function insert_or_update_review_config_store(store_id integer, thread_id text, review_analyzer_thread_id text,
    setup_finished boolean, require_authorization boolean, config_organization_id integer, thread_id_phase1 text,
    thread_id_phase2 text, response_patterns text[], last_access timestamptz, conversation_id text,
    review_analyzer_conversation_id text, conversation_id_phase1 text, conversation_id_phase2 text)
returns review_config_store language sql volatile as $$
    insert into review_config_store as c (store_id, thread_id, review_analyzer_thread_id, setup_finished, require_authorization,
        config_organization_id, thread_id_phase1, thread_id_phase2, response_patterns, last_access_date, conversation_id,
        review_analyzer_conversation_id, conversation_id_phase1, conversation_id_phase2)
    values ($1, $2, $3, $4, $5, $6, $7, $8, coalesce($9, '{}'), $10, $11, $12, $13, $14)
    on conflict (store_id) do update set thread_id = excluded.thread_id, review_analyzer_thread_id = excluded.review_analyzer_thread_id,
        setup_finished = excluded.setup_finished, require_authorization = excluded.require_authorization,
        config_organization_id = excluded.config_organization_id, thread_id_phase1 = excluded.thread_id_phase1,
        thread_id_phase2 = excluded.thread_id_phase2, response_patterns = excluded.response_patterns,
        last_access_date = excluded.last_access_date, conversation_id = excluded.conversation_id,
        review_analyzer_conversation_id = excluded.review_analyzer_conversation_id,
        conversation_id_phase1 = excluded.conversation_id_phase1, conversation_id_phase2 = excluded.conversation_id_phase2
    returning c.*
$$;

-- The store's activity, newest first.
create function review_config_store_last_user_activity(c review_config_store) returns setof review_activity_feed language sql stable as $$
    select * from review_activity_feed f where f.store_id = c.store_id order by f.create_time desc, f.id desc
$$;

-- The store configs with no training response saved.
create function get_config_stores_without_training_saved() returns setof review_config_store language sql stable as $$
    select * from review_config_store c
    where not exists (select 1 from review_training_store t where t.store_id = c.store_id)
    order by c.store_id
$$;

create table review_analytics (
    review_id text primary key references review_review,
    sentiment_type review_sentiment_types not null,
    summary text,
    score float8,
    highlights text[] not null default '{}',
    expressions text[] not null default '{}',
    criticisms text[] not null default '{}',
    suggestions text[] not null default '{}',
    emotions text[] not null default '{}'
);

create function insert_or_update_review_analytics(review_id text, type text, summary text, score float8, high_lights text[],
    expressions text[], criticisms text[], suggestions text[], emotions text[])
returns review_analytics language sql volatile as $$
    insert into review_analytics as a (review_id, sentiment_type, summary, score, highlights, expressions, criticisms, suggestions, emotions)
    values ($1, $2::review_sentiment_types, $3, $4, coalesce($5, '{}'), coalesce($6, '{}'), coalesce($7, '{}'), coalesce($8, '{}'), coalesce($9, '{}'))
    on conflict (review_id) do update set sentiment_type = excluded.sentiment_type, summary = excluded.summary,
        score = excluded.score, highlights = excluded.highlights, expressions = excluded.expressions,
        criticisms = excluded.criticisms, suggestions = excluded.suggestions, emotions = excluded.emotions
    returning a.*
$$;

-- A store's review with its sentiment analysis.
create view review_with_review_analytics as select r.store_id, r.id as review_id from review_review r;

create function review_with_review_analytics_review(w review_with_review_analytics) returns review_review language sql stable as $$
    select * from review_review r where r.id = w.review_id
$$;

create function review_with_review_analytics_review_analytics(w review_with_review_analytics) returns review_analytics language sql stable as $$
    select * from review_analytics a where a.review_id = w.review_id
$$;

create function get_stores_reviews_with_review_analytics(store_ids integer[], start_date timestamptz, end_date timestamptz)
returns setof review_with_review_analytics language sql stable as $$
    select r.store_id, r.id from review_review r
    where r.store_id = any($1) and ($2 is null or r.review_external_date >= $2) and ($3 is null or r.review_external_date <= $3)
    order by r.review_external_date desc, r.id
$$;

-- How many of a store page's reviews of a type in the date range got each number of stars.
create type review_star_analytic as (stars integer, total_reviews integer);

create function search_review_star_analytics(store_id integer, page_id text, type text, from_date timestamptz, to_date timestamptz)
returns setof review_star_analytic language sql stable as $$
    select r.rating, count(*)::integer from review_review r
    where (r.store_id = $1 or r.page_id = $2) and r.type::text = $3 and r.rating is not null
      and r.review_external_date between $4 and $5
    group by r.rating order by r.rating
$$;

-- How many of a store page's reviews of a type in the date range are in each of the statuses,
-- by the store's review status where there is one.
create type review_status_analytic as (status text, total_reviews integer);

create function search_review_status_analytics(store_id integer, page_id text, type text, statuses text[],
    from_date timestamptz, to_date timestamptz)
returns setof review_status_analytic language sql stable as $$
    select x.status, count(*)::integer from (
        select coalesce(s.status, r.default_status)::text as status from review_review r
        left join review_store_review s on s.review_id = r.id and s.store_id = $1
        where (r.store_id = $1 or r.page_id = $2) and r.type::text = $3 and r.review_external_date between $5 and $6
    ) x
    where x.status = any($4)
    group by x.status order by x.status
$$;

create type store_review_star_info as (store_id integer, rating integer, type text, review_date timestamptz);

create function get_stores_reviews_rating_info(stores_ids integer[], start_date timestamptz, end_date timestamptz)
returns setof store_review_star_info language sql stable as $$
    select r.store_id, r.rating, r.type::text, r.review_external_date from review_review r
    where r.store_id = any($1) and r.rating is not null
      and ($2 is null or r.review_external_date >= $2) and ($3 is null or r.review_external_date <= $3)
    order by r.review_external_date, r.id
$$;

create type store_review_reply_info as (store_id integer, rating integer, type text, status text, store_status text,
    sentiment_type text, published_date timestamptz, review_date timestamptz, contacted_date timestamptz,
    ignored_date timestamptz, external_reply_date timestamptz);

create function get_stores_reviews_replies_info(stores_ids integer[], start_date timestamptz, end_date timestamptz)
returns setof store_review_reply_info language sql stable as $$
    select r.store_id, r.rating, r.type::text, r.default_status::text, s.status::text, a.sentiment_type::text,
        s.published_date, r.review_external_date, s.mark_as_contacted_date, s.ignored_date, p.external_reply_date
    from review_review r
    left join review_store_review s on s.review_id = r.id and s.store_id = r.store_id
    left join review_analytics a on a.review_id = r.id
    left join review_info_reply p on p.id = r.reply_info_id
    where r.store_id = any($1) and r.rating is not null and r.default_status is not null
      and ($2 is null or r.review_external_date >= $2) and ($3 is null or r.review_external_date <= $3)
    order by r.review_external_date, r.id
$$;

create table review_ticket_info (
    ticket_uuid text primary key,
    services text[],
    device_fix text[]
);

create table review_recipient_client (
    id text primary key default gen_random_uuid()::text,
    store_id integer not null,
    review_id text references review_review,
    email text,
    country_code text,
    phone text,
    first_name text,
    last_name text,
    additional_info text,
    external_id text,
    was_answered boolean,
    origin_location review_recipient_origin_location_types not null,
    is_check_in_origin boolean not null default false,
    send_status review_sent_recipient_client_status,
    scheduled_time timestamptz,
    ticket_uuid text,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);
create index on review_recipient_client (review_id);
create trigger review_recipient_client_update_time before update on review_recipient_client for each row execute function set_update_time();

-- The services and fixes of the ticket the review request came from.
create function review_recipient_client_ticket_info(c review_recipient_client) returns setof review_ticket_info language sql stable as $$
    select * from review_ticket_info t where t.ticket_uuid = c.ticket_uuid
$$;

-- The review requests created in the date range, with the send status (any when null), not from
-- the origin locations to remove, scheduled up to end_date_published_date, whose e-mail or name
-- holds the filter text; newest first.
create function get_review_recipients(status text, end_date_published_date timestamptz, start_date timestamptz,
    end_date timestamptz, tickets_to_remove text[], client_email_filter text)
returns setof review_recipient_client language sql stable as $$
    select * from review_recipient_client c
    where ($1 is null or c.send_status::text = $1)
      and ($2 is null or c.scheduled_time <= $2)
      and ($3 is null or c.create_time >= $3)
      and ($4 is null or c.create_time <= $4)
      and ($5 is null or not (c.origin_location::text = any($5)))
      and ($6 is null or concat_ws(' ', c.email, c.first_name, c.last_name) ilike '%' || $6 || '%')
    order by c.create_time desc, c.id
$$;

create table review_recipient_sms (
    id text primary key default gen_random_uuid()::text,
    review_recipient_client_id text not null references review_recipient_client,
    store_id integer not null,
    sms_id text,
    status review_sms_status not null,
    content text,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);
create index on review_recipient_sms (review_recipient_client_id);

create table review_recipient_email (
    id text primary key default gen_random_uuid()::text,
    store_id integer not null,
    review_recipient_client_id text not null references review_recipient_client,
    status review_email_status not null,
    template_id text,
    message_id text unique,
    content text,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz,
    processed_time timestamptz,
    error_time timestamptz,
    delivered_time timestamptz,
    clicked_time timestamptz,
    opened_time timestamptz
);
create index on review_recipient_email (review_recipient_client_id);
create trigger review_recipient_email_update_time before update on review_recipient_email for each row execute function set_update_time();

create type store_review_request_info as (store_id integer, sent_sms boolean, sent_email boolean, origin_location text,
    sent_date timestamptz, sms_status text, email_status text, email_processed_time timestamptz, email_error_time timestamptz,
    email_delivered_time timestamptz, email_clicked_time timestamptz, email_opened_time timestamptz);

-- The review requests of the stores in the date range, with their latest SMS and e-mail.
create function get_stores_reviews_requests_info(stores_ids integer[], start_date timestamptz, end_date timestamptz)
returns setof store_review_request_info language sql stable as $$
    select c.store_id, s.id is not null, e.id is not null, c.origin_location::text, c.create_time, s.status::text,
        e.status::text, e.processed_time, e.error_time, e.delivered_time, e.clicked_time, e.opened_time
    from review_recipient_client c
    left join lateral (select * from review_recipient_sms x where x.review_recipient_client_id = c.id order by x.create_time desc limit 1) s on true
    left join lateral (select * from review_recipient_email x where x.review_recipient_client_id = c.id order by x.create_time desc limit 1) e on true
    where c.store_id = any($1) and ($2 is null or c.create_time >= $2) and ($3 is null or c.create_time <= $3)
    order by c.create_time, c.id
$$;

create table review_config_email (
    id text primary key default gen_random_uuid()::text,
    store_id integer,
    organization_id integer,
    subject text not null,
    preview text not null,
    title text not null,
    negative_text text not null,
    positive_text text not null,
    signature_text text not null,
    content text not null,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);
create trigger review_config_email_update_time before update on review_config_email for each row execute function set_update_time();

-- The store's (or, without a store, the organization's) e-mail config, created from the
-- arguments when it has none.
create function insert_or_select_review_config_emails(store_id integer, organization_id integer, subject text, preview text,
    title text, negative_text text, positive_text text, content text, signature text)
returns setof review_config_email language plpgsql volatile as $$
begin
    if not exists (select 1 from review_config_email c where c.store_id is not distinct from $1
            and ($1 is not null or c.organization_id is not distinct from $2)) then
        insert into review_config_email (store_id, organization_id, subject, preview, title, negative_text, positive_text, content, signature_text)
        values ($1, $2, $3, $4, $5, $6, $7, $8, $9);
    end if;
    return query select * from review_config_email c where c.store_id is not distinct from $1
        and ($1 is not null or c.organization_id is not distinct from $2) order by c.create_time;
end;
$$;

create table review_config_sms (
    id text primary key default gen_random_uuid()::text,
    store_id integer,
    organization_id integer,
    content text not null,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);
create trigger review_config_sms_update_time before update on review_config_sms for each row execute function set_update_time();

create function insert_or_select_review_config_sms(store_id integer, organization_id integer, content text)
returns setof review_config_sms language plpgsql volatile as $$
begin
    if not exists (select 1 from review_config_sms c where c.store_id is not distinct from $1
            and ($1 is not null or c.organization_id is not distinct from $2)) then
        insert into review_config_sms (store_id, organization_id, content) values ($1, $2, $3);
    end if;
    return query select * from review_config_sms c where c.store_id is not distinct from $1
        and ($1 is not null or c.organization_id is not distinct from $2) order by c.create_time;
end;
$$;

create table review_config_website (
    id text primary key default gen_random_uuid()::text,
    store_id integer,
    organization_id integer,
    title text not null,
    one_star_text text not null,
    two_star_text text not null,
    three_star_text text not null,
    four_star_text text not null,
    five_star_text text not null,
    is_open_field_mandatory boolean not null,
    button_text text not null,
    content text not null,
    confirmation_title text not null,
    confirmation_subtitle text not null,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);
create trigger review_config_website_update_time before update on review_config_website for each row execute function set_update_time();

create function insert_or_select_review_config_webpage(store_id integer, organization_id integer, title text,
    one_star_text text, two_star_text text, three_star_text text, four_star_text text, five_star_text text,
    is_open_field_mandatory boolean, button_text text, content text, confirmation_title text, confirmation_subtitle text)
returns setof review_config_website language plpgsql volatile as $$
begin
    if not exists (select 1 from review_config_website c where c.store_id is not distinct from $1
            and ($1 is not null or c.organization_id is not distinct from $2)) then
        insert into review_config_website (store_id, organization_id, title, one_star_text, two_star_text, three_star_text,
            four_star_text, five_star_text, is_open_field_mandatory, button_text, content, confirmation_title, confirmation_subtitle)
        values ($1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13);
    end if;
    return query select * from review_config_website c where c.store_id is not distinct from $1
        and ($1 is not null or c.organization_id is not distinct from $2) order by c.create_time;
end;
$$;

create table review_recipient_store_config_notification (
    store_id integer primary key,
    allow_email boolean not null,
    allow_sms boolean not null,
    email_config_id text references review_config_email,
    sms_config_id text references review_config_sms,
    website_config_id text references review_config_website,
    recipient_clients_limit integer,
    delay_review_request_time integer,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);
create index on review_recipient_store_config_notification (email_config_id);
create index on review_recipient_store_config_notification (sms_config_id);
create index on review_recipient_store_config_notification (website_config_id);
create trigger review_recipient_store_config_notification_update_time before update on review_recipient_store_config_notification
    for each row execute function set_update_time();

-- Creates or updates the store's notification settings; answers the store id.
create function insert_or_update_review_recipient_store_config_notifications(store_id integer, allow_email boolean,
    allow_sms boolean, config_email_id text, config_sms_id text, config_website_id text, recipient_client_limit integer,
    delay_review_request integer)
returns integer language sql volatile as $$
    insert into review_recipient_store_config_notification as n (store_id, allow_email, allow_sms, email_config_id, sms_config_id,
        website_config_id, recipient_clients_limit, delay_review_request_time)
    values ($1, $2, $3, $4, $5, $6, $7, $8)
    on conflict (store_id) do update set allow_email = excluded.allow_email, allow_sms = excluded.allow_sms,
        email_config_id = excluded.email_config_id, sms_config_id = excluded.sms_config_id,
        website_config_id = excluded.website_config_id, recipient_clients_limit = excluded.recipient_clients_limit,
        delay_review_request_time = excluded.delay_review_request_time
    returning n.store_id
$$;

create table review_recipient_organization_config_notification (
    organization_id integer primary key,
    allow_email boolean not null,
    allow_sms boolean not null,
    email_config_id text references review_config_email,
    sms_config_id text references review_config_sms,
    website_config_id text references review_config_website,
    recipient_clients_limit integer,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz
);
create index on review_recipient_organization_config_notification (email_config_id);
create index on review_recipient_organization_config_notification (sms_config_id);
create index on review_recipient_organization_config_notification (website_config_id);

-- The organization's notification settings, created from the arguments when it has none.
-- (PostgreSQL cuts the name at 63 characters.)
create function insert_or_select_review_recipient_organization_config_notifications(organization_id integer,
    allow_sms_notification boolean, allow_email_notification boolean, review_email_config_id text, review_sms_config_id text,
    review_website_config_id text, recipient_clients_limit integer)
returns setof review_recipient_organization_config_notification language sql volatile as $$
    insert into review_recipient_organization_config_notification (organization_id, allow_sms, allow_email, email_config_id,
        sms_config_id, website_config_id, recipient_clients_limit)
    values ($1, $2, $3, $4, $5, $6, $7)
    on conflict (organization_id) do nothing;
    select * from review_recipient_organization_config_notification n where n.organization_id = $1
$$;

create table review_recipient_notification_monthly_record_store (
    store_id integer not null,
    month integer not null,
    year integer not null,
    emails_processed integer not null default 0,
    emails_received integer not null default 0,
    emails_opened integer not null default 0,
    emails_clicked integer not null default 0,
    emails_bounced integer not null default 0,
    sms_sent integer not null default 0,
    sms_error integer not null default 0,
    recipient_clients_processed integer not null default 0,
    extra_allowed_recipient_clients integer not null default 0,
    create_time timestamptz not null default clock_timestamp(),
    update_time timestamptz,
    primary key (store_id, month, year)
);
create trigger review_recipient_notification_monthly_record_store_update_time before update
    on review_recipient_notification_monthly_record_store for each row execute function set_update_time();

-- Stand-in data: one stored Google sign-in for the CPR sites.
insert into cpr_social_media_auth (token, refresh_token, type, account_id) values ('stand-in-token', 'stand-in-refresh', 'GOOGLE', 'stand-in-account');

-- A store with its review setup.
create view store_store_review as select c.store_id from review_config_store c;

create function store_store_review_store(v store_store_review) returns stores language sql stable as $$
    select * from stores s where s.id = v.store_id
$$;

create function store_store_review_review_config_store(v store_store_review) returns review_config_store language sql stable as $$
    select * from review_config_store c where c.store_id = v.store_id
$$;

-- The stores with a review setup whose name or external id holds the search text, of the
-- organization and in the setup state asked for (any when null), by store id.
create function search_stores_store_review(search_text text, is_setup_finished boolean, organization_id integer)
returns setof store_store_review language sql stable as $$
    select c.store_id from review_config_store c join stores s on s.id = c.store_id
    where ($1 is null or s.name ilike '%' || $1 || '%' or s.external_id ilike '%' || $1 || '%')
      and ($2 is null or coalesce(c.setup_finished, false) = $2)
      and ($3 is null or s.organization_id = $3)
    order by c.store_id
$$;

-- A store's review counts and average rating.
create view store_social_media_page_report as
    select c.store_id, avg(r.rating)::float8 as average_rating,
        (count(r.id) filter (where r.type = 'INTERNAL'))::integer as internal_reviews,
        (count(r.id) filter (where r.type = 'SOCIAL_MEDIA'))::integer as social_media_reviews
    from review_config_store c left join review_review r on r.store_id = c.store_id
    group by c.store_id;

create function store_social_media_page_report_store(v store_social_media_page_report) returns stores language sql stable as $$
    select * from stores s where s.id = v.store_id
$$;

-- The same search, kept to the stores linked to a social media page (011_media's table, read
-- when the function runs).
create function search_stores_report(search_text text, is_setup_finished boolean, organization_id integer)
returns setof store_social_media_page_report language plpgsql stable as $$
begin
    return query select r.* from store_social_media_page_report r
        join search_stores_store_review($1, $2, $3) f on f.store_id = r.store_id
        where exists (select 1 from social_media_config_store m where m.store_id = r.store_id and m.page_id is not null)
        order by r.store_id;
end;
$$;
