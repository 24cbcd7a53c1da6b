#!/usr/bin/env bash
# Builds and starts everything on this machine, or stops it:
#   ./run.sh start   build the web app, start the repository stand-in (broker, router, stand-in server),
#                    Derby's network server and Tomcat 9 with the web app at http://localhost:8080/dwa
#                    and https://localhost:8443/dwa (certificate login; key stores in target/run/certs)
#   ./run.sh stop    stop them again (by the pids and ports they were started with)
#
# Settings (environment):
#   DWA_HOST        the address every configured address points at             (127.0.0.1)
#   DWA_HTTP_PORT   Tomcat's HTTP port                                          (8080)
#   DWA_HTTPS_PORT  Tomcat's HTTPS port, asks for a client certificate           (8443)
#   DWA_DERBY_PORT  Derby network server port                                   (1527)
#   DWA_SHUTDOWN_PORT Tomcat's shutdown port                                    (8005)
#   ERS_BROKER_PORT the stand-in's broker port (stubs/ers/start.sh)              (61616)
#   PARTNER_PORT    the partner server stand-in's port (stubs/partner)           (9480)
#   DWA_SKIP_BUILD  set to 1 to use the war already in target/                  (unset)
# Everything runs under target/run: servers/ (Tomcat and Derby from Maven Central, via run/pom.xml),
# home/ (the FESTIVAL_HOME, copied from home/ on every start), tomcat/ (CATALINA_BASE), derby/, ers/, certs/.
set -euo pipefail
ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="$ROOT/target/run"
SERVERS="$RUN/servers"
HOST="${DWA_HOST:-127.0.0.1}"
HTTP_PORT="${DWA_HTTP_PORT:-8080}"
HTTPS_PORT="${DWA_HTTPS_PORT:-8443}"
DERBY_PORT="${DWA_DERBY_PORT:-1527}"
SHUTDOWN_PORT="${DWA_SHUTDOWN_PORT:-8005}"
export ERS_BROKER_PORT="${ERS_BROKER_PORT:-61616}" ERS_DWA_PORT="$HTTP_PORT"
PARTNER_PORT="${PARTNER_PORT:-9480}"
export ERS_PARTNER_URL="http://$HOST:$PARTNER_PORT/jts"
TOMCAT_VERSION=9.0.98
export CATALINA_HOME="$SERVERS/apache-tomcat-$TOMCAT_VERSION"
export CATALINA_BASE="$RUN/tomcat"
export CATALINA_PID="$RUN/tomcat.pid"
DERBY_CP="$SERVERS/derby/*"
CERTS="$RUN/certs"
STOREPASS=dwa-run

# what Spring, CGLIB, Jena and ICU reflect on under Java 17 (Tomcat adds its own on top)
JAVA17_OPENS="--add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.lang.reflect=ALL-UNNAMED \
--add-opens=java.base/java.util=ALL-UNNAMED --add-opens=java.base/java.util.concurrent=ALL-UNNAMED \
--add-opens=java.base/java.io=ALL-UNNAMED --add-opens=java.base/java.net=ALL-UNNAMED \
--add-opens=java.base/java.text=ALL-UNNAMED --add-opens=java.base/sun.nio.ch=ALL-UNNAMED \
--add-opens=java.management/javax.management=ALL-UNNAMED --add-opens=java.xml/jdk.xml.internal=ALL-UNNAMED \
--add-exports=java.base/sun.net.www.protocol.http=ALL-UNNAMED --add-exports=java.base/sun.net.www.protocol.https=ALL-UNNAMED"

running() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

