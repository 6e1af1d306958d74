#!/usr/bin/env bash
# Makes the small real APKs that tests and runs read: aapt packages a manifest (plus a few archive
# entries), apksigner signs it with one of the keys beside this script (made by keytool, store
# password "quabelix"). Usage: make-apks.sh <output dir> [framework-res.apk]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$1
framework=${2:-/usr/share/android-framework-res/framework-res.apk}
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
mkdir -p "$out"

# make <name> <package> <label> <key> <manifest body> [archive entry ...]
make() {
  local name=$1 pkg=$2 label=$3 key=$4 body=$5
  shift 5
  local dir=$work/$name
  mkdir -p "$dir"
  cat > "$dir/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
    android:versionCode="3" android:versionName="1.2.0">
  <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="34"/>
  $body
</manifest>
XML
  sed -i "s|LABEL|$label|" "$dir/AndroidManifest.xml"
  aapt package -f -M "$dir/AndroidManifest.xml" -I "$framework" -F "$dir/$name.apk"
  (
    cd "$dir"
    for entry in "$@"; do
      mkdir -p "$(dirname "$entry")"
      printf '%s placeholder content\n' "$entry" > "$entry"
      aapt add "$name.apk" "$entry" > /dev/null
    done
  )
  apksigner sign --ks "$here/$key.p12" --ks-pass pass:quabelix --min-sdk-version 24 "$dir/$name.apk"
  cp "$dir/$name.apk" "$out/"
}

plain='<application android:label="LABEL"/>'
make plain com.example.plain "Plain Sample" signer "$plain" classes.dex assets/readme.txt
make plain-resigned com.example.plain "Plain Sample" othersigner "$plain" classes.dex assets/readme.txt
make risky com.example.risky "Risky Sample" signer '
  <uses-permission android:name="android.permission.READ_SMS"/>
  <uses-permission android:name="android.permission.INSTALL_PACKAGES"/>
  <uses-permission android:name="android.permission.INTERNET"/>
  <application android:label="LABEL" android:debuggable="true" android:testOnly="true">
    <activity android:name="com.example.risky.OpenActivity" android:exported="true"/>
  </application>' \
  classes.dex classes2.dex classes3.dex lib/arm64-v8a/libnative.so assets/frida-gadget.config assets/settings.json
make trusted com.examplepublisher.app "Example Vault" examplepublisher "$plain" classes.dex
make trusted-resigned com.examplepublisher.app "Example Vault" othersigner "$plain" classes.dex
make lookalike com.quabelixfake.app "Lookalike" othersigner "$plain" classes.dex
printf 'This is not an APK.\n' > "$out/not-an-apk.apk"
