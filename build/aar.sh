#!/usr/bin/env bash
# Build step run by Maven in the initialize phase:
# - unpacks the AAR dependencies onto the class path (compile-only ones into target/provided-classes),
# - links src/main/res, the stubs' library resources and the AARs' resources with Debian's aapt,
#   keeping the ids of the given src/main/java/jp/co/elrelin/smt/remote10/R.java (a generated public.xml),
#   and writes the libraries' R classes and Robolectric's test_config.properties,
# - builds the stand-in for the native link library (stubs/native-lib) with gcc.
set -e
base="$(cd "$(dirname "$0")/.." && pwd)"
cd "$base/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
S="-S $base/stubs/ihome-res"; P="jp.tpadsz.ihome"
for a in aar/*.aar; do
  d=aar/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"; unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ -f "$d/res/values/values.xml" ] && sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$d/res/values/values.xml"
    S="$S -S $d/res"; P="$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
  fi
done
for a in aar-provided/*.aar; do
  d=aar-provided/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"; unzip -qo "$d/classes.jar" -d provided-classes
done
mkdir -p generated-sources/r test-classes/com/android/tools public-res/values r-first
link() { aapt package -f -m -J "$1" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $2 $S \
  --auto-add-overlay --extra-packages "$P" -I "$FRAMEWORK" -A "$base/src/main/assets" -0 bin -F resources.ap_; }
# First pass: which resources the res folders define; then pin those that the given R names.
rm -f public-res/values/*.xml
link r-first ""
java "$base/build/PublicIds.java" "$base/src/main/java/jp/co/elrelin/smt/remote10/R.java" \
  r-first/jp/co/elrelin/smt/remote10/R.java public-res/values
rm -rf generated-sources/r/*
link generated-sources/r "-S public-res"
rm -f generated-sources/r/jp/co/elrelin/smt/remote10/R.java
printf 'android_resource_apk=%s/resources.ap_\nandroid_merged_manifest=%s/src/main/AndroidManifest.xml\n' "$PWD" "$base" \
  > test-classes/com/android/tools/test_config.properties
# Stand-in for the native link library.
if ls "$base"/stubs/native-lib/*.c >/dev/null 2>&1; then
  jh="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}"
  mkdir -p native
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" "$base"/stubs/native-lib/*.c -o native/libnative-lib.so
fi
