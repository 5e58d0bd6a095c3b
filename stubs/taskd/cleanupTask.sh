#!/bin/sh
# Stand-in for the task daemon's cleanupTask.sh (run by TaskFoundError.delTask as
# $TASKD_HOME/cleanupTask.sh <task file>): removes the task file it is given.
[ -n "$1" ] || { echo "usage: cleanupTask.sh <task file>" >&2; exit 2; }
rm -f -- "$1"
