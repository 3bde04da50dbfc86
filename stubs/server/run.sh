#!/bin/bash
# Starts or stops the stand-in server (server.py) for one run directory.
#   run.sh start DIR   makes DIR/server.pem, server.key and truststore.p12 (password changeit) when missing, starts the
#                      server in the background on the first free address of 127.0.0.1..127.0.0.60 (ports 80 and 443),
#                      writes DIR/hosts (the host names mapped to that address), DIR/pid and DIR/server.log, and waits
#                      until it answers. The server ends by itself when the calling process ends (WATCH_PID overrides;
#                      0 keeps it running).
#   run.sh stop DIR    stops the server started for DIR.
# The app's JVM then runs with -Djdk.net.hosts.file=DIR/hosts -Djavax.net.ssl.trustStore=DIR/truststore.p12
# -Djavax.net.ssl.trustStorePassword=changeit.
set -e
cmd=$1
dir=${2:?usage: run.sh start|stop DIR}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$dir"
dir=$(cd "$dir" && pwd)
stop() {
  if [ -f "$dir/pid" ]; then
    kill "$(cat "$dir/pid")" 2>/dev/null || true
    rm -f "$dir/pid"
  fi
}
case "$cmd" in
  start)
    stop
    # a new key pair when there is none, the host list changed or the certificate is getting old
    if [ ! -f "$dir/truststore.p12" ] || [ "$here/hosts" -nt "$dir/server.pem" ] || [ -n "$(find "$dir/server.pem" -mtime +20)" ]; then
      rm -f "$dir/truststore.p12"
      san=$(awk '/^[0-9]/{printf "%sDNS:%s", (n++ ? "," : ""), $2}' "$here/hosts"),IP:127.0.0.1
      openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=stand-in-server -addext "subjectAltName=$san" \
        -keyout "$dir/server.key" -out "$dir/server.pem" 2>/dev/null
      keytool -importcert -noprompt -alias stand-in -file "$dir/server.pem" -keystore "$dir/truststore.p12" \
        -storetype PKCS12 -storepass changeit >/dev/null 2>&1
    fi
    rm -f "$dir/ready"
    setsid python3 "$here/server.py" --addr auto --cert "$dir/server.pem" --key "$dir/server.key" --run-dir "$dir" \
      --watch-pid "${WATCH_PID:-$PPID}" >"$dir/server.log" 2>&1 </dev/null &
    for _ in $(seq 100); do
      [ -f "$dir/ready" ] && { echo "stand-in server on $(cat "$dir/ready") (log: $dir/server.log)"; exit 0; }
      kill -0 $! 2>/dev/null || break
      sleep 0.1
    done
    cat "$dir/server.log" >&2
    echo "stand-in server did not start" >&2
    exit 1 ;;
  stop) stop ;;
  *) echo "usage: run.sh start|stop DIR" >&2; exit 2 ;;
esac
