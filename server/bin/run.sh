#!/bin/sh
# Stand-in for the product's start script (the host product, not rebuilt here). The upgrade runner
# runs it in bin/ to start the product after the upgrade; this one only records the request in
# logs/startup.txt and exits.
mkdir -p ../logs
echo "$(date) product start requested" >> ../logs/startup.txt
