#!/bin/bash
# Runs the patch installer's PostgreSQL migration steps on this machine against two databases of the
# PostgreSQL that startdb.sh starts: pgmig_old (the server's tables with a few meta rows) is moved into an
# empty pgmig_new, then the tables whose data moves after the server starts are recorded there.
# The server home it makes is left under /tmp; run from anywhere: bash server/bin/pgmigrate.sh
set -euo pipefail
cd "$(dirname "$0")/../.."
bash server/bin/startdb.sh >/dev/null
CONF=server/conf/database_params.conf
prop() { grep -E "^$1=" "$CONF" | head -1 | cut -d= -f2-; }
URL=$(prop url); DBUSER=$(prop username); export PGPASSWORD=$(prop password)
HOSTPORT=${URL#jdbc:postgresql://}; HOSTPORT=${HOSTPORT%%/*}; DB=${URL##*/}
psqlc() { psql -h "${HOSTPORT%%:*}" -p "${HOSTPORT##*:}" -U "$DBUSER" -v ON_ERROR_STOP=1 -q "$@"; }
for d in pgmig_old pgmig_new; do
    psqlc -d "$DB" -c "DROP DATABASE IF EXISTS $d WITH (FORCE)" -c "CREATE DATABASE $d"
done
psqlc -d pgmig_old -f server/conf/schema.sql
psqlc -d pgmig_old -c "INSERT INTO MetaTable VALUES ('a1', 'IfHourly', 1, 100), ('a2', 'DownTime', 1, -1)" \
    -c "INSERT INTO FAMetaTable VALUES ('fa1', 'fa1'), ('FWA', 'fa2')" \
    -c "CREATE TABLE fa2 AS SELECT i AS ID FROM generate_series(1, 10) i"
HOME_DIR=$(mktemp -d /tmp/pgmigrate.XXXXXX)
cp -r server/conf "$HOME_DIR/conf"
ln -s "$(readlink -f server/pgsql)" "$HOME_DIR/pgsql"
mkdir -p "$HOME_DIR/Patch/bkp/conf"
sed "s|/$DB\$|/pgmig_old|" "$CONF" > "$HOME_DIR/Patch/bkp/conf/database_params.conf"
sed "s|/$DB\$|/pgmig_new|" "$CONF" > "$HOME_DIR/conf/database_params.conf"
cat > "$HOME_DIR/install.properties" <<PROPS
postprocessors=com.zoho.postgres.migrate.ITOMPostgresPostProcessor,com.calvodex.itom.postgres.migrate.PGMigrateStatusProcessor
patchversion=pv
context=BE
db.handler=com.calvodex.itom.postgres.migrate.NewDBHandler
sanity.tester=com.calvodex.itom.postgres.migrate.ITOMSanityTester
PROPS
mvn -B -q compile dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" -Dserver.home="$HOME_DIR" -D12.9.mig.bkp.dir=bkp -Dpg.migrate.major=true \
    com.adventnet.tools.update.installer.PatchInstaller "$HOME_DIR/install.properties" 2>"$HOME_DIR/install.log"
psqlc -d pgmig_new -c "SELECT TABLENAME, MODULENAME, METATABLE, STATUS FROM PostgresMigrationStatus ORDER BY ID" \
    -c "SELECT ARCHIVETABLENAME, LOOKUPTABLENAME FROM MetaTable" -c "SELECT COUNT(*) AS fa2_rows FROM fa2" -c "SELECT timediff_sec('2026-01-01 10:05:30', '2026-01-01 10:00:00')"
echo "server home: $HOME_DIR (log in install.log)"
