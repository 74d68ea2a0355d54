#!/usr/bin/env bash
# Starts the stub groupware server (stubs/server/src, a stand-in for the app's servers) on
# $STUB_IP:443 (default 127.0.0.1) with fresh state, and waits until it answers.
# Usage: stubs/server/run.sh [gson.jar]     Stop it: stubs/server/run.sh stop
set -e
cd "$(dirname "$0")/../.."
ip=${STUB_IP:-127.0.0.1}
out=target/stub
mkdir -p $out/classes
if pkill -f "stub.StubServer $ip "; then sleep 1; fi
[ "$1" = stop ] && exit 0
gson=${1:-$(ls ~/.m2/repository/com/google/code/gson/gson/2.8.5/gson-2.8.5.jar)}
hosts=portal.corp.example,quality.corp.example,help.corp.example,ep.portal.example
if [ ! -f $out/trust.p12 ]; then
  keytool -genkeypair -keystore $out/server.p12 -storetype PKCS12 -storepass changeit -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=portal.corp.example \
    -ext "SAN=$(echo dns:$hosts | sed 's/,/,dns:/g'),ip:127.0.0.1" >/dev/null 2>&1
  keytool -exportcert -rfc -keystore $out/server.p12 -storepass changeit -alias stub -file $out/stub.cer >/dev/null 2>&1
  keytool -importcert -noprompt -keystore $out/trust.p12 -storetype PKCS12 -storepass changeit -alias stub -file $out/stub.cer >/dev/null 2>&1
fi
javac -nowarn -encoding UTF-8 -d $out/classes -cp "$gson" $(find stubs/server/src -name '*.java')
nohup java -Djava.awt.headless=true -cp "$out/classes:$gson" stub.StubServer "$ip" stubs/server/data $out/server.p12 \
  > $out/server-$ip.log 2>&1 &
for i in $(seq 1 50); do
  if curl -s -o /dev/null --cacert $out/stub.cer --resolve portal.corp.example:443:$ip \
      -X POST https://portal.corp.example/nmobile/login/AppURL; then
    echo "stub server up on $ip:443 (log: $out/server-$ip.log)"
    exit 0
  fi
  sleep 0.2
done
cat $out/server-$ip.log
exit 1
