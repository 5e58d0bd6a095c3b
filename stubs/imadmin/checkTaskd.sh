#!/bin/sh
# Stand-in for IMADMIN_HOME/checkTaskd.sh: exit 1 when the task daemon is stopped, 0 when it runs,
# as the stand-in TASKD_HOME/ctrl last left ${IMHOME:-$HOME}/taskd.state (no file: running).
state=running
[ -f "${IMHOME:-$HOME}/taskd.state" ] && read state < "${IMHOME:-$HOME}/taskd.state"
echo "taskd $state"
[ "$state" != stopped ]
