-- Stand-in back end, 004_checkin: the check-in tables and functions that the check-in clients call.
-- Enum labels are the GraphQL names, so the names the client sends as text cast straight to them.

-- Saved table filters (FilterClient). The check-in app's features are here, ahead of 005_core's and
-- 006_device's tables that use them, as this file loads first (so are device_types, below).
create type checkin_feature_types as enum ('CHECK_INS', 'BUYBACK', 'DIAGNOSTICS', 'REVIEWS');
create type checkin_table_filter_types as enum ('STATUS', 'DATE', 'PAYMENT_STATUS', 'STORE', 'STOCK');

-- Store features (CheckinFeaturesClient): the grants are 005_core's checkin_feature_permissions.
create table checkin_desktop_feature_permissions (
    id serial primary key,
    store_id int not null,
    feature checkin_feature_types not null,
    unique (store_id, feature)
);

-- Grants every feature given or, where one is granted already or unknown, none of them.
create function insert_all_or_nothing_store_permissions(store_id int, permissions text[]) returns boolean
language plpgsql volatile as $$
begin
    insert into checkin_feature_permissions (store_id, feature)
        select $1, p::checkin_feature_types from unnest(permissions) p;
    return true;
exception when unique_violation or foreign_key_violation or invalid_text_representation then
    return false;
end $$;

-- Leaves the store with exactly the features given.
create function insert_or_update_store_permissions(store_id int, permissions text[]) returns boolean
language plpgsql volatile as $$
begin
    delete from checkin_feature_permissions f where f.store_id = $1 and f.feature::text <> all (permissions);
    insert into checkin_feature_permissions (store_id, feature)
        select $1, p::checkin_feature_types from unnest(permissions) p
        on conflict do nothing;
    return true;
end $$;

create function insert_or_update_desktop_feature_permission(store_id int, feature text) returns boolean
language plpgsql volatile as $$
begin
    insert into checkin_desktop_feature_permissions (store_id, feature) values ($1, $2::checkin_feature_types)
        on conflict do nothing;
    return true;
end $$;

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

-- Functions below read tables of later files (brands, models, stores, customers), which exist by the
-- time they run: their bodies are not checked at load.
set check_function_bodies = off;

-- Inventory (InventoryClient): a store's items, the other part kinds and other devices it names, and
-- each item's device types, brands, models and SKUs. Brands and models are 006_device's.
create type checkin_inventory_categories as enum ('PARTS', 'ACCESSORIES', 'DEVICES', 'SERVICES');
create type checkin_inventory_part_types as enum
    ('SCREEN', 'SCREEN_PROTECTOR', 'BATTERY', 'CAMERA', 'CHARGING_PORT', 'BACK_COVER', 'SPEAKER');

create table checkin_inventory_item_other_part (
    id serial primary key,
    store_id int not null,
    category checkin_inventory_categories not null,
    name text not null,
    unique (store_id, category, name)
);

create table checkin_inventory_item (
    id serial primary key,
    store_id int not null,
    category checkin_inventory_categories not null,
    name text not null,
    part_type checkin_inventory_part_types,
    other_part_id int references checkin_inventory_item_other_part,
    track_inventory boolean not null default true,
    on_shelf int not null default 0,
    in_orders int not null default 0,
    unit_cost float8 not null default 0,
    selling_price float8 not null default 0,
    enabled boolean not null default true,
    taxable boolean not null default true,
    created_on timestamptz not null default now()
);
create index on checkin_inventory_item (store_id);

create table checkin_inventory_item_other_device (
    id serial primary key,
    store_id int not null,
    device_name text not null
);

create table checkin_inventory_item_device_type (
    id serial primary key,
    inventory_item_id int not null references checkin_inventory_item on delete cascade,
    type text not null,
    unique (inventory_item_id, type)
);

create table checkin_inventory_item_brand (
    id serial primary key,
    inventory_item_id int not null references checkin_inventory_item on delete cascade,
    brand_id int not null,
    unique (inventory_item_id, brand_id)
);
comment on table checkin_inventory_item_brand is E'@foreignKey (brand_id) references device_brand (id)';

create table checkin_inventory_item_device_model (
    id serial primary key,
    inventory_item_id int not null references checkin_inventory_item on delete cascade,
    model_id int not null,
    unique (inventory_item_id, model_id)
);
create index on checkin_inventory_item_device_model (model_id);
comment on table checkin_inventory_item_device_model is E'@foreignKey (model_id) references device_model (id)';

create table checkin_inventory_item_skus (
    id serial primary key,
    inventory_item_id int not null references checkin_inventory_item on delete cascade,
    sku text not null,
    unique (inventory_item_id, sku)
);
create index on checkin_inventory_item_skus (sku);

-- The ticket lines that name inventory items: TicketClient's table, with the columns used here.
create table checkin_ticket_inventory_item (
    id serial primary key,
    ticket_id int not null,
    store_id int not null,
    checkin_id int,
    inventory_item_id int references checkin_inventory_item,
    description text not null,
    quantity int not null,
    unit_price float8 not null,
    unit_cost float8,
    include_tax boolean not null default true,
    created_on timestamptz not null default now()
);
create index on checkin_ticket_inventory_item (inventory_item_id);

-- An item is keyed by its store, category and name: saving one of them again updates it.
create function insert_or_update_checkin_inventory_items(store_id int, category text, name text, part_type text,
    other_part_id int, track_inventory boolean, on_shelf int, in_orders int, unit_cost float8, sale_price float8,
    active boolean, taxable boolean) returns int language plpgsql volatile as $$
declare item_id int;
begin
    update checkin_inventory_item i set part_type = $4::checkin_inventory_part_types, other_part_id = $5,
        track_inventory = $6, on_shelf = $7, in_orders = $8, unit_cost = $9, selling_price = $10, enabled = $11,
        taxable = $12
    where i.store_id = $1 and i.category = $2::checkin_inventory_categories and i.name = $3
    returning i.id into item_id;
    if item_id is null then
        insert into checkin_inventory_item (store_id, category, name, part_type, other_part_id, track_inventory,
            on_shelf, in_orders, unit_cost, selling_price, enabled, taxable)
        values ($1, $2::checkin_inventory_categories, $3, $4::checkin_inventory_part_types, $5, $6, $7, $8, $9,
            $10, $11, $12)
        returning id into item_id;
    end if;
    return item_id;
end $$;

-- The link inserts give the link's id; a link that stands already keeps its row.
create function insert_checkin_inventory_item_brands(inventory_item_id int, brand_id int) returns int
language sql volatile as $$
    insert into checkin_inventory_item_brand (inventory_item_id, brand_id) values ($1, $2)
    on conflict (inventory_item_id, brand_id) do update set brand_id = excluded.brand_id returning id
$$;

create function insert_checkin_inventory_item_device_types(inventory_item_id int, type text) returns int
language sql volatile as $$
    insert into checkin_inventory_item_device_type (inventory_item_id, type) values ($1, $2)
    on conflict (inventory_item_id, type) do update set type = excluded.type returning id
$$;

create function insert_checkin_inventory_item_device_models(inventory_item_id int, model_id int) returns int
language sql volatile as $$
    insert into checkin_inventory_item_device_model (inventory_item_id, model_id) values ($1, $2)
    on conflict (inventory_item_id, model_id) do update set model_id = excluded.model_id returning id
$$;

create function insert_checkin_inventory_item_skus(inventory_item_id int, sku text) returns int
language sql volatile as $$
    insert into checkin_inventory_item_skus (inventory_item_id, sku) values ($1, $2)
    on conflict (inventory_item_id, sku) do update set sku = excluded.sku returning id
$$;

create function insert_checkin_inventory_item_other_devices(store_id int, device_name text) returns int
language sql volatile as $$
    insert into checkin_inventory_item_other_device (store_id, device_name) values ($1, $2) returning id
$$;

create function insert_checkin_inventory_item_other_parts(store_id int, category text, name text) returns int
language sql volatile as $$
    insert into checkin_inventory_item_other_part (store_id, category, name)
    values ($1, $2::checkin_inventory_categories, $3)
    on conflict (store_id, category, name) do update set name = excluded.name returning id
$$;

