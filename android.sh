#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars, puts their
# classes on the class paths (target/classes, or target/test-libs for Robolectric's test AARs) and links
# the app's resources and assets with theirs into target/app.ap_ and the R sources, using Debian's aapt;
# target/test.ap_, which Robolectric reads, adds the tests' resource variants and assets (src/test/res, assets).
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r $T/test-r $T/test-libs
mkdir -p $T/aar $T/classes $T/test-libs $T/generated-sources/r $T/test-r
res=(-S src/main/res)
packages=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  out=$T/classes
  case "$d" in */androidx.test.*) out=$T/test-libs ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $out
  done
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
link() {
  aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk "$@"
}
link -m --extra-packages "$extra" -J $T/generated-sources/r -F $T/app.ap_
# the tests' variants go first so that every resource keeps the id that the app was compiled with
res=(-S src/test/res "${res[@]}")
link -A src/test/assets -m -J $T/test-r -F $T/test.ap_
cmp $T/generated-sources/r/com/bravimex/webapp/core/R.java $T/test-r/com/bravimex/webapp/core/R.java
