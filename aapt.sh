#!/bin/sh
# Called by pom.xml (generate-sources). $1: the build directory, $2: framework-res.apk.
# Unpacks the AARs that Maven copied to $1/aars, puts their classes beside the app's, and has Debian's aapt compile the
# app's resources with the AARs' into R classes (one per package that has resources) and the
# resource package that Robolectric loads.
set -e
out="$1"
res="-S src/main/res"
packages=""
for file in "$out"/aars/*.aar; do
  aar="${file%.aar}"
  rm -rf "$aar"
  unzip -qo "$file" -d "$aar"
  if [ -f "$aar/classes.jar" ]; then
    unzip -qo "$aar/classes.jar" -d "$out/classes"
  fi
  if [ -n "$(ls -A "$aar/res" 2>/dev/null)" ]; then
    # aapt reads ids declared as <item type="id">, not the newer <id> tag.
    sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$aar"/res/values*/*.xml
    res="$res -S $aar/res"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$package"
  fi
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -I "$2" \
  -J "$out/generated-sources/r" --extra-packages "$packages" -F "$out/resources.ap_"
