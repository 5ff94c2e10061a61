#!/usr/bin/env bash
# Unpacks the AAR dependencies (copied to target/aars by Maven), puts their classes in
# target/aar-classes and makes R for the app, com.brilavia.common and each AAR with aapt.
set -euo pipefail
cd "$(dirname "$0")"
target=target
rm -rf "$target/aar-classes" "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-classes" "$target/aar-unpacked" "$target/generated-sources/r" \
  "$target/test-classes/com/android/tools"
resources=(-S src/main/res)
packages=com.brilavia.common
for aar in "$target"/aars/*.aar; do
  dir="$target/aar-unpacked/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  [[ -f $dir/classes.jar ]] && unzip -q -o "$dir/classes.jar" -d "$target/aar-classes"
  [[ -d $dir/res ]] && resources+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --custom-package com.brilavia.awesome4k --extra-packages "$packages" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.brilavia.awesome4k
PROPERTIES
