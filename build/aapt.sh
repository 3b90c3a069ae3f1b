#!/usr/bin/env bash
# Android resources for the build, run by Maven (generate-sources) from the project's root:
# unpacks each AAR that Maven copied to target/aars, puts its classes.jar into target/classes, then runs Debian's aapt over the manifest,
# src/main/res and the AARs' res/, making the R classes (one resource table) and the resource APK that
# Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
framework_res=$1
target=$PWD/target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=com.brirarix.renderer
for file in "$target"/aars/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && unzip -qo "$file" 'classes.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true)
  # Debian's aapt (v1) knows no <id> tag in values: write such ids in the older <item type="id"> form.
  [ -d "$aar/res" ] && find "$aar/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  if [ -f "$aar/classes.jar" ]; then
    (cd "$target/classes" && unzip -qo "$aar/classes.jar" -x 'META-INF/*' 2>/dev/null || true)
    # Kotlin finds an AAR's top-level functions (e.g. core-ktx's SharedPreferences.edit) through its module file.
    (cd "$target/classes" && unzip -qo "$aar/classes.jar" 'META-INF/*.kotlin_module' 2>/dev/null || true)
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    packages="$packages:$pkg"
  fi
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework_res" \
  --custom-package adsmanager.core --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=adsmanager.core
PROPS