start() {
  mkdir -p "$RUN"
  if running "$CATALINA_PID" || running "$RUN/derby.pid"; then
    echo "already running; use $0 stop first" >&2; exit 1
  fi

  # 1. the web app (war + classes the router needs)
  if [ "${DWA_SKIP_BUILD:-}" != 1 ]; then
    echo "building the web application"
    (cd "$ROOT" && mvn -B -q package -Dmaven.test.skip=true)
  fi
  WAR="$(ls "$ROOT"/target/dwa-*.war | head -1)"

  # 2. Tomcat 9 and Derby from Maven Central
  if [ ! -x "$CATALINA_HOME/bin/catalina.sh" ] || [ ! -f "$SERVERS/derby/derbynet-10.16.1.1.jar" ]; then
    echo "fetching Tomcat $TOMCAT_VERSION and Derby"
    mvn -B -q -f "$ROOT/run/pom.xml" process-resources -Dservers.dir="$SERVERS"
    chmod +x "$CATALINA_HOME"/bin/*.sh
  fi

  # 3. FESTIVAL_HOME: a writable copy of home/, every address pointed at $HOST
  rm -rf "$RUN/home"
  cp -r "$ROOT/home" "$RUN/home"
  mkdir -p "$RUN/home/logs" "$RUN/home/languages" "$RUN/home/rdfs" "$RUN/home/dcns"
  if [ "$HOST" != 127.0.0.1 ]; then
    sed -i "s/127\.0\.0\.1/$HOST/g" "$RUN/home/config/festival.xml" "$RUN/home/config/doorsRedirector.properties"
  fi
  sed -i "s/name=\"trs.db.port\" value=\"[0-9]*\"/name=\"trs.db.port\" value=\"$DERBY_PORT\"/" "$RUN/home/config/festival.xml"
  sed -i "s/:61616\"/:$ERS_BROKER_PORT\"/g" "$RUN/home/config/festival.xml"

  # 4. the partner server stand-in, and the repository stand-in: broker, router and stand-in server
  nohup java -Dpartner.port="$PARTNER_PORT" "$ROOT/stubs/partner/src/main/java/standin/partner/PartnerServer.java" \
    > "$RUN/partner.log" 2>&1 < /dev/null &
  echo $! > "$RUN/partner.pid"
  ERS_RUN_DIR="$RUN/ers" ERS_APP_CLASSES="$ROOT/target/classes" "$ROOT/stubs/ers/start.sh"

  # 5. Derby network server (TRS and OAuth token stores; databases in target/run/derby)
  mkdir -p "$RUN/derby"
  nohup java -Dderby.system.home="$RUN/derby" -cp "$DERBY_CP" \
    org.apache.derby.drda.NetworkServerControl start -h 127.0.0.1 -p "$DERBY_PORT" \
    > "$RUN/derby.log" 2>&1 < /dev/null &
  echo $! > "$RUN/derby.pid"
  for i in $(seq 1 60); do port_open "$DERBY_PORT" && break; sleep 1; done
  port_open "$DERBY_PORT" || { echo "Derby did not start, see $RUN/derby.log" >&2; exit 1; }
  echo "Derby network server on port $DERBY_PORT"

  # 6. key stores for the HTTPS connector (made once): the server's key (its certificate also as server.pem,
  # for curl --cacert), and a trust store with the certificates of alice and bob (users in stubs/ers/seed.xml)
  # and of carol, a subject no user has (trusted by Tomcat, so the web app itself refuses it); each user's
  # key for a client in <name>.p12. Every store's password is dwa-run (STOREPASS).
  if [ ! -f "$CERTS/truststore.p12" ]; then
    rm -rf "$CERTS"; mkdir -p "$CERTS"
    kt() { keytool "$@" -storetype PKCS12 -storepass "$STOREPASS" >> "$CERTS/keytool.log" 2>&1; }
    kt -genkeypair -alias server -keyalg RSA -validity 3650 -dname "CN=localhost" -ext san=dns:localhost,ip:127.0.0.1 \
      -keystore "$CERTS/server.p12"
    kt -exportcert -rfc -alias server -keystore "$CERTS/server.p12" -file "$CERTS/server.pem"
    for user in alice bob carol; do
      kt -genkeypair -alias "$user" -keyalg RSA -validity 3650 -dname "CN=$user, O=Stand-in" -keystore "$CERTS/$user.p12"
      kt -exportcert -alias "$user" -keystore "$CERTS/$user.p12" -file "$CERTS/$user.cer"
      kt -importcert -noprompt -alias "$user" -file "$CERTS/$user.cer" -keystore "$CERTS/truststore.p12.new"
    done
    mv "$CERTS/truststore.p12.new" "$CERTS/truststore.p12"
  fi

  # 7. Tomcat: own CATALINA_BASE with the war as /dwa and the Derby client driver (derbyclient, derbytools, derbyshared) in lib/
  rm -rf "$CATALINA_BASE"
  mkdir -p "$CATALINA_BASE"/{conf,logs,temp,webapps,work,lib}
  cp "$CATALINA_HOME"/conf/* "$CATALINA_BASE/conf/"
  sed -i "s/port=\"8080\"/port=\"$HTTP_PORT\"/; s/port=\"8005\"/port=\"$SHUTDOWN_PORT\"/; s/redirectPort=\"8443\"/redirectPort=\"$HTTPS_PORT\"/" \
    "$CATALINA_BASE/conf/server.xml"
  # the HTTPS connector: it asks for a client certificate but does not require one (form login works there too)
  sed -i "s|</Service>|<Connector port=\"$HTTPS_PORT\" protocol=\"org.apache.coyote.http11.Http11NioProtocol\" SSLEnabled=\"true\">\
  <SSLHostConfig certificateVerification=\"optional\" truststoreFile=\"$CERTS/truststore.p12\" truststorePassword=\"$STOREPASS\">\
  <Certificate certificateKeystoreFile=\"$CERTS/server.p12\" certificateKeystorePassword=\"$STOREPASS\"/></SSLHostConfig>\
</Connector>\
</Service>|" "$CATALINA_BASE/conf/server.xml"
  cp "$SERVERS"/derby/derbyclient-*.jar "$CATALINA_BASE/lib/derbyclient.jar"
  cp "$SERVERS"/derby/derbyshared-*.jar "$CATALINA_BASE/lib/derbyshared.jar"
  cp "$SERVERS"/derby/derbytools-*.jar "$CATALINA_BASE/lib/derbytools.jar"   # org.apache.derby.jdbc.ClientDriver
  # no Class-Path manifest following (the Derby jars name locale jars that are not needed)
  sed -i 's|<Context>|<Context><JarScanner scanManifest="false"/>|' "$CATALINA_BASE/conf/context.xml"
  cp "$WAR" "$CATALINA_BASE/webapps/dwa.war"
  mkdir -p "$CATALINA_BASE/conf/Catalina/localhost"
  # the root context: GlobalisationRequestInterceptor hands the browser client's /caf/lib/caf/nls
  # resources on to the web app (the valve class goes to Tomcat's lib, where valves are loaded from)
  mkdir -p "$CATALINA_BASE/root" "$CATALINA_BASE/valve/com/torlavex/dwa/catalina/valve"
  cp "$ROOT"/target/classes/com/torlavex/dwa/catalina/valve/GlobalisationRequestInterceptor.class \
    "$CATALINA_BASE/valve/com/torlavex/dwa/catalina/valve/"
  (cd "$CATALINA_BASE/valve" && jar cf "$CATALINA_BASE/lib/dwa-valve.jar" com)
  echo "<Context docBase=\"$CATALINA_BASE/root\" crossContext=\"true\"><Valve className=\"com.torlavex.dwa.catalina.valve.GlobalisationRequestInterceptor\"/></Context>" \
    > "$CATALINA_BASE/conf/Catalina/localhost/ROOT.xml"
  # the redirector's own web application at /doors, from the same war with its own descriptor
  mkdir -p "$CATALINA_BASE/redirector"
  cp "$WAR" "$CATALINA_BASE/redirector/doors.war"
  cp "$ROOT/src/main/webapp/WEB-INF/redirector-web.xml" "$CATALINA_BASE/conf/redirector-web.xml"
  echo "<Context docBase=\"$CATALINA_BASE/redirector/doors.war\" altDDName=\"$CATALINA_BASE/conf/redirector-web.xml\"/>" \
    > "$CATALINA_BASE/conf/Catalina/localhost/doors.xml"
  export CATALINA_OPTS="-Dfestival.home=$RUN/home $JAVA17_OPENS ${CATALINA_OPTS:-}"
  (cd "$RUN" && "$CATALINA_HOME/bin/catalina.sh" start)
  for i in $(seq 1 120); do port_open "$HTTP_PORT" && break; sleep 1; done
  echo "Tomcat: http://localhost:$HTTP_PORT/dwa and https://localhost:$HTTPS_PORT/dwa  (log: $CATALINA_BASE/logs/catalina.out)"
}

stop() {
  if running "$CATALINA_PID"; then
    "$CATALINA_HOME/bin/catalina.sh" stop 30 -force || true
    echo "stopped Tomcat"
  fi
  rm -f "$CATALINA_PID"
  if running "$RUN/derby.pid"; then
    java -cp "$DERBY_CP" org.apache.derby.drda.NetworkServerControl shutdown -h 127.0.0.1 -p "$DERBY_PORT" >/dev/null 2>&1 || true
    pid="$(cat "$RUN/derby.pid")"
    for i in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
    kill -0 "$pid" 2>/dev/null && kill "$pid"
    echo "stopped Derby"
  fi
  rm -f "$RUN/derby.pid"
  ERS_RUN_DIR="$RUN/ers" "$ROOT/stubs/ers/stop.sh"
  if running "$RUN/partner.pid"; then kill "$(cat "$RUN/partner.pid")"; echo "stopped the partner stand-in"; fi
  rm -f "$RUN/partner.pid"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
