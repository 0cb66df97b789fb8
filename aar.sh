#!/bin/bash
# Run by Maven (generate-sources) after maven-dependency-plugin copied the AAR dependencies to target/aar:
# unpacks them, puts their classes into target/classes, generates R.java with aapt (app + every library
# with resources) into target/generated-sources/r and packages target/resources.ap_ for Robolectric.
set -eu
cd "$(dirname "$0")/target"
S=(-S ../src/main/res) P=()
for f in aar/*.aar; do
  d=${f%.aar}; unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d classes; done
  [ -n "$(find $d/res -type f 2>/dev/null)" ] || continue
  S+=(-S $d/res) P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
R=generated-sources/r; rm -rf $R && mkdir -p $R
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${S[@]}" \
  --extra-packages $(IFS=:; echo "${P[*]}") -J $R -F resources.ap_
