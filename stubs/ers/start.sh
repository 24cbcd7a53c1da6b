#!/usr/bin/env bash
# Stand-in for the repository server (ERS): starts the ActiveMQ broker with the project's Camel router, and the stand-in server, in the background.
#
# Settings (environment):
#   ERS_BROKER_PORT   broker port on 127.0.0.1                 (61616)
#   ERS_REQUEST_QUEUE queue the web app sends requests to       (TLOGIC.REQUEST)
#   ERS_INTEROP_QUEUE queue the router feeds, the stand-in reads (DWA.INTEROP)
#   ERS_ADMIN_QUEUE   router admin queue                        (TLOGIC.ADMIN)
#   ERS_TIRED_QUEUE   router tired-letter queue                 (TLOGIC.TIREDLETTER)
#   ERS_DCN_TOPIC     data-change notification topic            (dcn)
#   ERS_DWA_PROTOCOL / ERS_DWA_HOST / ERS_DWA_PORT  web app address the stand-in reports (http / localhost / 8080)
#   ERS_PARTNER_URL   the partner server listed in the OSLC configuration (http://127.0.0.1:9480/jts)
#   ERS_SEED          seed file                                 (stubs/ers/seed.xml)
#   ERS_APP_CLASSES   the project's compiled classes (router)   (<root>/target/classes, from `mvn -B -q compile`)
#   ERS_RUN_DIR       logs and pid files                        (stubs/ers/target/run)
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
PORT="${ERS_BROKER_PORT:-61616}"
RUN="${ERS_RUN_DIR:-$HERE/target/run}"
APP_CLASSES="${ERS_APP_CLASSES:-$ROOT/target/classes}"
mkdir -p "$RUN"

running() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }
if running "$RUN/router.pid" || running "$RUN/standin.pid"; then
  echo "stand-in already running (pids in $RUN); use $HERE/stop.sh first" >&2
  exit 1
fi
if [ ! -f "$HERE/target/ers-standin-1.0-SNAPSHOT.jar" ] || [ ! -d "$HERE/target/lib" ] \
   || [ -n "$(find "$HERE/src" "$HERE/pom.xml" -newer "$HERE/target/ers-standin-1.0-SNAPSHOT.jar" -print -quit)" ]; then
  echo "building the stand-in (mvn -f $HERE/pom.xml package)"
  mvn -B -q -Dstyle.color=never -f "$HERE/pom.xml" package
fi
LIB="$HERE/target/lib/*"
if [ ! -f "$APP_CLASSES/com/torlavex/festival/camel/PrimaryRouteBuilder.class" ]; then
  # the main build has not run (or failed): compile just the project's router package
  echo "router classes not in $APP_CLASSES ('mvn -B -q compile' at $ROOT makes them); compiling the camel package alone"
  APP_CLASSES="$HERE/target/router-classes"
  mkdir -p "$APP_CLASSES"
  javac -encoding UTF-8 --release 17 -nowarn -d "$APP_CLASSES" -cp "$LIB" "$ROOT"/src/main/java/com/torlavex/festival/camel/*.java 2>&1 | grep -v '^Note:' || true
  [ -f "$APP_CLASSES/com/torlavex/festival/camel/PrimaryRouteBuilder.class" ] || { echo "could not compile the router classes" >&2; exit 1; }
fi
PROPS=(-Ders.broker.port="$PORT" -Ders.run.dir="$RUN"
       -Ders.request.queue="${ERS_REQUEST_QUEUE:-TLOGIC.REQUEST}"
       -Ders.interop.queue="${ERS_INTEROP_QUEUE:-DWA.INTEROP}"
       -Ders.admin.queue="${ERS_ADMIN_QUEUE:-TLOGIC.ADMIN}"
       -Ders.tired.queue="${ERS_TIRED_QUEUE:-TLOGIC.TIREDLETTER}")

# 1. broker + router: Camel's own launcher with the Spring XML beside this script
nohup java -Xmx256m -Dcom.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize=true "${PROPS[@]}" \
  -cp "$LIB:$APP_CLASSES" org.apache.camel.spring.Main -fa "file:$HERE/router.xml" \
  > "$RUN/router.log" 2>&1 < /dev/null &
echo $! > "$RUN/router.pid"

for i in $(seq 1 60); do
  grep -q "CamelContext: festivalRouter) started" "$RUN/router.log" && break
  if ! running "$RUN/router.pid"; then echo "router failed to start, see $RUN/router.log" >&2; exit 1; fi
  sleep 1
done

# 2. the stand-in server
nohup java -Xmx256m "${PROPS[@]}" -Ders.broker.url="tcp://127.0.0.1:$PORT" \
  -Ders.dcn.topic="${ERS_DCN_TOPIC:-dcn}" -Ders.seed="${ERS_SEED:-$HERE/seed.xml}" \
  -Ders.dwa.protocol="${ERS_DWA_PROTOCOL:-http}" -Ders.dwa.host="${ERS_DWA_HOST:-localhost}" \
  -Ders.dwa.port="${ERS_DWA_PORT:-8080}" -Ders.partner.url="${ERS_PARTNER_URL:-http://127.0.0.1:9480/jts}" \
  -cp "$HERE/target/ers-standin-1.0-SNAPSHOT.jar:$LIB" standin.ers.StandInServer \
  > "$RUN/standin.log" 2>&1 < /dev/null &
echo $! > "$RUN/standin.pid"
for i in $(seq 1 60); do
  grep -q "consuming" "$RUN/standin.log" && break
  if ! running "$RUN/standin.pid"; then echo "stand-in failed to start, see $RUN/standin.log" >&2; exit 1; fi
  sleep 1
done
echo "stand-in ERS up: broker tcp://127.0.0.1:$PORT, router pid $(cat "$RUN/router.pid"), stand-in pid $(cat "$RUN/standin.pid"); logs in $RUN"
