#!/usr/bin/env bash
# ./run.sh test       builds the app and runs all tests, with the backend and the prices server up
# ./run.sh app [TAB]  starts the app on the Robolectric device and writes its screen to target/screen.png
set -eu
cd "$(dirname "$0")"
backend/services.sh start
trap 'backend/services.sh stop' EXIT
case "${1:-}" in
test) mvn -B test ;;
app) mvn -B -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false -Dtab="${2:-1}" -Dscreen="$PWD/target/screen.png"
     echo "screen: target/screen.png" ;;
*) echo "usage: ./run.sh test | app [TAB]" >&2; exit 2 ;;
esac
