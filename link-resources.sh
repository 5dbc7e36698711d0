#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied on the class paths (target/aar holds the app's)
# and links all resources with Debian's aapt, writing R for Capacitor's and the AARs' packages.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/aars target/gen
res=(-S src/main/res -S $cap/res)
packages=
for aar in target/aar-all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=target/aars/$name
  unzip -qo "$aar" -d "$dir"
  out=target/classes
  [ -e "target/aar/$name.aar" ] || out=target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ ! -e "$jar" ] || unzip -qo "$jar" -d "$out"; done
  if [ -d "$dir/res" ]; then
    # This aapt reads no <id name="x"/>; its framework (API 29) lacks android:lStar, core has lStar.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -e 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
aapt package -f -m --auto-add-overlay --custom-package com.getcapacitor.android --extra-packages "${packages#:}" \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -A $cap/assets -J target/gen -F target/resources.ap_
