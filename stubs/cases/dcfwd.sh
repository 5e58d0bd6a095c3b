#!/bin/sh
# Stand-in for the server's dcfwd.sh (CASES_HOME), which forwards the objects of a study to another
# device (called as: dcfwd.sh -s <study> -H <device> -u <user>). This one only records what it was
# asked: one line "<date> <arguments>" in $IMHOME/cases/dcfwd.log.
# The code starts it with HOME alone in its environment, so IMHOME comes from the calling process.
[ -n "$IMHOME" ] || IMHOME=$(tr '\0' '\n' < /proc/$PPID/environ | sed -n 's/^IMHOME=//p')
mkdir -p "$IMHOME/cases" && echo "$(date '+%Y%m%d%H%M%S') $*" >> "$IMHOME/cases/dcfwd.log"
