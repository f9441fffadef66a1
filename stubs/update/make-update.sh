#!/bin/sh
# Remakes the stand-in update that StubUpdateServer serves from this folder:
#   remoteagent-update.apk  this app's manifest (with a higher versionCode) and resources, signed
#   signer.pem              the signing certificate (tests give it to Robolectric as the signer)
#   latest.json             the manifest: version, size, sha256 and the certificate's SHA-256
# Needs aapt, zipalign, keytool, apksigner, sha256sum. A new key is made on each run in a temporary folder
# and thrown away, so no private key is kept; the three outputs always match each other.
# Settings (environment): VERSION_CODE (2), VERSION_NAME (1.1.0), PORT (8766, the server's default).
set -eu
cd "$(dirname "$0")"
ROOT=../..
VERSION_CODE=${VERSION_CODE:-2}
VERSION_NAME=${VERSION_NAME:-1.1.0}
PORT=${PORT:-8766}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
WORK=$(mktemp -d)
trap 'rm -rf "$WORK"' EXIT

sed -e "s/android:versionCode=\"[0-9]*\"/android:versionCode=\"$VERSION_CODE\"/" \
    -e "s/android:versionName=\"[^\"]*\"/android:versionName=\"$VERSION_NAME\"/" \
    "$ROOT/src/main/AndroidManifest.xml" > "$WORK/AndroidManifest.xml"
aapt package -f -M "$WORK/AndroidManifest.xml" -S "$ROOT/src/main/res" -I "$FRAMEWORK" \
    -F "$WORK/unpacked.apk"
zipalign -p -f 4 "$WORK/unpacked.apk" "$WORK/unsigned.apk"

keytool -genkeypair -keystore "$WORK/signer.p12" -storetype PKCS12 -storepass stand-in \
    -alias update -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=remoteagent stand-in update signer" >/dev/null 2>&1
apksigner sign --v4-signing-enabled false --ks "$WORK/signer.p12" --ks-pass pass:stand-in \
    --ks-key-alias update --out remoteagent-update.apk "$WORK/unsigned.apk"
keytool -exportcert -rfc -keystore "$WORK/signer.p12" -storepass stand-in -alias update \
    -file signer.pem >/dev/null 2>&1
keytool -exportcert -keystore "$WORK/signer.p12" -storepass stand-in -alias update \
    -file "$WORK/signer.der" >/dev/null 2>&1

SIZE=$(wc -c < remoteagent-update.apk | tr -d ' ')
SHA256=$(sha256sum remoteagent-update.apk | cut -d' ' -f1)
CERT_SHA256=$(sha256sum "$WORK/signer.der" | cut -d' ' -f1)
cat > latest.json <<EOF
{
  "version": "$VERSION_NAME",
  "versionCode": $VERSION_CODE,
  "url": "http://127.0.0.1:$PORT/remoteagent-update.apk",
  "size": $SIZE,
  "sha256": "$SHA256",
  "packageName": "com.mirimex.remoteagent",
  "certificateSha256": "$CERT_SHA256",
  "notes": "Faster workspace refresh.\nClearer update messages.",
  "minSdk": 24
}
EOF
echo "latest.json: version $VERSION_NAME ($VERSION_CODE), $SIZE bytes"
