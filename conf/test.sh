#!/bin/bash
# Builds and runs the tests against the sample installation: starts MariaDB first.
set -e
cd "$(dirname "$0")/.."
bash conf/mariadb.sh
. conf/env.sh
mvn -B package "$@"
