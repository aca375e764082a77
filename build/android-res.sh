#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class path, resources beside the app's),
# then links every resource with Debian's aapt into the resources apk and the R classes that
# Capacitor and androidx read, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-res
mkdir -p $t/aar-res $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res -S $cap/res) pkgs=()
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  d=$t/aar-res/$(basename "$aar" .aar) out=$t/classes
  [[ $aar != $t/aar-test/* ]] || out=$t/test-classes
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -qo "$jar" -d $out
  done
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    [ "$pkg" = androidx.viewpager ] || pkgs+=("$pkg")
  fi
  [ -d "$d/res" ] || continue
  # aapt1 knows no <id/> element and no android:lStar (API 31): a local attr keeps core's R field.
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
  res+=(-S "$d/res")
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -m -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > $t/test-classes/com/android/tools/test_config.properties
