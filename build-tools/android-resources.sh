#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the
# compile (and test) output folders, and runs Debian's aapt over the app's and the
# AARs' resources: it writes R (app and libraries) and the resource apk Robolectric reads.
set -euo pipefail
target="$1"; framework="$2"; base="$(cd "$(dirname "$0")/.." && pwd)"
unpack() { # folder of copied AARs, classes folder
  for aar in $(find "$1" -name '*.aar' | sort); do
    dir="${aar%.aar}.d"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
      done
      if [ -d "$dir/res" ]; then
        find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
        find "$dir/res" -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
          -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
      fi
    fi
  done
}
unpack "$target/aars" "$target/classes"
# test-only AARs (Robolectric's androidx.test ones): those the main build does not already have
if [ -d "$target/test-aars" ]; then
  for d in "$target"/test-aars/*/; do
    [ -d "$target/aars/$(basename "$d")" ] && rm -rf "$d"
  done
  unpack "$target/test-aars" "$target/test-classes"
fi
res=(-S "$base/src/main/res"); pkgs=()
for dir in $(find "$target/aars" -maxdepth 2 -name '*.d' -type d | sort); do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p "$target/generated-sources/r" "$target/android" "$base/src/main/assets"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res[@]}" -A "$base/src/main/assets" -J "$target/generated-sources/r" \
  -F "$target/android/resources.ap_" --extra-packages "$extra"
