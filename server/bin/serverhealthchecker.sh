#!/bin/sh
# Stand-in for the product's server health checker (the real one runs the patch's health-check plug-ins in its
# own JVM). It is started as: serverhealthchecker.sh -p <service pack> -D key=value ... and reports the way the
# upgrade manager reads it: each "status_update:<message>" line is a progress status, exit code 0 means every
# check passed. It checks that the service pack is a zip archive and that the product home has room for it twice.
PPM=""
while [ $# -gt 0 ]; do
  case "$1" in
    -p) PPM="$2"; shift 2 ;;
    *) shift ;;
  esac
done
HOME_DIR=$(cd "$(dirname "$0")/.." && pwd)
echo "status_update:webclient.upgrade.manager.health.check.started::::10"
if [ ! -f "$PPM" ] || [ "$(head -c 2 "$PPM")" != "PK" ]; then
  echo "The service pack $PPM is not a zip archive"
  exit 1
fi
echo "status_update:webclient.upgrade.manager.health.check.disk::::50"
NEED=$(( $(wc -c < "$PPM") * 2 / 1024 ))
FREE=$(df -Pk "$HOME_DIR" | awk 'NR==2 {print $4}')
if [ "$FREE" -lt "$NEED" ]; then
  echo "Not enough free space in $HOME_DIR: $FREE KB, $NEED KB needed"
  exit 1
fi
echo "status_update:webclient.upgrade.manager.health.check.completed::::100"
exit 0
