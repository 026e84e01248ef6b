#!/bin/bash
# Android build steps Maven has no plugin for. usage: android-build.sh TARGET_DIR
# 1. Capacitor's Android runtime from npm (package.json), compiled from its sources by Maven.
# 2. Each AAR's classes onto the class path (target/classes) and its res beside the app's.
# 3. Debian's aapt: R.java for the app and every library package, and the resources .ap_ that
#    Robolectric reads (named in test_config.properties).
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd); T=$1
CAP="$HERE/node_modules/@capacitor/android/capacitor"
[ -d "$CAP/src/main/java" ] || (cd "$HERE" && npm ci --no-audit --no-fund)
AAR_DIR="$T/aar"; rm -rf "$AAR_DIR"; mkdir -p "$AAR_DIR" "$T/classes"
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar); mkdir -p "$AAR_DIR/$n"
  unzip -q -o "$a" -d "$AAR_DIR/$n" 'classes.jar' 'libs/*' 'res/*' 'assets/*' 'AndroidManifest.xml' 2>/dev/null || true
  [ -f "$AAR_DIR/$n/classes.jar" ] && unzip -q -o "$AAR_DIR/$n/classes.jar" -d "$T/classes" -x "META-INF/*" 2>/dev/null || true
  for j in "$AAR_DIR/$n"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/*' -d "$T/classes"; done
done
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
RES="$T/aapt-res"; ROBO="$T/generated-test-resources/robo"
rm -rf "$RES" "$T/merged-assets" "$T/generated-sources/aapt"
mkdir -p "$RES" "$T/merged-assets" "$T/generated-sources/aapt" "$ROBO/com/android/tools"
args=(-S "$HERE/src/main/res" -S "$CAP/src/main/res")
pkgs=(com.getcapacitor.android)
cp -r "$CAP/src/main/assets/." "$T/merged-assets/"
for d in "$AAR_DIR"/*/; do
  n=$(basename "$d")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$RES/$n"
    args+=(-S "$RES/$n")
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/merged-assets/"
done
# framework-res is API 29: drop the newer android:lStar, and rewrite aapt2-only <id name="x"/>
grep -rl 'android:lStar' "$RES" | xargs -r sed -i -E '/<attr name="android:lStar"\s*\/>/d; /<item name="android:lStar">/d'
grep -rl '<id ' "$RES" | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
cp -r "$HERE/src/main/assets/." "$T/merged-assets/"
# foregroundServiceType="specialUse" is API 34, past what aapt knows: only aapt's copy drops it
sed -E 's/ *android:foregroundServiceType="specialUse"//' "$HERE/src/main/AndroidManifest.xml" > "$T/AndroidManifest.xml"
APK="$ROBO/resources.ap_"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${args[@]}" -A "$T/merged-assets" \
  -J "$T/generated-sources/aapt" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$APK"
cat > "$ROBO/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$HERE/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=com.teldetec.livechat
PROPS
