#!/usr/bin/env bash
# Makes the MVP2 stand-in's key pair, a trust store holding its certificate, and a hosts file
# that points the service's host name at this machine. Usage: mvp2-tls.sh <output dir>
set -euo pipefail
out=$1
host=www.service.example
[ -f "$out/server.p12" ] && [ -f "$out/truststore.p12" ] && [ -f "$out/hosts" ] && exit 0
rm -rf "$out"
mkdir -p "$out"
keytool -genkeypair -alias mvp2 -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$out/server.p12" -storepass changeit -dname "CN=$host" -ext "SAN=dns:$host" -noprompt
keytool -exportcert -alias mvp2 -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer"
keytool -importcert -alias mvp2 -file "$out/server.cer" -keystore "$out/truststore.p12" \
    -storetype PKCS12 -storepass changeit -noprompt
printf '127.0.0.1 %s\n127.0.0.1 localhost\n' "$host" > "$out/hosts"
