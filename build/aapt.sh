#!/usr/bin/env bash
# Links the app's resources together with every unpacked AAR's res/ using Debian's aapt.
# Output: R.java for the app package and for each library package that has an R.txt with
# entries, a resources apk, and Robolectric's com/android/tools/test_config.properties.
# usage: aapt.sh BASEDIR BUILDDIR APP_PACKAGE
set -euo pipefail
base=$1; target=$2; pkg=$3
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }
gen=$target/generated-sources/aapt
rm -rf "$gen"; mkdir -p "$gen"
res=(-S "$base/src/main/res")          # first -S wins on conflicts: the app's own resources
extra=()
for d in "$target"/aar/*/; do
  d=${d%/}
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ "$p" != "$pkg" ] && extra+=("$p")
  fi
done
extras=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -J "$gen" -F "$target/resources.ap_" --custom-package "$pkg" \
  --extra-packages "$extras" "${res[@]}"
cfg=$target/test-classes/com/android/tools
mkdir -p "$cfg"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$base/src/main/AndroidManifest.xml" "$target/resources.ap_" "$pkg" > "$cfg/test_config.properties"
echo "aapt: R for $pkg + ${#extra[@]} library packages, ${#res[@]} args of -S"
