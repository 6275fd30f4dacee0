#!/usr/bin/env bash
# Generated files of the backend stand-in (stubs/backend): zips each launchable's content folder of
# stubs/backend-data into target/backend-data/launchables/<id>/content.zip (index.html at its root),
# and makes the TLS files of its HTTPS front under target/backend-tls/: a PKCS12 keystore holding a
# certificate for main.site-two.example (and localhost, 127.0.0.1), and a PKCS12 truststore holding
# that certificate, for -Djavax.net.ssl.trustStore (stored without protection, so it loads with or
# without -Djavax.net.ssl.trustStorePassword). Keystore password: standin.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
DATA=stubs/backend-data
OUT=$T/backend-data
mkdir -p "$OUT"
for dir in "$DATA"/launchables/*/content; do
  [ -d "$dir" ] || continue
  id="$(basename "$(dirname "$dir")")"
  mkdir -p "$OUT/launchables/$id"
  rm -f "$OUT/launchables/$id/content.zip"
  (cd "$dir" && zip -q -r -X "$OLDPWD/$OUT/launchables/$id/content.zip" .)
done

TLS=$T/backend-tls
PASS=standin
if [ ! -f "$TLS/server.p12" ] || [ ! -f "$TLS/truststore.p12" ]; then
  rm -rf "$TLS"; mkdir -p "$TLS"
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=main.site-two.example" -ext "SAN=dns:main.site-two.example,dns:localhost,ip:127.0.0.1" \
    -storetype PKCS12 -keystore "$TLS/server.p12" -storepass "$PASS" -keypass "$PASS" -noprompt >/dev/null
  keytool -exportcert -alias backend -keystore "$TLS/server.p12" -storepass "$PASS" -rfc \
    -file "$TLS/server.crt" >/dev/null
  keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE \
    -importcert -alias backend -file "$TLS/server.crt" -storetype PKCS12 \
    -keystore "$TLS/truststore.p12" -storepass "$PASS" -noprompt >/dev/null
fi
