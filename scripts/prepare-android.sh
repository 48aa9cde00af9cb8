#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class path, res and assets for aapt) and
# runs Debian's aapt once: R for the app and every library package, and the resource table that
# Robolectric loads. Called by the pom in generate-sources with the build directory.
set -euo pipefail
target=$1
aars=$target/aars
work=$aars/unpacked
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$work"
res_args=() assets_args=() packages=()
for kind in main test; do
  out=$target/classes; [ "$kind" = test ] && out=$target/test-classes
  for aar in "$aars/$kind"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
      done
    fi
    [ "$kind" = test ] && continue
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages+=("$pkg")
    # the old support libraries' attributes clash with androidx's: R only, no res
    case "$name" in appcompat-v7-*|recyclerview-v7-*|support-*|animated-vector-drawable-*) continue;; esac
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    case "$name" in android-iconify-fontawesome-*) assets_args+=(-A "$dir/assets");; esac
  done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^org.cyvelix.adventistgiving$' | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" "${assets_args[@]}" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
