# Environment of a sample installation under one folder: . conf/env.sh
# IMHOME (default /tmp/imhome) holds configuration, data, queues and logs; IMDB names its database.
# A second device: IMHOME=/tmp/imhome-b IMDB=imserver_b SERVERIP=127.0.0.2 . conf/env.sh
IMPROJECT=$(cd "$(dirname "${BASH_SOURCE[0]:-$0}")/.." && pwd)
export IMHOME=${IMHOME:-/tmp/imhome}
export IMDB=${IMDB:-imserver}
export CONF=$IMHOME/conf
export TMP=$IMHOME/tmp
export DICOM_DATA=$IMHOME/data/dicom
export HASHED_DICOM_DATA=$IMHOME/data/hashed
export REFCOUNT_VAR=$IMHOME/var/refcount
export CHECKINTEGRITY_VAR=$IMHOME/var/checkintegrity
export TASKD_CPU_QUEUE=$IMHOME/queue/cpu
export TASKD_NET_QUEUE=$IMHOME/queue/net
export TASKD_RC=$CONF/taskd.rc
export ARCHIVE_HOME=$IMHOME/archive
export QR_HOME=$IMHOME/qr
# outside programs the code runs: stand-ins under stubs/
export TASKD_HOME=$IMPROJECT/stubs/taskd
export CASES_HOME=$IMPROJECT/stubs/cases
export CHECKINTEGRITY_HOME=$IMPROJECT/stubs/checkintegrity
export IMADMIN_HOME=$IMPROJECT/stubs/imadmin
export SERVERIP=${SERVERIP:-127.0.0.1}
export HTTP_PORT=${HTTP_PORT:-80}
export HTTPS_PORT=${HTTPS_PORT:-443}
export PRODUCT_NAME="Image Server"
export LOG_FACILITY=local0
export LOG_OPER_FACILITY=local1
export STUDYTBL=study ARCHIVETBL=archive TARGETTBL=target OBJECTTBL=object REPORTTBL=report
export SESSIONTBL=session ACCESSTBL=access
export DB_URL=jdbc:mariadb://127.0.0.1:3306/$IMDB
export DB_USER=imserver
export DB_PASSWORD=imserver

mkdir -p "$CONF" "$TMP" "$DICOM_DATA" "$HASHED_DICOM_DATA" "$REFCOUNT_VAR" "$CHECKINTEGRITY_VAR" \
  "$TASKD_CPU_QUEUE" "$TASKD_NET_QUEUE" "$ARCHIVE_HOME" "$QR_HOME"
for f in self.rec security.rec archive.rec dotcom.rec; do
  [ -f "$CONF/$f" ] || cp "$IMPROJECT/conf/$f" "$CONF/$f"
done
[ -f "$CHECKINTEGRITY_VAR/integrity.conf" ] || cp "$IMPROJECT/conf/integrity.conf" "$CHECKINTEGRITY_VAR/integrity.conf"
[ -f "$TASKD_RC" ] || sed "s|@IMHOME@|$IMHOME|g" "$IMPROJECT/conf/taskd.rc" > "$TASKD_RC"
