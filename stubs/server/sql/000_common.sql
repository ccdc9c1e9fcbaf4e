-- Stand-in back end, shared by every area's SQL: the trigger function that stamps update_time on
-- each update (the client reads updateTime back after its updates).
create function set_update_time() returns trigger language plpgsql as $$
begin
    new.update_time := clock_timestamp();
    return new;
end;
$$;
