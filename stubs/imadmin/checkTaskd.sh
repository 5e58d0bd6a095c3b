#!/bin/sh
# Stand-in for IMADMIN_HOME/checkTaskd.sh: exit 1 when the task daemon is stopped, 0 when it runs,
# as the stand-in TASKD_HOME/ctrl last left $IMHOME/taskd.state (no file: running).
[ -n "$IMHOME" ] || IMHOME=$(tr '\0' '\n' < /proc/$PPID/environ | sed -n 's/^IMHOME=//p')
state=running
[ -f "$IMHOME/taskd.state" ] && read state < "$IMHOME/taskd.state"
echo "taskd $state"
[ "$state" != stopped ]
