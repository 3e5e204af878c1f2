#!/usr/bin/env bash
# Stand-in for the WelraRio server (built on MariaDB), not the real server:
# installs and starts the MariaDB the stand-in WelraRioServerStub forwards to,
# and creates its login welrario/welrario. Needs root; no systemd required.
set -euo pipefail

SUDO=""
if [ "$(id -u)" != "0" ]; then SUDO="sudo"; fi

# Wait for a package install that may already be running (e.g. started in the background).
while pgrep -x apt-get >/dev/null 2>&1 || pgrep -x dpkg >/dev/null 2>&1; do
  echo "waiting for a running apt-get/dpkg to finish..." >&2
  sleep 3
done

if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1 \
   || ! command -v mariadb >/dev/null 2>&1; then
  $SUDO apt-get update
  $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server mariadb-client
fi

ping_db() { $SUDO mariadb-admin ping >/dev/null 2>&1; }

if ! ping_db; then
  if ! $SUDO service mariadb start >/dev/null 2>&1; then
    $SUDO mkdir -p /run/mysqld
    $SUDO chown mysql:mysql /run/mysqld || true
    $SUDO sh -c 'nohup mysqld_safe >/tmp/mysqld_safe.log 2>&1 &'
  fi
fi

for _ in $(seq 1 60); do
  if ping_db; then break; fi
  sleep 1
done
if ! ping_db; then
  echo "MariaDB did not come up" >&2
  exit 1
fi

$SUDO mariadb -uroot <<'SQL'
CREATE USER IF NOT EXISTS 'welrario'@'localhost' IDENTIFIED BY 'welrario';
CREATE USER IF NOT EXISTS 'welrario'@'127.0.0.1' IDENTIFIED BY 'welrario';
ALTER USER 'welrario'@'localhost' IDENTIFIED BY 'welrario';
ALTER USER 'welrario'@'127.0.0.1' IDENTIFIED BY 'welrario';
GRANT ALL PRIVILEGES ON *.* TO 'welrario'@'localhost' WITH GRANT OPTION;
GRANT ALL PRIVILEGES ON *.* TO 'welrario'@'127.0.0.1' WITH GRANT OPTION;
FLUSH PRIVILEGES;
SQL

echo "MariaDB is up on 127.0.0.1:3306 (login welrario/welrario)"
