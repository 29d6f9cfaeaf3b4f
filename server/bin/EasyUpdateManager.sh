#!/bin/sh
# Stand-in for the plug-in product's update script, AppManager/bin/EasyUpdateManager.sh of a home with the plug-in
# (copy it there). The upgrade manager runs it as "sh EasyUpdateManager.sh <service pack>" in AppManager/working
# and shows its "NN% Completed" lines; exit code 0 is success. The real script installs the plug-in's service pack;
# this one checks that the pack is a zip archive and prints the progress.
PPM="$1"
if [ ! -r "$PPM" ] || [ "$(head -c 2 "$PPM")" != "PK" ]; then
  echo "The service pack $PPM is not a readable zip archive"
  exit 1
fi
echo "Verifying the service pack $(basename "$PPM") 10% Completed"
echo "Updating the Applications Manager plugin files 60% Completed"
echo "The Applications Manager plugin has been updated 100% Completed"
