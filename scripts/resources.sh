#!/usr/bin/env bash
# Runs at generate-sources: puts every AAR's classes into target/classes, makes R for the app,
# for the tools library and for every AAR with resources (Debian's aapt), packs the binary
# resources apk and tells Robolectric where the manifest, the apk and the package are.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/r"
mkdir -p "$T/aar-x" "$T/r" "$T/classes" "$T/test-classes/com/android/tools"
PKGS=co.evrato.mercury:co.evrato.mercury.social
RES=()
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"; done
  if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
    RES+=(-S "$d/res")
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --extra-packages "$PKGS" -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" "${ASSETS[@]}" -S src/main/res "${RES[@]}" -J "$T/r" -F "$T/resources.apk"
# Ids are inlined where they are used: when R changes, compile the app's classes again.
sum=$(cat $(find "$T/r" -name R.java | sort) | md5sum)
if [ "$sum" != "$(cat "$T/r.sum" 2>/dev/null)" ]; then rm -rf "$T/classes/co" "$T/test-classes/co"; fi
echo "$sum" > "$T/r.sum"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=co.evrato.fancompanion
PROPS