-- query is a LIKE pattern ("%screen%"), matched against the lowercased name.
create function search_inventory_items_by_store(query text, store_id int, "offset" int, "limit" int)
returns setof checkin_inventory_item language sql volatile as $$
    select * from checkin_inventory_item i where i.store_id = $2 and lower(i.name) like $1
    order by i.name, i.id offset $3 limit $4
$$;

-- The items of a store that match the filters; an empty list filters nothing. A part type matches an
-- item's part type or the name of its other part, in any case. A device type matches an item that
-- fits it or one that names no device type.
create function checkin_inventory_items_matching(store_id int, category text, part_types text[],
    device_types text[], brand_names text[], model_names text[]) returns setof checkin_inventory_item
language sql stable as $$
    select i.* from checkin_inventory_item i
    left join checkin_inventory_item_other_part o on o.id = i.other_part_id
    where i.store_id = $1 and i.category::text = $2
      and (cardinality($3) = 0 or lower(coalesce(i.part_type::text, o.name)) = any (select lower(p) from unnest($3) p))
      and (cardinality($4) = 0
           or not exists (select 1 from checkin_inventory_item_device_type t where t.inventory_item_id = i.id)
           or exists (select 1 from checkin_inventory_item_device_type t where t.inventory_item_id = i.id and t.type = any ($4)))
      and (cardinality($5) = 0 or exists (
           select 1 from checkin_inventory_item_brand l join device_brand b on b.id = l.brand_id
           where l.inventory_item_id = i.id and lower(b.name) = any (select lower(n) from unnest($5) n)))
      and (cardinality($6) = 0 or exists (
           select 1 from checkin_inventory_item_device_model l join device_model m on m.id = l.model_id
           where l.inventory_item_id = i.id and lower(m.name) = any (select lower(n) from unnest($6) n)))
$$;
comment on function checkin_inventory_items_matching(int, text, text[], text[], text[], text[]) is E'@omit';

-- query matches the name or a SKU, in any case.
create function search_query_all_inventory_items_by_store(query text, store_id int, category text,
    part_types text[], device_types text[], brand_names text[], model_names text[], "offset" int, "limit" int)
returns setof checkin_inventory_item language sql volatile as $$
    select i.* from checkin_inventory_items_matching($2, $3, $4, $5, $6, $7) i
    where i.name ilike '%' || $1 || '%'
       or exists (select 1 from checkin_inventory_item_skus s where s.inventory_item_id = i.id and s.sku ilike '%' || $1 || '%')
    order by i.name, i.id offset $8 limit $9
$$;

create type checkin_inventory_item_counts as
    (total_rows int, total_in_orders int, total_on_shelf int, average_unit_cost float8, average_selling_price float8);

create function count_all_inventory_items_by_store(store_id int, category text, part_types text[],
    device_types text[], brand_names text[], model_names text[]) returns setof checkin_inventory_item_counts
language sql stable as $$
    select count(*)::int, coalesce(sum(in_orders), 0)::int, coalesce(sum(on_shelf), 0)::int,
        coalesce(avg(unit_cost), 0), coalesce(avg(selling_price), 0)
    from checkin_inventory_items_matching($1, $2, $3, $4, $5, $6)
$$;

create function find_skus_by_store(store_id int) returns setof checkin_inventory_item_skus
language sql volatile as $$
    select s.* from checkin_inventory_item_skus s join checkin_inventory_item i on i.id = s.inventory_item_id
    where i.store_id = $1 order by s.id
$$;

create function get_checkin_inventory_items_batch() returns setof checkin_inventory_item
language sql stable as $$ select * from checkin_inventory_item order by id $$;

-- A deleted item stays on the tickets that list it, without the link.
create function remove_ticket_inventory_item_relationship(inventory_item_id int) returns void
language sql volatile as $$
    update checkin_ticket_inventory_item l set inventory_item_id = null where l.inventory_item_id = $1
$$;

-- Merging brands or models moves their items' links to the one kept.
create function update_inventory_items_brand(actual_brand_id int, new_brand_id int) returns int
language sql volatile as $$
    with moved as (
        insert into checkin_inventory_item_brand (inventory_item_id, brand_id)
        select inventory_item_id, $2 from checkin_inventory_item_brand where brand_id = $1 and $1 <> $2
        on conflict do nothing returning 1),
    gone as (delete from checkin_inventory_item_brand where brand_id = $1 and $1 <> $2 returning 1)
    select count(*)::int from gone
$$;

create function update_inventory_items_model(actual_model_id int, new_model_id int) returns int
language sql volatile as $$
    with moved as (
        insert into checkin_inventory_item_device_model (inventory_item_id, model_id)
        select inventory_item_id, $2 from checkin_inventory_item_device_model where model_id = $1 and $1 <> $2
        on conflict do nothing returning 1),
    gone as (delete from checkin_inventory_item_device_model where model_id = $1 and $1 <> $2 returning 1)
    select count(*)::int from gone
$$;

create function delete_inventory_item_model_relationship(model_id int) returns int
language sql volatile as $$
    with gone as (delete from checkin_inventory_item_device_model l where l.model_id = $1 returning 1)
    select count(*)::int from gone
$$;

-- Bulk inserts take a JSON array of rows, keyed as the client's models name their fields; they give
-- the number of rows stored. Items with ids move the id sequence past them. A migration's part type
-- is the name as the store wrote it ("screen protector").
create function bulk_insert_inventory_items(data text) returns int language plpgsql volatile as $$
declare n int;
begin
    insert into checkin_inventory_item (id, store_id, category, name, part_type, other_part_id, track_inventory,
        on_shelf, in_orders, unit_cost, selling_price, enabled, taxable)
    select r.id, coalesce(r."storeId", r."deviceGroupId"), r.category::checkin_inventory_categories, r.name,
        r."partType"::checkin_inventory_part_types, r."otherPartId", r."trackInventory", r."onShelf", r."inOrders",
        r."unitCost", r."sellingPrice", coalesce(r.enabled, r."isActive", true), r.taxable
    from jsonb_to_recordset(data::jsonb) as r(id int, "storeId" int, "deviceGroupId" int, category text, name text,
        "partType" text, "otherPartId" int, "trackInventory" boolean, "onShelf" int, "inOrders" int,
        "unitCost" float8, "sellingPrice" float8, enabled boolean, "isActive" boolean, taxable boolean);
    get diagnostics n = row_count;
    perform setval(pg_get_serial_sequence('checkin_inventory_item', 'id'), greatest((select max(id) from checkin_inventory_item), 1));
    return n;
end $$;

create function bulk_insert_inventory_items_no_ids(data text) returns int language sql volatile as $$
    with r as (
        insert into checkin_inventory_item (store_id, category, name, part_type, other_part_id, track_inventory,
            on_shelf, in_orders, unit_cost, selling_price, enabled, taxable)
        select r."deviceGroupId", r.category::checkin_inventory_categories, r.name,
            r."partType"::checkin_inventory_part_types, r."otherPartId", r."trackInventory", r."onShelf",
            r."inOrders", r."unitCost", r."sellingPrice", r."isActive", r.taxable
        from jsonb_to_recordset(data::jsonb) as r("deviceGroupId" int, category text, name text, "partType" text,
            "otherPartId" int, "trackInventory" boolean, "onShelf" int, "inOrders" int, "unitCost" float8,
            "sellingPrice" float8, "isActive" boolean, taxable boolean)
        returning 1)
    select count(*)::int from r
$$;

create function bulk_insert_inventory_item_brands(data text) returns int language sql volatile as $$
    with r as (
        insert into checkin_inventory_item_brand (inventory_item_id, brand_id)
        select r."inventoryItemId", r."deviceBrandId"
        from jsonb_to_recordset(data::jsonb) as r("inventoryItemId" int, "deviceBrandId" int)
        on conflict do nothing returning 1)
    select count(*)::int from r
$$;

create function bulk_insert_inventory_item_device_types(data text) returns int language sql volatile as $$
    with r as (
        insert into checkin_inventory_item_device_type (inventory_item_id, type)
        select r."inventoryItemId", r."deviceType"
        from jsonb_to_recordset(data::jsonb) as r("inventoryItemId" int, "deviceType" text)
        on conflict do nothing returning 1)
    select count(*)::int from r
