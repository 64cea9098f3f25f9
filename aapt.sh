#!/usr/bin/env bash
# Build step called by pom.xml: puts each AAR's classes on the class path (test-only AARs on the
# test class path) and builds the Android resources with Debian's aapt into R.java and an apk.
set -e
t=$1
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/aar-x"
pkgs=com.draberio.app
res=()
for a in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  pkgs=$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  # The support libraries' res clash with androidx core's: only their R classes are made.
  case $(basename "$a") in support-*) ;; *) [ -d "$d/res" ] && res+=(-S "$d/res") ;; esac
done
for a in "$t"/aar-test/*.aar; do
  [ -e "$t/aar/$(basename "$a")" ] && continue
  unzip -qo "$a" classes.jar -d "$t/aar-x/test"
  unzip -qo "$t/aar-x/test/classes.jar" -d "$t/test-classes"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "${pkgs#*:}" -J "$t/generated-sources/r" -F "$t/resources.ap_"
