#!/bin/bash
# Installs MariaDB from Debian's packages when missing, starts it on 127.0.0.1:3306, creates the
# database $IMDB (default imserver) and its user, and loads conf/schema.sql. Harmless when run again.
set -e
here=$(cd "$(dirname "$0")" && pwd)
db=${IMDB:-imserver}
if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server mariadb-client
fi
if ! mariadb-admin ping -h 127.0.0.1 --silent 2>/dev/null; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql >/dev/null
  (mariadbd-safe --user=mysql --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
  for i in $(seq 1 60); do mariadb-admin ping -h 127.0.0.1 --silent 2>/dev/null && break; sleep 1; done
fi
mariadb -u root <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\`;
CREATE USER IF NOT EXISTS 'imserver'@'localhost' IDENTIFIED BY 'imserver';
CREATE USER IF NOT EXISTS 'imserver'@'127.0.0.1' IDENTIFIED BY 'imserver';
GRANT ALL ON \`$db\`.* TO 'imserver'@'localhost';
GRANT ALL ON \`$db\`.* TO 'imserver'@'127.0.0.1';
SQL
mariadb -u root "$db" < "$here/schema.sql"