$$;

create function bulk_insert_inventory_item_device_models(data text) returns int language sql volatile as $$
    with r as (
        insert into checkin_inventory_item_device_model (inventory_item_id, model_id)
        select r."inventoryItemId", r."deviceModelId"
        from jsonb_to_recordset(data::jsonb) as r("inventoryItemId" int, "deviceModelId" int)
        on conflict do nothing returning 1)
    select count(*)::int from r
$$;

create function bulk_insert_inventory_item_skus(data text) returns int language sql volatile as $$
    with r as (
        insert into checkin_inventory_item_skus (inventory_item_id, sku)
        select r."inventoryItemId", r.sku from jsonb_to_recordset(data::jsonb) as r("inventoryItemId" int, sku text)
        on conflict do nothing returning 1)
    select count(*)::int from r
$$;

create function bulk_insert_inventory_item_other_devices(data text) returns int language sql volatile as $$
    with r as (
        insert into checkin_inventory_item_other_device (store_id, device_name)
        select r."storeId", r."deviceName" from jsonb_to_recordset(data::jsonb) as r("storeId" int, "deviceName" text)
        returning 1)
    select count(*)::int from r
$$;

create function bulk_insert_inventory_item_other_parts(data text) returns int language sql volatile as $$
    with r as (
        insert into checkin_inventory_item_other_part (store_id, category, name)
        select r."storeId", r.category::checkin_inventory_categories, r.name
        from jsonb_to_recordset(data::jsonb) as r("storeId" int, category text, name text)
        on conflict do nothing returning 1)
    select count(*)::int from r
$$;

