#!/usr/bin/env bash
# Build step (generate-sources): R.java and the resource package from src/main/res with Debian's
# aapt, the test config Robolectric reads, the monitor AAR's classes.jar, and the self-signed
# certificate the server stand-in serves HTTPS with.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out=$1
pkg=com.fendenex.aqicn.airwidget.Asia
mkdir -p "$out/r-tmp" "$out/generated-sources/r" "$out/generated-test-resources/com/android/tools" "$out/certs"

aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/r-tmp" -F "$out/resources.ap_"
rel=${pkg//./\/}/R.java
mkdir -p "$(dirname "$out/generated-sources/r/$rel")"
cmp -s "$out/r-tmp/$rel" "$out/generated-sources/r/$rel" || cp "$out/r-tmp/$rel" "$out/generated-sources/r/$rel"

cat > "$out/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
PROPS

if [ -f "$out/aar/monitor.aar" ] && [ ! -f "$out/aar/classes.jar" ]; then
  (cd "$out/aar" && jar xf monitor.aar classes.jar)
fi

if [ ! -f "$out/certs/trust.p12" ]; then
  san=$(grep -v '^#' "$top/stubs/hosts" | awk 'NF>1 {print "dns:" $2}' | paste -sd, -)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "SAN=$san" -keystore "$out/certs/server.p12" -storetype PKCS12 -storepass stubpass -keypass stubpass
  keytool -exportcert -alias stub -keystore "$out/certs/server.p12" -storetype PKCS12 -storepass stubpass \
    -file "$out/certs/stub.cer"
  keytool -importcert -noprompt -alias stub -file "$out/certs/stub.cer" -keystore "$out/certs/trust.p12" \
    -storetype PKCS12 -storepass stubpass
fi
