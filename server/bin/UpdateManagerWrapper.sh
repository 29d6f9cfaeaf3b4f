#!/bin/sh
# Stand-in for the update manager's wrapper script (a host program that is not rebuilt here). The
# upgrade runner starts it from the product root as "sh bin/UpdateManagerWrapper.sh 2000 1" and
# reads its output line by line, taking the progress from "NN% Completed". It installs nothing: it
# reports the steps and exits with UPD_EXIT_CODE (0 when unset), which the runner takes as the
# upgrade result (0 is success).
for step in "Extracting the service pack 10" "Backing up the files 30" "Updating the files 60" "Updating the database 90"; do
    echo "$step% Completed"
    sleep 2
done
exit "${UPD_EXIT_CODE:-0}"
