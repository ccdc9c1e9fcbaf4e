-- Stand-in back end, 011_media: the social media accounts, pages, their links to accounts and
-- stores, and the sign-in challenge codes that SocialMediaClient reads and writes.
create type social_media_types as enum ('GOOGLE', 'FACEBOOK');
create type social_media_page_status as enum ('ACTIVE', 'INACTIVE');

create table social_media_account (
    id text primary key,
    name text,
    email text,
    token text not null,
    refresh_token text,
    provider_type social_media_types not null,
    last_token_date timestamptz,
    create_time timestamptz not null default now(),
    update_time timestamptz
);

create table social_media_page (
    id text primary key,
    name text,
    address text not null,
    type social_media_types not null,
    place_id text,
    business_type review_business_types,
    create_time timestamptz not null default now(),
    update_time timestamptz
);

create table social_media_account_page (
    account_id text not null references social_media_account,
    page_id text not null references social_media_page,
    status social_media_page_status not null,
    primary key (account_id, page_id)
);

create table social_media_config_store (
    store_id integer primary key,
    account_id text not null references social_media_account,
    page_id text references social_media_page,
    status social_media_page_status not null,
    update_time timestamptz
);
create index on social_media_config_store (page_id);

create table social_media_auth_code (
    challenge_code text primary key,
    store_id integer not null,
    social_media_type social_media_types not null,
    auth_time timestamptz,
    create_challenge_code_time timestamptz
);

create function insert_or_update_social_media_account(id text, email text, last_token text, name text,
    last_refresh_token text, provider_type text, last_token_date timestamptz)
returns setof social_media_account language sql volatile as $$
    insert into social_media_account as a (id, email, token, name, refresh_token, provider_type, last_token_date)
    values ($1, $2, $3, $4, $5, $6::social_media_types, $7)
    on conflict (id) do update set email = excluded.email, token = excluded.token, name = excluded.name,
        refresh_token = excluded.refresh_token, provider_type = excluded.provider_type,
        last_token_date = excluded.last_token_date, update_time = now()
    returning a.*
$$;

create function insert_or_update_social_media_page(p_id text, p_name text, p_address text, p_place_id text,
    p_social_media_type text, p_business_type text)
returns social_media_page language sql volatile as $$
    insert into social_media_page as p (id, name, address, place_id, type, business_type)
    values (p_id, p_name, p_address, p_place_id, p_social_media_type::social_media_types, p_business_type::review_business_types)
    on conflict (id) do update set name = excluded.name, address = excluded.address, place_id = excluded.place_id,
        type = excluded.type, business_type = excluded.business_type, update_time = now()
    returning p.*
$$;

create function insert_or_update_social_media_account_page(page_id text, account_id text, status text)
returns social_media_account_page language sql volatile as $$
    insert into social_media_account_page as l (account_id, page_id, status)
    values ($2, $1, $3::social_media_page_status)
    on conflict (account_id, page_id) do update set status = excluded.status
    returning l.*
$$;

create function insert_or_update_social_media_config_store(account_id text, store_id integer, page_id text, status text)
returns social_media_config_store language sql volatile as $$
    insert into social_media_config_store as c (account_id, store_id, page_id, status)
    values ($1, $2, $3, $4::social_media_page_status)
    on conflict (store_id) do update set account_id = excluded.account_id, page_id = excluded.page_id,
        status = excluded.status, update_time = now()
    returning c.*
$$;

-- The code is kept under the key the caller passes as account_id.
create function insert_or_update_social_media_auth_codes(account_id integer, social_media_type text,
    challenge_code text, auth_time timestamptz, create_challenge_code_time timestamptz)
returns social_media_auth_code language sql volatile as $$
    insert into social_media_auth_code as s (store_id, social_media_type, challenge_code, auth_time, create_challenge_code_time)
    values ($1, $2::social_media_types, $3, $4, $5)
    on conflict (challenge_code) do update set store_id = excluded.store_id, social_media_type = excluded.social_media_type,
        auth_time = excluded.auth_time, create_challenge_code_time = excluded.create_challenge_code_time
    returning s.*
$$;

-- The pages linked to an account, whose name or address holds the search text (all when it is null).
create function search_pages(account_id text, search text)
returns setof social_media_page language sql stable as $$
    select p.* from social_media_page p
    join social_media_account_page l on l.page_id = p.id and l.account_id = $1
    where $2 is null or p.name ilike '%' || $2 || '%' or p.address ilike '%' || $2 || '%'
    order by p.id
$$;
