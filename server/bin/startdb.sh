#!/bin/bash
# Starts the installed PostgreSQL 15 (Debian cluster "15 main") on loopback and creates the role
# and database named in server/conf/database_params.conf. Safe to run again when it is already up.
# With "fresh" as its argument it drops that database first, so the tests start from an empty one.
set -euo pipefail
HOME_DIR="$(cd "$(dirname "$0")/.." && pwd)"
CONF="$HOME_DIR/conf/database_params.conf"
prop() { grep -E "^$1=" "$CONF" | head -1 | cut -d= -f2-; }
URL=$(prop url); DBUSER=$(prop username); DBPASS=$(prop password)
HOSTPORT=${URL#jdbc:postgresql://}; HOSTPORT=${HOSTPORT%%/*}
PORT=${HOSTPORT##*:}; DB=${URL##*/}; DB=${DB%%\?*}
# The home's database binaries (pgsql/bin), as the product's bundled PostgreSQL has them: this machine's PostgreSQL 15.
[ -e "$HOME_DIR/pgsql" ] || ln -s /usr/lib/postgresql/15 "$HOME_DIR/pgsql"
if ! pg_lsclusters -h | grep -q '^15 *main'; then
    pg_createcluster 15 main
fi
if ! pg_lsclusters -h | grep -E '^15 +main' | grep -q online; then
    pg_ctlcluster 15 main start -o "-c listen_addresses=127.0.0.1 -c port=$PORT"
fi
for i in $(seq 1 30); do
    su postgres -c "psql -p $PORT -tAc 'select 1'" >/dev/null 2>&1 && break
    sleep 1
done
psqlp() { su postgres -c "psql -p $PORT -v ON_ERROR_STOP=1 -tAc \"$1\""; }
if [ "$(psqlp "select 1 from pg_roles where rolname='$DBUSER'")" != "1" ]; then
    psqlp "create role $DBUSER login superuser password '$DBPASS'"
fi
if [ "${1:-}" = "fresh" ]; then
    psqlp "drop database if exists $DB with (force)"
fi
if [ "$(psqlp "select 1 from pg_database where datname='$DB'")" != "1" ]; then
    psqlp "create database $DB owner $DBUSER"
fi
# The server and its tests hold many connections at once (request handlers, background tasks).
if [ "$(psqlp "show max_connections")" -lt 300 ]; then
    psqlp "alter system set max_connections = 300"
    pg_ctlcluster 15 main restart
    for i in $(seq 1 30); do
        su postgres -c "psql -p $PORT -tAc 'select 1'" >/dev/null 2>&1 && break
        sleep 1
    done
fi
echo "PostgreSQL is up on 127.0.0.1:$PORT, database $DB, role $DBUSER"