-- Repair lines of tickets (TicketClient's checkin_ticket_inventory_item), keyed as TicketInventoryItem.
create function bulk_insert_ticket_repairs(data text) returns int language sql volatile as $$
    with r as (
        insert into checkin_ticket_inventory_item (ticket_id, description, quantity, unit_cost, unit_price,
            include_tax, inventory_item_id, store_id, checkin_id)
        select r."ticketId", r.description, r.quantity, r."unitCost", r."unitPrice", coalesce(r."includeTax", true),
            r."inventoryItemId", r."storeId", r."checkinId"
        from jsonb_to_recordset(data::jsonb) as r("ticketId" int, description text, quantity int, "unitCost" float8,
            "unitPrice" float8, "includeTax" boolean, "inventoryItemId" int, "storeId" int, "checkinId" int)
        returning 1)
    select count(*)::int from r
$$;

-- Tables of later files (users, customers, device tests and brands, stored cards) are reached through
-- PostGraphile's @foreignKey smart comments, as this file loads before theirs.

-- Leads (LeadsClient): repairs a store books for a customer at a repair shop (a store with the
-- check-ins feature), later checked in there. Stores and customers are 005_core's, brands and models
-- 006_device's.
create type device_types as enum ('SMARTPHONE', 'OTHER');
create type lead_statuses as enum ('CREATED', 'CHECKED_IN', 'EXPIRED');

create table leads (
    id serial primary key,
    uuid text not null default gen_random_uuid()::text,
    store_id int not null,
    organization_id int not null,
    status lead_statuses default 'CREATED',
    customer_id int,
    repair_shop_id int,
    device_brand_id int,
    device_model_id int,
    device_type device_types not null,
    device_imei text,
    device_issues text,
    appointment_date timestamptz,
    creation_time timestamptz not null default now(),
    checkin_id text,
    notes text
);
comment on table leads is E'@foreignKey (customer_id) references store_customers (id)\n'
    '@foreignKey (store_id) references stores (id)\n@foreignKey (repair_shop_id) references stores (id)\n'
    '@foreignKey (device_brand_id) references device_brand (id)\n@foreignKey (device_model_id) references device_model (id)';

-- What the lead searches give: the lead with its status and device type as text.
create view lead_search_results as
    select id, uuid, store_id, organization_id, status::text as status, customer_id, repair_shop_id, device_brand_id,
        device_model_id, device_type::text as device_type, device_imei, device_issues, appointment_date,
        creation_time, checkin_id, notes
    from leads;
comment on view lead_search_results is E'@foreignKey (customer_id) references store_customers (id)\n'
    '@foreignKey (store_id) references stores (id)\n@foreignKey (repair_shop_id) references stores (id)\n'
    '@foreignKey (device_brand_id) references device_brand (id)\n@foreignKey (device_model_id) references device_model (id)';

comment on column lead_search_results.id is '@notNull';
comment on column lead_search_results.uuid is '@notNull';
comment on column lead_search_results.store_id is '@notNull';
comment on column lead_search_results.organization_id is '@notNull';
comment on column lead_search_results.creation_time is '@notNull';

-- Leads created from "from" until "to" with one of the statuses (all when none), whose uuid, IMEI,
-- issues or customer's name or phone holds the search text; newest first.
create function lead_search_matching(search text, statuses text[], "to" timestamptz, "from" timestamptz)
returns setof lead_search_results language sql stable as $$
    select l.* from lead_search_results l left join store_customers c on c.id = l.customer_id
    where l.creation_time >= $4 and l.creation_time < $3
      and (cardinality($2) = 0 or l.status = any ($2))
      and ($1 = '' or concat_ws(' ', l.uuid, l.device_imei, l.device_issues, c.name, c.phone_code || c.phone_number)
                      ilike '%' || $1 || '%')
    order by l.creation_time desc, l.id desc
$$;
comment on function lead_search_matching(text, text[], timestamptz, timestamptz) is E'@omit';

create function search_leads(store_id int, search text, statuses text[], "to" timestamptz, "from" timestamptz)
returns setof lead_search_results language sql stable as $$
    select * from lead_search_matching($2, $3, $4, $5) l where l.store_id = $1
$$;

create function search_leads_repair_store(repair_store_id int, search text, statuses text[], "to" timestamptz,
    "from" timestamptz) returns setof lead_search_results language sql stable as $$
    select * from lead_search_matching($2, $3, $4, $5) l where l.repair_shop_id = $1
$$;

-- An organization's leads, of the stores given (all its stores when none).
create function search_leads_manager(organization_id int, search text, store_ids int[], statuses text[],
    "to" timestamptz, "from" timestamptz) returns setof lead_search_results language sql stable as $$
    select * from lead_search_matching($2, $4, $5, $6) l
    where l.organization_id = $1 and (cardinality($3) = 0 or l.store_id = any ($3))
$$;

create function update_lead_checkin(lead_id int, status text, checkin_id text) returns leads
language sql volatile as $$
    update leads l set status = $2::lead_statuses, checkin_id = $3 where l.id = $1 returning *
$$;

-- Tickets (TicketClient): tickets, their contact, check-ins, forms, tests and status alerts.
create type checkin_ticket_status as enum ('OPEN', 'CLOSED', 'ARCHIVED');
create type checkin_payment_status as enum ('ORDER', 'INVOICE', 'CANCELED');
create type checkin_discount_types as enum ('NONE', 'PERCENT', 'AMOUNT');
create type checkin_password_types as enum ('CODE', 'PATTERN', 'NONE');
create type checkin_activity_feed_types as enum ('DEVICE_TEST', 'STATUS_LOG', 'PHOTOS', 'ASSET_LOCATION', 'COMMENT',
    'PAYMENT', 'CUSTOMER', 'CONTACT', 'TAG', 'SERIAL_NUMBER', 'NEW_CHECKIN', 'LINK_SHARED', 'PAYMENT_FAILED');
create type device_test_types as enum ('ANDROID', 'IOS', 'MANUAL');

create table checkin_tickets (
    id serial primary key,
    uuid text not null unique,
    store_id int not null,
    customer_id int,
    status checkin_ticket_status not null default 'OPEN',
    payment_status checkin_payment_status not null default 'ORDER',
    taxes float8,
    discount float8,
    discount_type checkin_discount_types not null default 'NONE',
    created_on timestamptz default now(),
    invoice_created_on timestamptz,
    invoice_canceled_on timestamptz
);
comment on table checkin_tickets is E'@foreignKey (customer_id) references store_customers (id)';

create table checkin_ticket_contact (
    id serial primary key,
    ticket_id int not null unique references checkin_tickets,
    store_id int not null,
    name text not null,
    phone_code text,
    phone_number text
);

create table checkin_checkin (
    id serial primary key,
    uuid text not null unique,
    store_id int not null,
    ticket_id int not null references checkin_tickets,
    device_type device_types not null,
    test_type device_test_types not null,
    status int not null,
    tag text,
    created_on timestamptz not null default now()
);
create index on checkin_tickets (store_id);
create index on checkin_tickets (customer_id);
create index on checkin_checkin (ticket_id);

create table checkin_form (
    id serial primary key,
    checkin_id int not null unique references checkin_checkin,
    store_id int not null,
    device_type device_types not null,
    location text not null default '',
    main_problem text,
    more_details_issue text,
    additional_accessories text,
    accessories_left text,
    password text,
    password_type checkin_password_types,
    reason_you_cannot_test_the_device text,
    device_color text,
    is_back_glass_cracked boolean,
    can_you_test_the_device boolean,
    was_device_in_contact_with_liquids boolean,
    was_device_previously_repaired boolean,
    created_on timestamptz not null default now()
);

create table checkin_test_relationship (
    id serial primary key,
    checkin_id int not null,
    store_id int,
    test_id int not null,
    unique (checkin_id, test_id)
);
create index on checkin_test_relationship (test_id);
comment on table checkin_test_relationship is
    E'@foreignKey (checkin_id) references checkin_checkin (id)\n@foreignKey (test_id) references device_test (id)';

create table checkin_notification_date (
    id serial primary key,
    checkin_id int not null unique references checkin_checkin,
    last_status_update timestamptz not null default now(),
    next_sms_notification_date timestamptz,
    next_email_notification_date timestamptz
);

create table checkin_ticket_hashtag (
    id serial primary key,
    ticket_id int not null references checkin_tickets,
    store_id int not null,
    hashtag text not null,
    created_on timestamptz not null default now()
);
create index on checkin_ticket_hashtag (ticket_id);

-- Payments that tickets take: 008_payment's payment rows, linked to the ticket.
create table checkin_ticket_payment_relationship (
    id serial primary key,
    ticket_id int not null references checkin_tickets,
    payment_id int not null,
    store_id int not null,
    unique (ticket_id, payment_id)
);
create index on checkin_ticket_payment_relationship (payment_id);
comment on table checkin_ticket_payment_relationship is E'@foreignKey (payment_id) references payment_payment (id)';

-- Parts and repairs on a ticket: the lines table stands above with the inventory; its ticket and
-- check-in keys are added here, where those tables exist.
alter table checkin_ticket_inventory_item add foreign key (ticket_id) references checkin_tickets,
    add foreign key (checkin_id) references checkin_checkin;
create index on checkin_ticket_inventory_item (ticket_id);
create index on checkin_ticket_inventory_item (checkin_id);

-- The ticket timeline: one base row, and one row of its kind under the same id.
create table checkin_activity_feed (
    id serial primary key,
    type checkin_activity_feed_types not null,
    user_id text,
    store_id int not null,
    ticket_id int not null references checkin_tickets,
    created_on timestamptz not null default now()
);
create index on checkin_activity_feed (ticket_id);
comment on table checkin_activity_feed is E'@foreignKey (user_id) references users (id)';

create table checkin_activity_feed_comment (
    id int primary key references checkin_activity_feed,
    store_id int not null,
    checkin_id int references checkin_checkin,
    comment text not null
);
create table checkin_activity_feed_status (
    id int primary key references checkin_activity_feed,
    store_id int not null,
    checkin_id int references checkin_checkin,
    previous_color text not null,
    previous_color_name text not null,
    new_color text not null,
    new_color_name text not null
);
create table checkin_activity_feed_asset_location (
    id int primary key references checkin_activity_feed,
    store_id int not null,
    checkin_id int not null references checkin_checkin,
    previous_location text not null,
    new_location text not null
);
create table checkin_activity_feed_photo (
    id int primary key references checkin_activity_feed,
    store_id int not null,
    checkin_id int references checkin_checkin,
    comment text not null,
    photos_uploaded int not null
);
create table checkin_activity_feed_contact (
    id int primary key references checkin_activity_feed,
    store_id int not null,
    name text not null,
    previous_phone_code text,
    previous_phone_number text,
    new_phone_code text,
    new_phone_number text,
    removed boolean not null default false
);
create table checkin_activity_feed_customer (
    id int primary key references checkin_activity_feed,
    store_id int not null,
    name text not null,
    previous_phone_code text,
    previous_phone_number text,
    new_phone_code text,
    new_phone_number text,
    previous_email text,
    new_email text,
    removed boolean not null default false
);
create table checkin_activity_feed_test (
    id int primary key references checkin_activity_feed,
    store_id int not null,
    checkin_id int not null references checkin_checkin,
    test_id int not null,
    test_date timestamptz not null default now(),
    comment text not null
);
comment on table checkin_activity_feed_test is E'@foreignKey (test_id) references device_test (id)';
create table checkin_activity_feed_payment (
    id int primary key references checkin_activity_feed,
    store_id int not null,
    ticket_id int not null references checkin_tickets,
    payment_id int not null,
    balance_due float8 not null
);
comment on table checkin_activity_feed_payment is E'@foreignKey (payment_id) references payment_payment (id)';
create table checkin_activity_feed_tag (
    id int primary key references checkin_activity_feed,
    store_id int not null,
    checkin_id int not null references checkin_checkin,
    previous_tag text not null,
    new_tag text not null
);
create table checkin_activity_feed_serial_number (
    id int primary key references checkin_activity_feed,
    store_id int not null,
    checkin_id int not null references checkin_checkin,
    is_imei boolean not null,
    previous_serial_number text,
    next_serial_number text not null
);
create table checkin_activity_feed_new_checkin (
    id int primary key references checkin_activity_feed,
    store_id int not null,
    checkin_id int not null references checkin_checkin,
    initial_test_id int not null,
    comment text not null
);
comment on table checkin_activity_feed_new_checkin is
    E'@foreignKey (initial_test_id) references device_test (id)\n@foreignKey (checkin_id) references checkin_form (checkin_id)|@fieldName checkinForm';
create table checkin_activity_feed_link_shared (
    id int primary key references checkin_activity_feed,
    store_id int not null,
    email text,
    phone_code text,
    phone_number text
);
create table checkin_activity_feed_payment_failed (
    id int primary key references checkin_activity_feed,
    store_id int not null,
    amount float8 not null,
    balance_due float8 not null,
    payment_intent_id text not null
);
create index on checkin_activity_feed_comment (checkin_id);
create index on checkin_activity_feed_status (checkin_id);
create index on checkin_activity_feed_asset_location (checkin_id);
create index on checkin_activity_feed_photo (checkin_id);
create index on checkin_activity_feed_test (checkin_id);
create index on checkin_activity_feed_payment (ticket_id);
create index on checkin_activity_feed_payment (payment_id);
create index on checkin_activity_feed_tag (checkin_id);
create index on checkin_activity_feed_serial_number (checkin_id);
create index on checkin_activity_feed_new_checkin (checkin_id);

create table checkin_file (
    id serial primary key,
    store_id int not null,
    file_name text not null,
    file_url text not null,
    upload_date timestamptz not null default now(),
    activity_feed_id int references checkin_activity_feed
);
create index on checkin_file (activity_feed_id);

-- Ticket search: a store's tickets (archived or not) in a date range whose code or contact matches the text, with
-- a check-in in one of the statuses and one of the payment statuses (an empty list filters nothing).
create function checkin_search_tickets(store_id int, archived boolean, search text, status int[], payment_status text[],
    created_on_after timestamptz, created_on_before timestamptz) returns setof checkin_tickets
language sql stable as $$
    select t.* from checkin_tickets t
    where t.store_id = $1 and (t.status = 'ARCHIVED') = $2
      and (coalesce($3, '') = '' or t.uuid ilike '%' || $3 || '%'
           or exists (select 1 from checkin_ticket_contact c where c.ticket_id = t.id and c.name ilike '%' || $3 || '%'))
      and (coalesce(cardinality($4), 0) = 0
           or exists (select 1 from checkin_checkin c where c.ticket_id = t.id and c.status = any ($4)))
      and (coalesce(cardinality($5), 0) = 0 or t.payment_status::text = any ($5))
      and ($6 is null or t.created_on >= $6) and ($7 is null or t.created_on <= $7)
    order by t.created_on desc, t.id desc
$$;
comment on function checkin_search_tickets(int, boolean, text, int[], text[], timestamptz, timestamptz) is E'@omit';

create function search_tickets(store_id int, search text, status int[], payment_status text[],
    created_on_after timestamptz, created_on_before timestamptz) returns setof checkin_tickets
language sql stable as $$ select * from checkin_search_tickets($1, false, $2, $3, $4, $5, $6) $$;

create function search_tickets_archived(store_id int, search text, status int[],
    created_on_after timestamptz, created_on_before timestamptz) returns setof checkin_tickets
language sql stable as $$ select * from checkin_search_tickets($1, true, $2, $3, null, $4, $5) $$;

-- The mobile search: a store's tickets whose code, contact or customer matches the text.
create function search_tickets_mobile(store_id int, search text) returns setof checkin_tickets
language sql stable as $$
    select t.* from checkin_tickets t left join store_customers c on c.id = t.customer_id
    where t.id in (select id from search_tickets($1, $2, null, null, null, null))
       or (t.store_id = $1 and t.status <> 'ARCHIVED' and c.name ilike '%' || $2 || '%')
    order by t.created_on desc, t.id desc
$$;

-- A ticket is kept by its uuid: saving the same uuid again updates it.
create function insert_or_update_ticket(store_id int, uuid text, customer_id int, status text, taxes float8,
    created_on timestamptz) returns setof checkin_tickets
language sql volatile as $$
    insert into checkin_tickets (store_id, uuid, customer_id, status, taxes, created_on)
    values ($1, $2, $3, $4::checkin_ticket_status, $5, coalesce($6, now()))
    on conflict (uuid) do update set store_id = excluded.store_id, customer_id = excluded.customer_id,
        status = excluded.status, taxes = excluded.taxes
    returning *
$$;

create function update_tickets_status(ids int[], status text) returns integer
language sql volatile as $$
    with u as (update checkin_tickets set status = $2::checkin_ticket_status where id = any ($1) returning 1)
    select count(*)::int from u
$$;

-- A ticket has one contact: saving another replaces it.
create function insert_or_update_ticket_contact(store_id int, ticket_id int, name text, phone_code text,
    phone_number text) returns setof checkin_ticket_contact
language sql volatile as $$
    insert into checkin_ticket_contact (store_id, ticket_id, name, phone_code, phone_number)
    values ($1, $2, $3, $4, $5)
    on conflict (ticket_id) do update set store_id = excluded.store_id, name = excluded.name,
        phone_code = excluded.phone_code, phone_number = excluded.phone_number
    returning *
$$;

-- A check-in is kept by its uuid; its id is given back.
create function insert_or_update_checkin(uuid text, ticket_id int, checkin_type text, store_id int, status int,
    device_type text, check_in_time timestamptz, tag text) returns integer
language sql volatile as $$
    insert into checkin_checkin (uuid, ticket_id, test_type, store_id, status, device_type, created_on, tag)
    values ($1, $2, $3::device_test_types, $4, $5, $6::device_types, coalesce($7, now()), $8)
    on conflict (uuid) do update set ticket_id = excluded.ticket_id, test_type = excluded.test_type,
        store_id = excluded.store_id, status = excluded.status, device_type = excluded.device_type, tag = excluded.tag
    returning id
$$;

-- A check-in has one form; its id is given back.
create function insert_or_update_checkin_form(checkin_id int, store_id int, accessories_left text,
    additional_accessories text, can_you_test_the_device boolean, device_type text, is_back_glass_cracked boolean,
    location text, main_problem text, more_details_issue text, password text, password_type text,
    reason_you_cannot_test_the_device text, was_device_in_contact_with_liquids boolean,
    was_device_previously_repaired boolean, color text, created_at timestamptz) returns integer
language sql volatile as $$
    insert into checkin_form (checkin_id, store_id, accessories_left, additional_accessories, can_you_test_the_device,
        device_type, is_back_glass_cracked, location, main_problem, more_details_issue, password, password_type,
        reason_you_cannot_test_the_device, was_device_in_contact_with_liquids, was_device_previously_repaired,
        device_color, created_on)
    values ($1, $2, $3, $4, $5, $6::device_types, $7, coalesce($8, ''), $9, $10, $11, $12::checkin_password_types,
        $13, $14, $15, $16, coalesce($17, now()))
    on conflict (checkin_id) do update set store_id = excluded.store_id, accessories_left = excluded.accessories_left,
        additional_accessories = excluded.additional_accessories,
        can_you_test_the_device = excluded.can_you_test_the_device, device_type = excluded.device_type,
        is_back_glass_cracked = excluded.is_back_glass_cracked, location = excluded.location,
        main_problem = excluded.main_problem, more_details_issue = excluded.more_details_issue,
        password = excluded.password, password_type = excluded.password_type,
        reason_you_cannot_test_the_device = excluded.reason_you_cannot_test_the_device,
        was_device_in_contact_with_liquids = excluded.was_device_in_contact_with_liquids,
        was_device_previously_repaired = excluded.was_device_previously_repaired, device_color = excluded.device_color
    returning id
$$;

create function insert_or_update_checkin_test_relationship(checkin_id int, store_id int, test_id int)
returns setof checkin_test_relationship
language sql volatile as $$
    insert into checkin_test_relationship (checkin_id, store_id, test_id) values ($1, $2, $3)
    on conflict (checkin_id, test_id) do update set store_id = excluded.store_id
    returning *
$$;

-- A check-in's status alert row: created once, its dates set again on each later call.
create function create_checkin_status_notification(checkin_id int, next_sms_notification_date timestamptz,
    next_email_notification_date timestamptz) returns checkin_notification_date
language sql volatile as $$
    insert into checkin_notification_date (checkin_id, next_sms_notification_date, next_email_notification_date)
    values ($1, $2, $3)
    on conflict (checkin_id) do update set last_status_update = now(),
        next_sms_notification_date = excluded.next_sms_notification_date,
        next_email_notification_date = excluded.next_email_notification_date
    returning *
$$;

create function update_checkin_status_date(checkin_id int, last_status_update timestamptz)
returns checkin_notification_date
language sql volatile as $$
    insert into checkin_notification_date (checkin_id, last_status_update) values ($1, coalesce($2, now()))
    on conflict (checkin_id) do update set last_status_update = excluded.last_status_update
    returning *
$$;

-- A ticket's check-ins whose uuid, tag, form problem or location hold the (lowercased) text.
create function search_checkins_by_ticket(query text, ticket_id int, store_id int, "offset" int, "limit" int)
returns setof checkin_checkin
language sql volatile as $$
    select c.* from checkin_checkin c left join checkin_form f on f.checkin_id = c.id
    where c.ticket_id = $2 and c.store_id = $3
      and (coalesce($1, '') = '' or lower(c.uuid) like '%' || $1 || '%' or lower(coalesce(c.tag, '')) like '%' || $1 || '%'
           or lower(coalesce(f.main_problem, '')) like '%' || $1 || '%' or lower(f.location) like '%' || $1 || '%')
    order by c.id offset $4 limit $5
$$;

create function search_tickets_by_checkin_status(status_ids int[]) returns setof checkin_tickets
language sql volatile as $$
    select t.* from checkin_tickets t
    where exists (select 1 from checkin_checkin c where c.ticket_id = t.id and c.status = any ($1))
    order by t.id
$$;

-- Check-ins in one of the statuses that have no status alert scheduled yet.
create function search_checkins_missing_notification(status_ids int[]) returns setof checkin_checkin
language sql volatile as $$
    select c.* from checkin_checkin c
    where c.status = any ($1) and not exists (select 1 from checkin_notification_date n where n.checkin_id = c.id)
    order by c.id
$$;

create function search_checkins_by_status_bulk(ids int[]) returns setof checkin_checkin
language sql stable as $$
    select * from checkin_checkin where status = any ($1) order by id
$$;

create function search_checkins_device_tests(store_id int, since timestamptz, until timestamptz)
returns setof checkin_test_relationship
language sql stable as $$
    select r.* from checkin_test_relationship r join checkin_checkin c on c.id = r.checkin_id
    where r.store_id = $1 and c.created_on >= $2 and c.created_on <= $3
    order by r.id desc
$$;

create function get_checkins_batch() returns setof checkin_checkin
language sql stable as $$ select * from checkin_checkin order by id $$;

create function search_tickets_batch() returns setof checkin_tickets
language sql stable as $$ select * from checkin_tickets order by id $$;

create function get_checkin_ticket_inventory_items_batch() returns setof checkin_ticket_inventory_item
language sql stable as $$ select * from checkin_ticket_inventory_item order by id $$;

-- A line is kept by its id (0 or null adds one); the line's id is given back.
create function insert_or_update_checkin_ticket_inventory_items(id int, ticket_id int, description text,
    quantity int, unit_cost float8, unit_price float8, include_tax boolean, inventory_item_id int, store_id int,
    checkin_id int) returns integer
language plpgsql volatile as $$
declare
    line_id int;
begin
    update checkin_ticket_inventory_item l set ticket_id = $2, description = $3, quantity = $4, unit_cost = $5,
        unit_price = $6, include_tax = coalesce($7, true), inventory_item_id = $8, store_id = $9, checkin_id = $10
    where l.id = $1 returning l.id into line_id;
    if line_id is null then
        insert into checkin_ticket_inventory_item (ticket_id, description, quantity, unit_cost, unit_price, include_tax,
            inventory_item_id, store_id, checkin_id)
        values ($2, $3, $4, $5, $6, coalesce($7, true), $8, $9, $10) returning checkin_ticket_inventory_item.id into line_id;
    end if;
    return line_id;
end $$;

-- Lines of invoiced tickets, and the stock items they use.
create function get_invoiced_checkin_ticket_inventory_items() returns setof checkin_ticket_inventory_item
language sql stable as $$
    select l.* from checkin_ticket_inventory_item l join checkin_tickets t on t.id = l.ticket_id
    where t.payment_status = 'INVOICE' order by l.id
$$;

create function get_invoiced_checkin_inventory_items() returns setof checkin_inventory_item
language sql stable as $$
    select i.* from checkin_inventory_item i
    where exists (select 1 from checkin_ticket_inventory_item l join checkin_tickets t on t.id = l.ticket_id
                  where l.inventory_item_id = i.id and t.payment_status = 'INVOICE')
    order by i.id
$$;

-- A ticket's totals: the lines' gross sum, the ticket discount spread over them, the tax of the taxed
-- lines after their share of the discount, and what is left to pay.
create type checkin_ticket_totals as (subtotal float8, discount_total float8, tax_total float8, total float8);

create function checkin_get_ticket_totals(ticket_id int) returns setof checkin_ticket_totals
language sql stable as $$
    with t as (select * from checkin_tickets where id = $1),
    l as (select l.unit_price * l.quantity as gross, l.include_tax from checkin_ticket_inventory_item l where l.ticket_id = $1),
    g as (select coalesce(sum(gross), 0) as gross from l),
    d as (select case t.discount_type when 'PERCENT' then g.gross * coalesce(t.discount, 0) / 100
                                      when 'AMOUNT' then coalesce(t.discount, 0) else 0 end as discount
          from t, g),
    x as (select coalesce(sum(case when l.include_tax and g.gross > 0
                                   then (l.gross - l.gross / g.gross * d.discount) * coalesce(t.taxes, 0) / 100 end), 0) as tax
          from l, g, d, t)
    select round(g.gross::numeric, 2)::float8, round(d.discount::numeric, 2)::float8, round(x.tax::numeric, 2)::float8,
           round((g.gross - d.discount + x.tax)::numeric, 2)::float8
    from t, g, d, x
$$;

create function insert_checkin_ticket_hashtags(checkin_ticket_id int, hashtag text, store_id int)
returns setof checkin_ticket_hashtag
language sql volatile as $$
    insert into checkin_ticket_hashtag (ticket_id, hashtag, store_id) values ($1, $2, $3) returning *
$$;

-- A ticket's timeline entries whose kind, comment or photo comment hold the text.
create function search_activity_feeds_by_ticket(query text, ticket_id int, "offset" int, "limit" int)
returns setof checkin_activity_feed
language sql volatile as $$
    select a.* from checkin_activity_feed a
        left join checkin_activity_feed_comment c on c.id = a.id
        left join checkin_activity_feed_photo p on p.id = a.id
    where a.ticket_id = $2
      and (a.type::text ilike '%' || $1 || '%' or c.comment ilike '%' || $1 || '%' or p.comment ilike '%' || $1 || '%')
    order by a.created_on desc, a.id desc offset $3 limit $4
$$;

-- Orders and invoices.
create function checkin_convert_order_to_invoice(store_id int, ticket_id int) returns boolean
language sql volatile as $$
    with u as (update checkin_tickets set payment_status = 'INVOICE', invoice_created_on = now(), invoice_canceled_on = null
               where id = $2 and store_id = $1 and payment_status = 'ORDER' returning 1)
    select exists (select 1 from u)
$$;

create function checkin_convert_invoice_to_order(ticket_id int) returns boolean
language sql volatile as $$
    with u as (update checkin_tickets set payment_status = 'ORDER', invoice_created_on = null
               where id = $1 and payment_status = 'INVOICE' returning 1)
    select exists (select 1 from u)
$$;

create function checkin_cancel_invoice(ticket_id int) returns boolean
language sql volatile as $$
    with u as (update checkin_tickets set payment_status = 'CANCELED', invoice_canceled_on = now()
               where id = $1 and payment_status = 'INVOICE' returning 1)
    select exists (select 1 from u)
$$;

-- Payments (the rows the payment client wrote) are linked to the ticket and leave a PAYMENT entry on
-- its timeline with the balance still due; refunds count against it. A payment id with no row is
-- refused. plpgsql, as 008_payment's tables load after this file.
create function checkin_ticket_balance_due(ticket_id int) returns float8
language plpgsql stable as $$
begin
    return round(((select coalesce(sum(total), 0) from checkin_get_ticket_totals($1))
        - coalesce((select sum(case when p.type_payment::text like '%\_refund' then -p.amount else p.amount end)
                    from checkin_ticket_payment_relationship r join payment_payment p on p.id = r.payment_id
                    where r.ticket_id = $1), 0))::numeric, 2)::float8;
end $$;
comment on function checkin_ticket_balance_due(int) is E'@omit';

create function checkin_link_payment(payment_id int, store_id int, ticket_id int, user_id text) returns boolean
language plpgsql volatile as $$
declare
    feed_id int;
begin
    if not exists (select 1 from payment_payment where id = $1) then
        raise exception 'no payment with id %', $1;
    end if;
    insert into checkin_ticket_payment_relationship (payment_id, store_id, ticket_id) values ($1, $2, $3)
        on conflict do nothing;
    insert into checkin_activity_feed (type, user_id, store_id, ticket_id) values ('PAYMENT', $4, $2, $3)
        returning id into feed_id;
    insert into checkin_activity_feed_payment (id, store_id, ticket_id, payment_id, balance_due)
        values (feed_id, $2, $3, $1, checkin_ticket_balance_due($3));
    return true;
end $$;
comment on function checkin_link_payment(int, int, int, text) is E'@omit';

create function create_payment(payment_id int, store_id int, ticket_id int, user_id text) returns boolean
language sql volatile as $$ select checkin_link_payment($1, $2, $3, $4) $$;

create function create_refund_payment(payment_id int, store_id int, ticket_id int, user_id text) returns boolean
language sql volatile as $$ select checkin_link_payment($1, $2, $3, $4) $$;

create function create_cash_payment(amount float8, payment_id int, store_id int, ticket_id int, user_id text)
returns boolean
language sql volatile as $$ select checkin_link_payment($2, $3, $4, $5) $$;

create function create_cash_refund_payment(amount float8, payment_id int, store_id int, ticket_id int, user_id text)
returns boolean
language sql volatile as $$ select checkin_link_payment($2, $3, $4, $5) $$;

-- A till count of a store's cash drawer (core's table; plpgsql, as that table loads after this file).
create function create_till_count(store_id int, till_id int, expected_in_till float8, counted_in_till float8,
    discrepancy float8, deposited float8, remaining_in_till float8, money_in_out float8, expense_type text,
    notes text, user_id text) returns boolean
