#!/usr/bin/env bash
# Makes the AARs that Maven copied usable on a plain JVM class path, for compiling and for Robolectric:
#  - target/aar/*.aar (main) and target/aar-test/*.aar (test only): classes.jar unpacked into
#    target/classes and target/test-classes;
#  - src/main/res plus every AAR's res/ compiled by aapt into target/resources.ap_, with R classes for
#    the app package and for each AAR's package, compiled into target/classes;
#  - com/android/tools/test_config.properties in target/test-classes, read by Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=com.quaveno.helios_sdk.showcase

rm -rf target/aar-unpacked target/r
mkdir -p target/classes target/test-classes target/r
res=(-S src/main/res)
packages=()
for aar in target/aar/*.aar target/aar-test/*.aar; do
  dir=target/aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  case "$aar" in target/aar-test/*) classes=target/test-classes ;; *) classes=target/classes ;; esac
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$classes"; fi
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt (not aapt2) knows no <id name="x"/> shorthand, and Debian's framework-res (API 29) has no android:lStar
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml "${res[@]}" -I "$FRAMEWORK_RES" \
  -J target/r -F target/resources.ap_
javac -nowarn -d target/classes $(find target/r -name R.java)

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
