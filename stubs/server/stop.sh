#!/usr/bin/env bash
# Stops what start.sh started: the stand-in server and (unless --server-only) its PostgreSQL cluster.
set -uo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=${STANDIN_DIR:-/tmp/lantenix-standin}
if [ -f "$dir/server.pid" ]; then
  kill "$(cat "$dir/server.pid")" 2>/dev/null
  rm -f "$dir/server.pid"
fi
[ "${1:-}" = "--server-only" ] && exit 0
pg_bin=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)
if [ -n "$pg_bin" ] && [ -f "$dir/pg/PG_VERSION" ]; then
  if [ "$(id -u)" = 0 ]; then su postgres -c "'$pg_bin/pg_ctl' -D '$dir/pg' -m fast stop" >/dev/null 2>&1
  else "$pg_bin/pg_ctl" -D "$dir/pg" -m fast stop >/dev/null 2>&1; fi
fi
exit 0