language plpgsql volatile as $$
begin
    insert into store_till_counts (store_id, cash_drawer_id, expected_in_till, counted_in_till, discrepancy, deposited,
        remaining_in_till, money_in_out, expenses_type, notes, user_id)
    values ($1, $2, $3, $4, $5, $6, $7, $8, $9::store_expenses_types, $10, $11);
    return true;
end $$;

-- Reports over a store's rows in a date range.
create type checkin_ticket_analytic as (payment_status text, total int, percentage float8);
create type checkin_checkin_analytic as (status int, total int, percentage float8);
create type checkin_device_analytic as (device_type text, model_name text);

create function search_tickets_analytics(store_id int, since timestamptz, until timestamptz)
returns setof checkin_ticket_analytic
language sql stable as $$
    select payment_status::text, count(*)::int, (count(*) * 100.0 / sum(count(*)) over ())::float8
    from checkin_tickets where store_id = $1 and status <> 'ARCHIVED' and created_on between $2 and $3
    group by payment_status order by payment_status
$$;

create function search_archived_tickets_analytics(store_id int, since timestamptz, until timestamptz)
returns setof checkin_ticket_analytic
language sql stable as $$
    select payment_status::text, count(*)::int, (count(*) * 100.0 / sum(count(*)) over ())::float8
    from checkin_tickets where store_id = $1 and status = 'ARCHIVED' and created_on between $2 and $3
    group by payment_status order by payment_status
