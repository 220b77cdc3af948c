#!/bin/bash
# Builds target/aapt/resources.ap_ (app res + every AAR's res, app ids pinned by res/values/public.xml)
# and target/aapt/gen/<lib pkg>/R.java for each AAR that has an R.txt (ids = those in the APK).
# The app package's own generated R.java is deleted: the hand-written src/main/java/.../R.java is the app's R.
# Assets are src/main/assets plus the whole pinyin dictionary of Debian's rime-data-pinyin-simp
# (RimeData/pinyin_simp.dict.yaml, imported by yueliao.dict.yaml).
# usage: aapt.sh PROJECT_ROOT OUT_DIR AAR_DIR...     (AAR_DIR = folder holding one unpacked folder per AAR)
set -euo pipefail
APP=$1; OUT=$2; shift 2
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
DICT=${PINYIN_DICT:-/usr/share/rime-data/pinyin_simp.dict.yaml}
rm -rf "$OUT"; mkdir -p "$OUT/libres" "$OUT/gen"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }
[ -f "$DICT" ] || { echo "$DICT missing: apt-get install rime-data-pinyin-simp" >&2; exit 1; }
cp -r "$APP/src/main/assets" "$OUT/assets"
cp "$DICT" "$OUT/assets/RimeData/pinyin_simp.dict.yaml"
S_ARGS=(); PKGS=()
for root in "$@"; do
  for aar in "$root"/*/; do
    name=$(basename "$aar")
    [ -f "$aar/AndroidManifest.xml" ] || continue
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
      cp -r "$aar/res" "$OUT/libres/$name"
      S_ARGS+=(-S "$OUT/libres/$name")
    fi
    if [ -s "$aar/R.txt" ]; then
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
  done
done
# framework-res.apk of Debian is API 29: strip what newer AARs use that it does not know
# (android:lStar = API 31 attribute, used in androidx.core's color-state-list styleable)
grep -rl 'android:lStar' "$OUT/libres" | xargs -r sed -i '/android:lStar/d'
# aapt2 accepts <id name="x"/>, aapt v1 wants <item type="id" name="x"/>
grep -rl '<id ' "$OUT/libres" | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g'
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$APP/src/main/AndroidManifest.xml" | head -1)
EXTRA=$(IFS=:; echo "${PKGS[*]}")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$APP/src/main/AndroidManifest.xml" -S "$APP/src/main/res" "${S_ARGS[@]}" -A "$OUT/assets" \
  -I "$FW" -F "$OUT/resources.ap_" -J "$OUT/gen" --extra-packages "$EXTRA"
set +x
rm -f "$OUT/gen/${APP_PKG//.//}/R.java"
