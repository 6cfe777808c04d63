#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks each AAR, puts its classes.jar on the class path, makes R
# for the app and for each AAR's package with Debian's aapt, and the resources package that
# Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$1
gen=$out/generated-sources/r
mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools"
res_args=()
packages=()
for file in "$out"/aars/*.aar; do
    aar=${file%.aar}
    if [ ! -d "$aar" ] || [ "$file" -nt "$aar" ]; then
        unzip -qqo "$file" classes.jar 'res/*' AndroidManifest.xml -d "$aar" 2>/dev/null || [ $? -eq 11 ]  # 11: no res/
    fi
    if [ -f "$aar/classes.jar" ]; then
        unzip -qqo "$aar/classes.jar" -d "$out/classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]  # 11: nothing but META-INF
    fi
    if [ -d "$aar/res" ] && [ -f "$aar/AndroidManifest.xml" ]; then
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.garladex.elawadi
PROPS
