#!/usr/bin/env bash
# Starts a throwaway PostgreSQL 15 cluster on 127.0.0.1 (port PGPORT, default 5433) with trust
# authentication, installing Debian's postgresql package when it is missing, and loads the
# binder's schema. Running it again while the cluster runs only loads the schema again.
set -euo pipefail
port=${PGPORT:-5433}
data=${PGDATA_DIR:-/tmp/torvavia-postgres}
bin=/usr/lib/postgresql/15/bin
if [ ! -x "$bin/postgres" ]; then
	apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
if [ ! -s "$data/PG_VERSION" ]; then
	mkdir -p "$data" && chown postgres "$data"
	runuser -u postgres -- "$bin/initdb" -D "$data" -U postgres -A trust >/dev/null
fi
if ! runuser -u postgres -- "$bin/pg_ctl" status -D "$data" >/dev/null; then
	runuser -u postgres -- "$bin/pg_ctl" start -w -D "$data" -l "$data/server.log" \
		-o "-c listen_addresses=127.0.0.1 -p $port -k /tmp"
fi
PGOPTIONS="-c client_min_messages=warning" psql -q -h 127.0.0.1 -p "$port" -U postgres -v ON_ERROR_STOP=1 \
	-f "$(dirname "$0")/cloud-stream-binder-postgres/src/main/resources/torvavia_message_stream.sql"
