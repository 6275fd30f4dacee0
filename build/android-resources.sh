#!/usr/bin/env bash
# Unzips the AARs that Maven copied to target/aars, puts their classes on the compile classpath
# (target/classes), zips assets/cordova.zip from stubs/cordova-js, and runs Debian's aapt to make
# every R class and the resources file that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/assets"
res_args=()
for aar in "$T"/aars/*.aar; do
  dir="${aar%.aar}"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  fi
  case "$(basename "$dir")" in
    monitor-*|espresso-*) continue ;;  # test only: surefire's additionalClasspathElements
  esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
# Assets: the app's own, plus cordova.zip built from its text source in stubs/.
rm -rf "$T/assets"; mkdir -p "$T/assets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
if [ -d stubs/cordova-js ]; then (cd stubs/cordova-js && zip -q -r -X "../../$T/assets/cordova.zip" .); fi
extra=android.support.v7.appcompat:android.support.v7.cardview:android.support.v7.recyclerview:android.support.design:android.support.transition:com.google.android.gms:com.google.android.gms.base:com.google.android.gms.analytics
extra=$extra:com.melvovel.aiqcore:com.melvovel.aiqcordova:com.melvovel.aiqui:org.apache.cordova
aapt package -f -m --auto-add-overlay -J "${R_OUT:-$T/generated-sources/r}" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -A "$T/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F "${AP_OUT:-$T/resources.ap_}"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.melvovel.sitemanager
PROPS
