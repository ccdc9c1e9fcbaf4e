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
            upper(replace(r."partType", ' ', '_'))::checkin_inventory_part_types, r."otherPartId", r."trackInventory", r."onShelf",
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
