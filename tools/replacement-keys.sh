#!/usr/bin/env bash
# Makes the key of the replacement servers (stubs/servers) for the app's HTTPS host names, and a
# trust store holding only its certificate, under target/replacements.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/replacements
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias replacement -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=apps.pelnovio.example" \
  -ext "SAN=dns:apps.pelnovio.example,dns:www.pelnovio.example,dns:analytics.pelnovio.example" \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -noprompt
keytool -exportcert -alias replacement -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.cer"
keytool -importcert -noprompt -alias replacement -file "$dir/server.cer" -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
