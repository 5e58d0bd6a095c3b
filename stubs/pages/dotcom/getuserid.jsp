#!/usr/bin/env python3
# Stand-in for the parent device's /dotcom/getuserid.jsp, run by stubs/standin.py: answers
# USERID=<user> for a session id the parent knows (?cSessionid=<id>), USERID= otherwise.
# The parent's sessions: the file "sessions" in the state folder, one "<session id> <user>" a line.
import os
import urllib.parse

sid = urllib.parse.parse_qs(os.environ.get("QUERY_STRING", "")).get("cSessionid", [""])[0]
user = ""
try:
    with open(os.path.join(os.environ["STANDIN_HOME"], "sessions")) as sessions:
        for line in sessions:
            fields = line.split()
            if len(fields) == 2 and fields[0] == sid:
                user = fields[1]
except FileNotFoundError:
    pass
print("USERID=" + user)
