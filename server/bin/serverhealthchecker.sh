#!/bin/sh
# Stand-in for the product's server health checker script. It is started as:
#   serverhealthchecker.sh -p <service pack> -D key=value ...
# and runs the health-check program (stubs/.../ServerHealthChecker) in a JVM of its own on the product's
# classes/ and lib/ under the home. That program prints "status_update:<message>" lines and, when a check
# fails, writes the failure list Patch/ServerHealthCheck/<analyzer>/serverhealthcheckfailure.err; the exit
# code is 0 once the checks have run (non-zero: the health check could not run).
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
JAVA=java
if [ -n "$JAVA_HOME" ]; then
  JAVA="$JAVA_HOME/bin/java"
fi
exec "$JAVA" -Dserver.home="$HOME_DIR" -cp "$HOME_DIR/classes:$HOME_DIR/lib/*" \
  com.adventnet.me.opmanager.operations.server.ppm.checks.ServerHealthChecker "$@"
