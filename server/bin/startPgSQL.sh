#!/bin/sh
# Starts the PostgreSQL of a PostgreSQL home (its bin/ and data/) on a port, as the postgres user when run as root.
# Usage: sh bin/startPgSQL.sh <pgsql home> <port>
CMD="\"$1/bin/pg_ctl\" -D \"$1/data\" -o \"-p $2\" -l \"$1/data/pg_ctl.log\" -w start"
if [ "$(id -u)" = "0" ]; then
    exec su postgres -c "$CMD"
fi
eval "exec $CMD"
