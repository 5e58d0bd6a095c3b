#!/bin/sh
# Stand-in for compareobjinfo.sh (run by CheckInArchive.makeObjdiffDump as
# $CHECKINTEGRITY_HOME/compareobjinfo.sh -t <dump file> -d <study folder> -o <object>):
# writes to the dump file the object's name, size and checksum, then a hex dump of the object.
while getopts t:d:o: opt; do
  case $opt in
    t) target=$OPTARG;; d) dir=$OPTARG;; o) object=$OPTARG;; *) exit 2;;
  esac
done
[ -n "$target" ] && [ -f "$dir/$object" ] || { echo "compareobjinfo.sh: no object $dir/$object" >&2; exit 1; }
{ echo "Object: $object"; echo "Size: $(wc -c < "$dir/$object")"; echo "Cksum: $(cksum < "$dir/$object")"; od -A d -t x1 "$dir/$object"; } > "$target"
