#!/bin/sh
# Stops the PostgreSQL of a PostgreSQL home (its bin/ and data/), as the postgres user when run as root.
# Usage: sh bin/stopPgSQL.sh <pgsql home>
CMD="\"$1/bin/pg_ctl\" -D \"$1/data\" -m fast -w stop"
if [ "$(id -u)" = "0" ]; then
    exec su postgres -c "$CMD"
fi
eval "exec $CMD"
