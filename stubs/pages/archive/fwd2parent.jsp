#!/usr/bin/env python3
# Stand-in for /archive/fwd2parent.jsp of an owner child device (run by stubs/standin.py): the
# parent asks it to forward a study (?study=<uid>) back to the parent. The child holds a study when
# the folder $STANDIN_HOME/dicom/<uid> exists; then it records "<date> <uid> <parent address>" in
# $STANDIN_HOME/fwd2parent.log and answers OK, otherwise it answers an error (status 500).
import os
import sys
import time
from urllib.parse import parse_qs

home = os.environ["STANDIN_HOME"]
study = parse_qs(os.environ.get("QUERY_STRING", "")).get("study", [""])[0]
if not study or not os.path.isdir(os.path.join(home, "dicom", study)):
    print("ERROR study %s is not on this device" % study)
    sys.exit(1)
with open(os.path.join(home, "fwd2parent.log"), "a") as log:
    log.write("%s %s %s\n" % (time.strftime("%Y%m%d%H%M%S"), study, os.environ.get("REMOTE_ADDR", "")))
print("OK")
