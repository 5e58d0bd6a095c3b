#!/bin/sh
# Stand-in for the server's reindexStudy.sh (CASES_HOME), which reindexes the objects of a study
# that are already here (called as: reindexStudy.sh -b -m -e <study>). This one only records what
# it was asked: one line "<date> <arguments>" in $IMHOME/cases/reindexStudy.log.
# The code starts it with HOME alone in its environment, so IMHOME comes from the calling process.
[ -n "$IMHOME" ] || IMHOME=$(tr '\0' '\n' < /proc/$PPID/environ | sed -n 's/^IMHOME=//p')
mkdir -p "$IMHOME/cases" && echo "$(date '+%Y%m%d%H%M%S') $*" >> "$IMHOME/cases/reindexStudy.log"
