#!/bin/sh
# Stand-in for the update manager's pre-upgrade cleanup (a host program that is not rebuilt here).
# The upgrade runner runs it in bin/ before the upgrade; there is nothing to clean up here.
echo "Pre-upgrade cleanup: nothing to clean up"
