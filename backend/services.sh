#!/usr/bin/env bash
# Starts or stops what the app reaches over the network: PostgreSQL 15 with the real parse-server
# (the Act tab's backend) on localhost:1337, and the prices server stand-in on 127.0.0.1:80 for
# fuel-prices.example and fuelmaps.example (stubs/hosts points those names here).
# Usage: backend/services.sh start|stop
set -eu
cd "$(dirname "$0")"
RUN="$PWD/run"
APP_ID=fuelprice
CLIENT_KEY=fuelprice-client
MASTER_KEY=${PARSE_MASTER_KEY:-fuelprice-master}

stop() {
  for p in parse prices; do
    [ -f "$RUN/$p.pid" ] && kill "$(cat "$RUN/$p.pid")" 2>/dev/null || true
    rm -f "$RUN/$p.pid"
  done
}

wait_for() {
  for _ in $(seq 1 60); do
    curl -sf -o /dev/null "$1" && return 0
    sleep 1
  done
  echo "not up: $1" >&2
  return 1
}

start() {
  mkdir -p "$RUN"
  stop
  [ -x node_modules/.bin/parse-server ] || npm ci --no-audit --no-fund
  pg_ctlcluster 15 main start 2>/dev/null || true
  su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname='parse'\"" | grep -q 1 ||
    su postgres -c "psql -c \"CREATE ROLE parse LOGIN PASSWORD 'parse'\""
  su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='parse'\"" | grep -q 1 ||
    su postgres -c "createdb -O parse parse"
  node_modules/.bin/parse-server --appId "$APP_ID" --clientKey "$CLIENT_KEY" --masterKey "$MASTER_KEY" \
    --databaseURI postgres://parse:parse@localhost:5432/parse --serverURL http://localhost:1337/parse \
    --port 1337 --allowClientClassCreation true --logsFolder "$RUN/logs" > "$RUN/parse.log" 2>&1 &
  echo $! > "$RUN/parse.pid"
  node ../stubs/prices-server/server.js > "$RUN/prices.log" 2>&1 &
  echo $! > "$RUN/prices.pid"
  wait_for http://localhost:1337/parse/health
  wait_for http://127.0.0.1/adk.htm
}

"$1"