$$;

create function search_checkins_analytics(store_id int, since timestamptz, until timestamptz)
returns setof checkin_checkin_analytic
language sql stable as $$
    select status, count(*)::int, (count(*) * 100.0 / sum(count(*)) over ())::float8
    from checkin_checkin where store_id = $1 and created_on between $2 and $3
    group by status order by status
$$;

-- One row a checked-in device, with the form's colour and problem standing for its model description.
create function search_devices_analytics(store_id int, since timestamptz, until timestamptz)
returns setof checkin_device_analytic
language sql stable as $$
    select c.device_type::text, f.main_problem
    from checkin_checkin c left join checkin_form f on f.checkin_id = c.id
    where c.store_id = $1 and c.created_on between $2 and $3 order by c.id
$$;

create type checkin_payment_summary as (total_card float8, total_cash float8, total_other float8, total float8);
create type checkin_sales_summary as (gross_sales float8, discounts float8, net_sales float8, taxes float8,
    total_sales float8, total_costs float8, profit float8);
create type checkin_sales_detail as (sale_id text, uuid text, description text, invoice_created_on timestamptz,
    gross_sale float8, line_discount float8, order_discount float8, net_sale float8, tax float8, total_sale float8,
    cost float8);
create type checkin_tax_summary as (taxes float8, total_tax float8);
create type checkin_payment_detail as (transaction_id text, create_time timestamptz, uuid text, type_payment text,
    notes text, amount float8);

