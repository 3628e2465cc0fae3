#!/usr/bin/env bash
# Stand-in (stubs/) for the AS/400 source, the config database and the Oracle targets: Debian's
# MariaDB on 127.0.0.1:3306. Installs the package where it is missing, starts the server where it
# is not running, creates the user and database that data.properties names, loads the config
# schema (src/main/resources/schema.sql) and the sample data: table SIBS.DDMEMO, job 1 and its
# dbconn_info row. Running it again does no harm.
set -euo pipefail
cd "$(dirname "$0")/.."
prop() { sed -n "s/^$1=//p" src/main/resources/data.properties; }
user=$(prop job_user); pwd=$(prop job_pwd); url=$(prop job_url); db=${url##*/}

if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin --protocol=tcp -h 127.0.0.1 -P 3306 ping >/dev/null 2>&1; then
    /etc/init.d/mariadb start
fi

mariadb <<SQL
CREATE DATABASE IF NOT EXISTS $db;
CREATE USER IF NOT EXISTS '$user'@'%' IDENTIFIED BY '$pwd';
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$pwd';
GRANT ALL PRIVILEGES ON *.* TO '$user'@'%';
GRANT ALL PRIVILEGES ON *.* TO '$user'@'localhost';
SQL
mariadb "$db" < src/main/resources/schema.sql

mariadb "$db" <<SQL
CREATE DATABASE IF NOT EXISTS SIBS;
CREATE TABLE IF NOT EXISTS SIBS.DDMEMO (
    ACCTNO VARCHAR(12) PRIMARY KEY,
    ACTYPE VARCHAR(2),
    DDCTYP VARCHAR(3),
    CBAL   DECIMAL(15,2),
    date   DECIMAL(6,0),
    time   DECIMAL(6,0)
);
INSERT IGNORE INTO SIBS.DDMEMO VALUES
    ('100001', 'D', 'SAV', 1200.50, 230101, 93000),
    ('100002', 'D', 'CUR', 88.00, 230102, 101530),
    ('100003', 'S', 'SAV', 0.00, 230103, 235959),
    ('100004', 'D', 'CUR', 45000.75, 230104, 80000);
INSERT IGNORE INTO RTIMEETL_INFO (id, source_id, s_tablename, t_tablename, s_timecolumn, s_columns)
    VALUES (1, 1, 'SIBS.DDMEMO', 'ddmemo|memo', 'date|time', 'ACCTNO|ACTYPE|DDCTYP|CBAL|date|time');
INSERT IGNORE INTO dbconn_info (id, source_id, sys_driver, sys_connect, sys_database, sys_user, sys_password)
    VALUES (1, 1, 'org.mariadb.jdbc.Driver', 'jdbc:mariadb://127.0.0.1:3306', 'SIBS', '$user', '$pwd');
SQL
echo "MariaDB stand-in ready on 127.0.0.1:3306 (config database $db, source SIBS.DDMEMO)"
