#!/usr/bin/env bash
# Start: runs the app under Robolectric from the manifest's LAUNCHER activity and prints the screen it reaches.
cd "$(dirname "$0")/.."
exec mvn -B -q test -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false
