#!/usr/bin/env bash
# Installs (when missing) and starts the test servers: MariaDB, the stand-in for MySQL, and
# PostgreSQL 15, which also stands in for openGauss. Creates user got (password got) and database
# got on each. Running it again is harmless.
set -euo pipefail

if ! dpkg -s mariadb-server postgresql >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server postgresql
fi

service mariadb start
mariadb -u root <<'SQL'
CREATE USER IF NOT EXISTS 'got'@'%' IDENTIFIED BY 'got';
CREATE USER IF NOT EXISTS 'got'@'localhost' IDENTIFIED BY 'got';
CREATE DATABASE IF NOT EXISTS got;
GRANT ALL PRIVILEGES ON `got%`.* TO 'got'@'%';
GRANT ALL PRIVILEGES ON `got%`.* TO 'got'@'localhost';
SQL

[ -n "$(pg_lsclusters -h)" ] || pg_createcluster 15 main
pg_ctlcluster 15 main start 2>/dev/null || pg_ctlcluster 15 main status >/dev/null
psql_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAc "$1"; }
[ "$(psql_postgres "SELECT 1 FROM pg_roles WHERE rolname='got'")" = 1 ] \
    || psql_postgres "CREATE ROLE got LOGIN CREATEDB PASSWORD 'got'"
[ "$(psql_postgres "SELECT 1 FROM pg_database WHERE datname='got'")" = 1 ] \
    || psql_postgres "CREATE DATABASE got OWNER got"
echo "servers: MariaDB and PostgreSQL are up"
