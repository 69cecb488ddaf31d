#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to target/aar/{main,test}: their classes.jar go into
# target/classes (main) or target/aar-test-classes (test), their res/ stay apart for aapt. aapt then
# makes R for the app and for every library package, and the resource package Robolectric loads.
# Usage: aars.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)

unpack() {  # $1 = main|test, $2 = folder for the classes
  mkdir -p "$2"
  for aar in "$target/aar/$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
      (cd "$2" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    fi
  done
}
unpack test "$target/aar-test-classes"
rm -rf "$target/aar/unpacked"
unpack main "$target/classes"

res_args=(-S "$root/src/main/res")
packages=()
for dir in "$target/aar/unpacked"/*/; do
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$package" ] && packages+=("$package")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"
