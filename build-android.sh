#!/usr/bin/env bash
# Maven step (generate-sources): unpacks the AARs that copy-dependencies put under target/,
# makes R with Debian's aapt for the app and every library package, and unzips the AARs'
# classes next to the compiled code (test-scope AARs into target/aar-test-classes, which
# surefire adds to the test class path).
set -e
cd "$(dirname "$0")"
t=target
res=(-S src/main/res)
pkgs=()
rm -rf $t/aar
for a in $t/aar-compile/*.aar $t/aar-test/*.aar; do
  name=$(basename "$a" .aar)
  out=$t/classes
  if [[ $a == $t/aar-test/* ]]; then
    [ -f $t/aar-compile/$name.aar ] && continue
    out=$t/aar-test-classes
  fi
  d=$t/aar/$name
  mkdir -p "$d" $out
  unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d $out -x 'META-INF/*'
  done
  if [ $out = $t/classes ] && [ -d "$d/res" ]; then
    # aapt1 takes a format on an android: attr inside a declare-styleable as a second definition
    find "$d/res" -path '*/values*/*.xml' -exec perl -pi -e \
      's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="$1"/g; s/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="$1"/g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p $t/generated-sources/r
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
