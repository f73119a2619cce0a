#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied all AARs to $T/aar.
# 1. unzips every AAR and copies its classes into target/classes (so javac and surefire see them),
# 2. runs aapt v1 over app + AAR res: R.java for the app and for each AAR package whose code reads
#    its R, and the resource apk target/app.ap_ that Robolectric loads,
# 3. writes Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=$(mkdir -p "${1:-target}" && cd "${1:-target}" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=(-S src/main/res)
PKGS=()
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d"/res ]; then
    # aapt v1 does not know aapt2's <id name="x"/> shorthand (lifecycle, savedstate)
    find "$d"/res -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
    RES+=(-S "$d"/res)
  fi
  # an AAR whose R.txt lists symbols has code that reads <its package>.R
  if [ -s "$d"/R.txt ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -1)")
  fi
done
rm -rf "$T/classes/META-INF"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I "$FW" -J "$T/generated-sources/r" -F "$T/app.ap_" --extra-packages "$EXTRA"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=ir.evlarix.myapplication
PROPS
