#!/usr/bin/env bash
# Builds R and the resource table with Debian's aapt, puts the support AARs' classes on the class
# path (target/classes) and writes the file that tells Robolectric where the resources are.
# Usage: resources.sh <build directory>; Maven runs it in generate-sources.
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")/../.." && pwd)
gen=$out/generated-sources/r
mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$out"/aars/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -A "$base/src/main/assets" \
    "${res_args[@]}" --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/resources.ap_" --extra-packages "$extra"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.torvevio.cheba.malak.app.zrikaphone
PROPS
