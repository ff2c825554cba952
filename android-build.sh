#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs copied into target/aar, puts their
# classes on the class path (compile scope into target/classes, test scope into target/test-classes)
# and runs aapt once to make R for the app, the SDK and the support packages, and target/resources.ap_.
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")"
top=$(pwd)
rm -rf target/aar-x target/generated-sources/r
mkdir -p target/aar-x target/classes target/test-classes target/generated-sources/r
res=()
packages=com.selrebex.moments
for aar in target/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir=target/aar-x/$scope/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$top/$aar")
  dest=target/classes
  [ "$scope" = test ] && dest=target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$dest" && jar xf "$top/$jar")
  done
  rm -rf "$dest/META-INF"
  if [ "$scope" != test ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
aapt package -f -m --auto-add-overlay -I "$framework" -M src/main/AndroidManifest.xml -S src/main/res \
  "${res[@]}" --extra-packages "$packages" -J target/generated-sources/r -F target/resources.ap_
