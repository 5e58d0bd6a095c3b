#!/bin/sh
# Stand-in for forwarded2Insite.sh (run by CheckInArchive as
# /bin/sh $CHECKINTEGRITY_HOME/forwarded2Insite.sh <study> <object>): the external archive is the
# folder $IMHOME/external; prints OK when <study>/<object> is in it, FAILED otherwise.
if [ -n "$1" ] && [ -e "$IMHOME/external/$1/$2" ]; then
  echo OK
else
  echo FAILED
fi
