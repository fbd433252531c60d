#!/usr/bin/env bash
# Unpacks the support library's AARs onto the class paths and makes R and the resources APK with
# aapt. Called by maven-antrun-plugin at generate-sources: build-android.sh BASEDIR FRAMEWORK_RES
set -e
base=$1
framework=$2
target=$base/target
resources=()
packages=()
for scope in compile test; do
    [ "$scope" = compile ] && classes=$target/classes || classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target"/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        if [ "$scope" = compile ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            resources+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${resources[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
PROPERTIES