-- Payments the store's tickets took in the range (refunds count against their kind).
create function get_payment_summary(store_id int, start_date timestamptz, end_date timestamptz)
returns setof checkin_payment_summary
language plpgsql stable as $$
begin
    return query
    with p as (select split_part(p.type_payment::text, '_', 1) as kind,
                      case when p.type_payment::text like '%\_refund' then -p.amount else p.amount end as amount
               from payment_payment p join checkin_ticket_payment_relationship r on r.payment_id = p.id
               join checkin_tickets t on t.id = r.ticket_id
               where t.store_id = $1 and p.create_time between $2 and $3)
    select coalesce(sum(p.amount) filter (where kind = 'card'), 0), coalesce(sum(p.amount) filter (where kind = 'cash'), 0),
           coalesce(sum(p.amount) filter (where kind not in ('card', 'cash')), 0), coalesce(sum(p.amount), 0)
    from p;
end $$;

-- Invoiced lines in the range, each with its share of the ticket discount and its tax.
create function checkin_sales_lines(store_id int, start_date timestamptz, end_date timestamptz)
returns setof checkin_sales_detail
language sql stable as $$
    with l as (select t.id as ticket_id, t.uuid, t.invoice_created_on, t.taxes, t.discount_type, t.discount,
                      l.id, l.description, l.unit_price * l.quantity as gross, coalesce(l.unit_cost, 0) * l.quantity as cost,
                      l.include_tax, sum(l.unit_price * l.quantity) over (partition by t.id) as ticket_gross
               from checkin_tickets t join checkin_ticket_inventory_item l on l.ticket_id = t.id
               where t.store_id = $1 and t.payment_status = 'INVOICE' and t.invoice_created_on between $2 and $3),
    d as (select l.*, case when ticket_gross = 0 then 0
                           when discount_type = 'PERCENT' then gross * coalesce(discount, 0) / 100
                           when discount_type = 'AMOUNT' then gross / ticket_gross * coalesce(discount, 0)
                           else 0 end as order_discount from l)
    select d.ticket_id::text, d.uuid, d.description, d.invoice_created_on, d.gross, 0::float8, d.order_discount,
           d.gross - d.order_discount,
           case when d.include_tax then (d.gross - d.order_discount) * coalesce(d.taxes, 0) / 100 else 0 end,
           d.gross - d.order_discount
               + case when d.include_tax then (d.gross - d.order_discount) * coalesce(d.taxes, 0) / 100 else 0 end,
           d.cost
    from d order by d.invoice_created_on, d.id
$$;
comment on function checkin_sales_lines(int, timestamptz, timestamptz) is E'@omit';

create function get_sales_summary(store_id int, start_date timestamptz, end_date timestamptz)
returns setof checkin_sales_summary
language sql stable as $$
    select coalesce(sum(gross_sale), 0), coalesce(sum(order_discount + line_discount), 0), coalesce(sum(net_sale), 0),
           coalesce(sum(tax), 0), coalesce(sum(total_sale), 0), coalesce(sum(cost), 0), coalesce(sum(net_sale - cost), 0)
    from checkin_sales_lines($1, $2, $3)
$$;

create function get_sales_details_reports(store_id int, start_date timestamptz, end_date timestamptz,
    only_discounts boolean) returns setof checkin_sales_detail
language sql stable as $$
    select * from checkin_sales_lines($1, $2, $3) where not coalesce($4, false) or order_discount + line_discount > 0
$$;

create function get_tax_summaries(store_id int, start_date timestamptz, end_date timestamptz)
returns setof checkin_tax_summary
language sql stable as $$
    select t.taxes, sum(s.tax) from checkin_sales_lines($1, $2, $3) s join checkin_tickets t on t.id = s.sale_id::int
    where s.tax > 0 group by t.taxes order by t.taxes
$$;

create function get_payment_details(store_id int, start_date timestamptz, end_date timestamptz)
returns setof checkin_payment_detail
language plpgsql stable as $$
begin
    return query
    select p.transaction_id, p.create_time, t.uuid, upper(p.type_payment::text), p.note, p.amount
    from payment_payment p join checkin_ticket_payment_relationship r on r.payment_id = p.id
    join checkin_tickets t on t.id = r.ticket_id
    where t.store_id = $1 and p.create_time between $2 and $3 order by p.create_time, p.id;
end $$;

-- Bulk sync: each takes a JSON array of rows named by their columns and stores them, keyed by id.
create function insert_or_update_tickets_bulk(data text) returns integer
language sql volatile as $$
    with r as (insert into checkin_tickets (id, uuid, store_id, customer_id, status, payment_status, taxes, discount,
                   discount_type, created_on, invoice_created_on, invoice_canceled_on)
               select id, uuid, store_id, customer_id, coalesce(status, 'OPEN'), coalesce(payment_status, 'ORDER'), taxes,
                   discount, coalesce(discount_type, 'NONE'), coalesce(created_on, now()), invoice_created_on,
                   invoice_canceled_on
               from jsonb_populate_recordset(null::checkin_tickets, $1::jsonb)
               on conflict (id) do update set (uuid, store_id, customer_id, status, payment_status, taxes, discount,
                   discount_type, invoice_created_on, invoice_canceled_on) = (excluded.uuid, excluded.store_id,
                   excluded.customer_id, excluded.status, excluded.payment_status, excluded.taxes, excluded.discount,
                   excluded.discount_type, excluded.invoice_created_on, excluded.invoice_canceled_on)
               returning 1)
    select count(*)::int from r
