#!/usr/bin/env bash
# Android build steps Maven lacks: brings Capacitor from npm, unpacks the AARs (classes into
# target/classes), and has Debian's aapt make R and the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d $CAP ] || npm ci --ignore-scripts --no-audit --no-fund
T=target; X=$T/aar
rm -rf $X $T/generated-sources/r; mkdir -p $X $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=(-S src/main/res -S $CAP/res); PKGS=com.getcapacitor.android
for f in $T/libs/*; do
  n=$(basename "$f"); d=$X/${n%.*}
  if [[ $n == *.jar ]]; then unzip -qo "$f" -d $T/classes -x 'META-INF/*' 'module-info.class'; continue; fi
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*' 'module-info.class'
  done
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  PKGS+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
done
# aapt v1 knows neither <id name=".."/> nor API 31's android:lStar (core reads the styleable index)
grep -rlE '<id name=|android:lStar' $X/*/res | xargs -r sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' -e 's#android:lStar#android_lStar#g'
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "$PKGS" \
  -M src/main/AndroidManifest.xml "${RES[@]}" -A $CAP/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lorriro.callme\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.apk" > $T/test-classes/com/android/tools/test_config.properties
