#!/usr/bin/env bash
# Starts the stand-in back end on this machine: installs what is missing (PostgreSQL, the npm
# packages), starts a private PostgreSQL cluster, loads sql/*.sql into a fresh database and starts
# server.js (PostGraphile, which writes the schema the build reads, and the REST stand-ins of rest.js).
# Settings: STANDIN_PORT (default 5050), STANDIN_PG_PORT (55432), STANDIN_DB (lantenix),
# STANDIN_DIR (where the cluster and logs live, default /tmp/lantenix-standin), SCHEMA_PATH,
# STANDIN_AUTH_API_KEY (the sign-in service's key, default standin-auth-key).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
top=$(cd "$here/../.." && pwd)
port=${STANDIN_PORT:-5050}
pg_port=${STANDIN_PG_PORT:-55432}
db=${STANDIN_DB:-lantenix}
dir=${STANDIN_DIR:-/tmp/lantenix-standin}
schema=${SCHEMA_PATH:-$top/target/schema.graphqls}

pg_bin=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1 || true)
if [ -z "$pg_bin" ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
  pg_bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
fi
command -v node >/dev/null || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q nodejs npm; }
command -v curl >/dev/null || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q curl; }
[ -d "$here/node_modules/postgraphile" ] || (cd "$here" && npm ci --no-audit --no-fund)

mkdir -p "$dir" "$(dirname "$schema")"
chown postgres "$dir"
as_pg() { if [ "$(id -u)" = 0 ]; then su postgres -c "$*"; else bash -c "$*"; fi; }
if [ ! -f "$dir/pg/PG_VERSION" ]; then
  as_pg "'$pg_bin/initdb' -D '$dir/pg' -A trust -U postgres" >/dev/null
fi
if ! as_pg "'$pg_bin/pg_ctl' -D '$dir/pg' status" >/dev/null 2>&1; then
  as_pg "'$pg_bin/pg_ctl' -D '$dir/pg' -l '$dir/pg.log' -o \"-p $pg_port -k '$dir' -c listen_addresses=127.0.0.1\" -w start" >/dev/null
fi
psql_() { PGOPTIONS="-c client_min_messages=warning" "$pg_bin/psql" -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p "$pg_port" -U postgres "$@"; }
psql_ -d postgres -c "drop database if exists $db with (force)" -c "create database $db"
for f in "$here"/sql/*.sql; do psql_ -d "$db" -f "$f"; done

"$here/stop.sh" --server-only
rm -f "$schema"
DATABASE_URL="postgres://postgres@127.0.0.1:$pg_port/$db" PORT=$port SCHEMA_PATH=$schema \
  nohup node "$here/server.js" > "$dir/server.log" 2>&1 &
echo $! > "$dir/server.pid"
for _ in $(seq 1 60); do
  [ -s "$schema" ] && curl -sf -o /dev/null -X POST -H 'Content-Type: application/json' \
    -d '{"query":"{__typename}"}' "http://127.0.0.1:$port/graphql" && { echo "stand-in back end: http://127.0.0.1:$port"; exit 0; }
  sleep 1
done
cat "$dir/server.log" >&2
echo "the stand-in back end did not start" >&2
exit 1
