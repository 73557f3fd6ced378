#!/bin/bash
# build/android.sh main : unpack compile/runtime AARs (copied by maven-dependency-plugin to target/aar-files),
#                         put their classes into target/classes, run aapt1 -> R.java + target/resources.ap_
# build/android.sh test : unpack test-scope AARs (target/test-aar-files), classes into target/test-classes
# build/android.sh native JAVA_HOME M2_REPO : stubs/native/NAME.c -> target/native/libNAME.so, plus OpenCV's library
set -euo pipefail
cd "$(dirname "$0")/.."
T=target

unpack() { # $1 dir of .aar files, $2 where to unpack each, $3 where their classes go
  mkdir -p "$2" "$3"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$2/$(basename "$f" .aar)"
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$3"; fi
    done
  done
}

if [ "${1:-main}" = native ]; then
  mkdir -p "$T/native"
  for c in stubs/native/*.c; do
    [ -e "$c" ] || continue
    gcc -shared -fPIC -O2 -I"$2/include" -I"$2/include/linux" -o "$T/native/lib$(basename "$c" .c).so" "$c" -lm
  done
  # the openpnp jar carries OpenCV's native library per arch: put this machine's where loadLibrary looks
  case "$(uname -m)" in aarch64|arm64) ARCH=ARMv8;; *) ARCH=x86_64;; esac
  JAR=$(find "$3/org/openpnp/opencv" -name 'opencv-*.jar' | head -1)
  unzip -q -o -j "$JAR" "nu/pattern/opencv/linux/$ARCH/*" -d "$T/native"
  exit 0
fi

if [ "${1:-main}" = test ]; then
  unpack "$T/test-aar-files" "$T/test-aars" "$T/test-classes"
  exit 0
fi

unpack "$T/aar-files" "$T/aars" "$T/classes"
# aapt1 does not know the <id name="x"/> shorthand that aapt2-built AARs use: write it the old way
grep -rlZ '<id name=' "$T"/aars/*/res --include='*.xml' | xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
ARGS=(-S src/main/res)
PKGS=()
for d in "$T"/aars/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# core >= 1.7.0 declares <attr name="android:lStar"/> (API 31), unknown to framework-res API 29:
# make it a private attr; R.styleable.ColorStateListItem_android_lStar keeps its name
grep -rlZ 'android:lStar' "$T"/aars/*/res --include='*.xml' | xargs -0 -r sed -i -E 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'
PKGS+=(com.zenvador.photosequence com.zenvador.camera.camera2)
EXTRA=$(IFS=:; echo "${PKGS[*]}")
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${ARGS[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$EXTRA"
