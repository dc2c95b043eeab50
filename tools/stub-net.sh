#!/bin/bash
# Makes, in the directory $1, the backend stand-in's TLS key (server.p12, SAN = the app's fixed hosts),
# a truststore with the JDK's CAs plus its certificate (truststore.p12) and a hosts file mapping the hosts to 127.0.0.1.
set -euo pipefail
d="$1"; mkdir -p "$d"
HOSTS="service.example service-host.example recharge.example topup.example backend.example api.example"
if [ ! -f "$d/server.p12" ] || [ ! -f "$d/truststore.p12" ]; then
  rm -f "$d/server.p12" "$d/truststore.p12" "$d/stub.crt"
  san=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)dns:localhost,ip:127.0.0.1
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=service.example" \
    -ext "SAN=$san" -keystore "$d/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
  keytool -exportcert -alias stub -keystore "$d/server.p12" -storepass changeit -file "$d/stub.crt"
  # the JDK's CAs + the stand-in's certificate, so that nothing else using TLS in the test JVM loses its CAs
  keytool -importkeystore -srckeystore "${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which java)")")")}/lib/security/cacerts" \
    -srcstorepass changeit -destkeystore "$d/truststore.p12" -deststoretype PKCS12 -deststorepass changeit -noprompt >/dev/null 2>&1 || true
  keytool -importcert -alias stub -file "$d/stub.crt" -keystore "$d/truststore.p12" -storetype PKCS12 -storepass changeit -noprompt
fi
{ echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "127.0.0.1 $h"; done; } > "$d/hosts"
