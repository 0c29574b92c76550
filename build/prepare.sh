#!/bin/sh
# Build step run by Maven (generate-sources): unpacks the AARs that target/aar holds, puts their
# classes on the class path (target/classes), makes R for com.lorneza and every library with aapt,
# and writes the resource package and the test config that Robolectric reads.
set -e
T="$1"
B="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar-x" "$T/generated-sources/r" "$T/test-config/com/android/tools"
RES="-S $B/src/main/res"
PKGS=""
for a in "$T"/aar/*.aar; do
  n=$(basename "$a" .aar)
  d="$T/aar-x/$n"
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    # unzip exits 11 where a jar holds nothing but META-INF
    [ -f "$j" ] && { unzip -qo "$j" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
  done
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    PKGS="$PKGS${PKGS:+:}$p"
    # androidx resources repeat support-compat's attributes: their R comes from the same names
    case "$p" in androidx.*) ;; *) [ -d "$d/res" ] && RES="$RES -S $d/res" ;; esac
  fi
done
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" $RES -I "$FRAMEWORK" \
  --extra-packages "$PKGS" -J "$T/generated-sources/r" -F "$T/lorneza.ap_"
cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/lorneza.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=com.lorneza
PROPS
