#!/usr/bin/env python3
# Stand-in for the archive server's /checkintegrity/checkInArchive.jsp (run by stubs/standin.py).
# Reads the multipart upload of CheckInArchive (cStudy, cObject, cFile: the object's dump made by
# compareobjinfo.sh; cIgnoreEditChanges is not looked at), dumps its own archived copy of that
# object the same way and answers OK when both dumps are equal, ERROR otherwise (also when it holds
# no copy); the reason goes to standard error.
# Archived copies: <state folder>/archive/<study>/<object> (put a copy there to archive it).
import email.parser
import os
import subprocess
import sys
import tempfile

upload = sys.stdin.buffer.read()
message = email.parser.BytesParser().parsebytes(
    b"Content-Type: " + os.environ["CONTENT_TYPE"].encode() + b"\r\n\r\n" + upload)
params = {part.get_param("name", header="content-disposition"): part.get_payload(decode=True)
          for part in message.get_payload()}
study, obj = params["cStudy"].decode(), params["cObject"].decode()
compare = os.path.join(os.path.dirname(os.path.abspath(__file__)), "../../checkintegrity/compareobjinfo.sh")
with tempfile.NamedTemporaryFile() as dump:
    made = subprocess.run([compare, "-t", dump.name, "-d",
                           os.path.join(os.environ["STANDIN_HOME"], "archive", study), "-o", obj])
    if made.returncode != 0:
        print("no archived copy of %s/%s" % (study, obj), file=sys.stderr)
        print("ERROR")
    elif dump.read() != params["cFile"]:
        print("archived copy of %s/%s differs" % (study, obj), file=sys.stderr)
        print("ERROR")
    else:
        print("OK")
