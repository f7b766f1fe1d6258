#!/bin/sh
# Starts the stand-in for the S-PLUS server: Rserve on localhost port 6311 (server/Rserve.conf),
# or the port given, with the stand-in's S functions (server/splus.R). Needs Debian's
# r-base-core and r-cran-rserve.
here=$(cd "$(dirname "$0")" && pwd)
exec R --no-echo --no-save -e "Rserve::Rserve(port = ${1:-6311}, args = c('--no-save', '--RS-conf', '$here/server/Rserve.conf', '--RS-source', '$here/server/splus.R'))"