$$;

create function insert_or_update_checkins_bulk(data text) returns integer
language sql volatile as $$
    with r as (insert into checkin_checkin (id, uuid, store_id, ticket_id, device_type, test_type, status, tag, created_on)
               select id, uuid, store_id, ticket_id, device_type, test_type, status, tag, coalesce(created_on, now())
               from jsonb_populate_recordset(null::checkin_checkin, $1::jsonb)
               on conflict (id) do update set (uuid, store_id, ticket_id, device_type, test_type, status, tag) =
                   (excluded.uuid, excluded.store_id, excluded.ticket_id, excluded.device_type, excluded.test_type,
                    excluded.status, excluded.tag)
               returning 1)
    select count(*)::int from r
$$;

create function insert_or_update_checkin_forms_bulk(data text) returns integer
language sql volatile as $$
    with r as (insert into checkin_form (id, checkin_id, store_id, device_type, location, main_problem, more_details_issue,
                   additional_accessories, accessories_left, password, password_type, reason_you_cannot_test_the_device,
                   device_color, is_back_glass_cracked, can_you_test_the_device, was_device_in_contact_with_liquids,
                   was_device_previously_repaired, created_on)
               select id, checkin_id, store_id, device_type, coalesce(location, ''), main_problem, more_details_issue,
                   additional_accessories, accessories_left, password, password_type, reason_you_cannot_test_the_device,
                   device_color, is_back_glass_cracked, can_you_test_the_device, was_device_in_contact_with_liquids,
                   was_device_previously_repaired, coalesce(created_on, now())
               from jsonb_populate_recordset(null::checkin_form, $1::jsonb)
               on conflict (id) do update set (checkin_id, store_id, device_type, location, main_problem, more_details_issue,
                   additional_accessories, accessories_left, password, password_type, reason_you_cannot_test_the_device,
                   device_color, is_back_glass_cracked, can_you_test_the_device, was_device_in_contact_with_liquids,
                   was_device_previously_repaired) = (excluded.checkin_id, excluded.store_id, excluded.device_type,
                   excluded.location, excluded.main_problem, excluded.more_details_issue, excluded.additional_accessories,
                   excluded.accessories_left, excluded.password, excluded.password_type,
                   excluded.reason_you_cannot_test_the_device, excluded.device_color, excluded.is_back_glass_cracked,
                   excluded.can_you_test_the_device, excluded.was_device_in_contact_with_liquids,
                   excluded.was_device_previously_repaired)
               returning 1)
    select count(*)::int from r
$$;

create function insert_or_update_ticket_contacts_bulk(data text) returns integer
language sql volatile as $$
    with r as (insert into checkin_ticket_contact (id, ticket_id, store_id, name, phone_code, phone_number)
               select id, ticket_id, store_id, name, phone_code, phone_number
               from jsonb_populate_recordset(null::checkin_ticket_contact, $1::jsonb)
               on conflict (id) do update set (ticket_id, store_id, name, phone_code, phone_number) =
                   (excluded.ticket_id, excluded.store_id, excluded.name, excluded.phone_code, excluded.phone_number)
               returning 1)
    select count(*)::int from r
$$;

-- Each row of the JSON array gives the check-in's id and its new status.
create function update_checkin_status_bulk(data text) returns integer
language sql volatile as $$
    with r as (update checkin_checkin c set status = j.status
               from jsonb_to_recordset($1::jsonb) as j (id int, status int) where c.id = j.id returning 1)
    select count(*)::int from r
$$;

-- Each row of the JSON array gives a stock item's id and its new counts and prices (absent ones stay).
create function update_inventory_items_bulk(data text) returns integer
language sql volatile as $$
    with r as (update checkin_inventory_item i set on_shelf = coalesce(j.on_shelf, i.on_shelf),
                   in_orders = coalesce(j.in_orders, i.in_orders), unit_cost = coalesce(j.unit_cost, i.unit_cost),
                   selling_price = coalesce(j.selling_price, i.selling_price)
               from jsonb_to_recordset($1::jsonb) as j (id int, on_shelf int, in_orders int, unit_cost float8,
                   selling_price float8)
               where i.id = j.id returning 1)
    select count(*)::int from r
$$;

-- The timeline's bulk inserts keep the ids they are given; a row already stored is left as it is.
create function bulk_insert_activity_feeds(data text) returns integer
language sql volatile as $$
    with r as (insert into checkin_activity_feed (id, type, user_id, store_id, ticket_id, created_on)
               select id, type, user_id, store_id, ticket_id, coalesce(created_on, now())
               from jsonb_populate_recordset(null::checkin_activity_feed, $1::jsonb) on conflict do nothing returning 1)
    select count(*)::int from r
$$;

create function bulk_insert_complete_activity_feed_comment(data text) returns integer
language sql volatile as $$
    with r as (insert into checkin_activity_feed_comment select * from
               jsonb_populate_recordset(null::checkin_activity_feed_comment, $1::jsonb) on conflict do nothing returning 1)
    select count(*)::int from r
$$;

create function bulk_insert_complete_activity_feed_status(data text) returns integer
language sql volatile as $$
    with r as (insert into checkin_activity_feed_status select * from
               jsonb_populate_recordset(null::checkin_activity_feed_status, $1::jsonb) on conflict do nothing returning 1)
    select count(*)::int from r
$$;

create function bulk_insert_complete_activity_feed_device_test(data text) returns integer
language sql volatile as $$
    with r as (insert into checkin_activity_feed_test (id, store_id, checkin_id, test_id, test_date, comment)
               select id, store_id, checkin_id, test_id, coalesce(test_date, now()), comment from
               jsonb_populate_recordset(null::checkin_activity_feed_test, $1::jsonb) on conflict do nothing returning 1)
    select count(*)::int from r
$$;

create function bulk_insert_complete_activity_feed_asset_location(data text) returns integer
language sql volatile as $$
    with r as (insert into checkin_activity_feed_asset_location select * from
               jsonb_populate_recordset(null::checkin_activity_feed_asset_location, $1::jsonb) on conflict do nothing
               returning 1)
    select count(*)::int from r
$$;

create function bulk_insert_complete_activity_feed_new_checkin(data text) returns integer
language sql volatile as $$
    with r as (insert into checkin_activity_feed_new_checkin select * from
               jsonb_populate_recordset(null::checkin_activity_feed_new_checkin, $1::jsonb) on conflict do nothing
               returning 1)
    select count(*)::int from r
$$;

create function bulk_insert_complete_activity_feed_photos(data text) returns integer
language sql volatile as $$
    with r as (insert into checkin_activity_feed_photo select * from
               jsonb_populate_recordset(null::checkin_activity_feed_photo, $1::jsonb) on conflict do nothing returning 1)
    select count(*)::int from r
$$;

create function bulk_insert_photo_files(data text) returns integer
language sql volatile as $$
    with r as (insert into checkin_file (id, store_id, file_name, file_url, upload_date, activity_feed_id)
               select id, store_id, file_name, file_url, coalesce(upload_date, now()), activity_feed_id from
               jsonb_populate_recordset(null::checkin_file, $1::jsonb) on conflict do nothing returning 1)
    select count(*)::int from r
$$;

create function bulk_insert_ticket_hashtags(data text) returns integer
language sql volatile as $$
    with r as (insert into checkin_ticket_hashtag (id, ticket_id, store_id, hashtag, created_on)
               select id, ticket_id, store_id, hashtag, coalesce(created_on, now()) from
               jsonb_populate_recordset(null::checkin_ticket_hashtag, $1::jsonb) on conflict do nothing returning 1)
    select count(*)::int from r
$$;
