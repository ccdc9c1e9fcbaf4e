-- Stand-in back end, 004_checkin: the check-in tables and functions that the check-in clients call.
-- Enum labels are the GraphQL names, so the names the client sends as text cast straight to them.

-- Saved table filters (FilterClient). The check-in app's features are here, ahead of 005_core's and
-- 006_device's tables that use them, as this file loads first.
create type checkin_feature_types as enum ('CHECK_INS', 'BUYBACK', 'DIAGNOSTICS', 'REVIEWS');
create type checkin_table_filter_types as enum ('STATUS', 'DATE', 'PAYMENT_STATUS', 'STORE', 'STOCK');

create table checkin_table_filters (
    id serial primary key,
    store_id int not null,
    feature checkin_feature_types not null,
    type checkin_table_filter_types not null,
    archived boolean not null default false,
    unique (store_id, feature, type)
);

create table checkin_table_filter_statuses (
    id serial primary key,
    filter_id int not null unique references checkin_table_filters (id),
    store_id int not null,
    statuses text not null
);

create table checkin_table_filter_dates (
    id serial primary key,
    filter_id int not null unique references checkin_table_filters (id),
    store_id int not null,
    type text not null,
    since timestamptz not null,
    until timestamptz not null
);

-- A store keeps one filter of a type per feature: saving it again sets its archived flag.
create function insert_or_update_table_filter(feature text, store_id int, type text, archived boolean)
returns setof checkin_table_filters language sql volatile as $$
    insert into checkin_table_filters (store_id, feature, type, archived)
    values ($2, $1::checkin_feature_types, $3::checkin_table_filter_types, $4)
    on conflict (store_id, feature, type) do update set archived = excluded.archived
    returning *
$$;

create function insert_or_update_table_filter_status(store_id int, filter_id int, statuses text)
returns setof checkin_table_filter_statuses language sql volatile as $$
    insert into checkin_table_filter_statuses (store_id, filter_id, statuses) values ($1, $2, $3)
    on conflict (filter_id) do update set store_id = excluded.store_id, statuses = excluded.statuses
    returning *
$$;

create function insert_or_update_table_filter_date(store_id int, filter_id int, type text, since timestamptz, until timestamptz)
returns setof checkin_table_filter_dates language sql volatile as $$
    insert into checkin_table_filter_dates (store_id, filter_id, type, since, until) values ($1, $2, $3, $4, $5)
    on conflict (filter_id) do update
        set store_id = excluded.store_id, type = excluded.type, since = excluded.since, until = excluded.until
    returning *
$$;
