#!/usr/bin/env bash
# Compiles src/main/res + the res/ of every unpacked compile/runtime AAR with Debian's aapt:
#  - ids of the app's own resources are pinned to the committed R.java (public.xml generated from it)
#  - R classes are generated for the library packages only (the app keeps its committed R.java)
#  - target/aapt/resources.ap_ + a test_config.properties telling Robolectric where it is
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; RES=src/main/res; MANIFEST=src/main/AndroidManifest.xml
RJAVA=src/main/java/mch/pavel/liedetector/R.java
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aapt/public/values $T/generated-sources/aapt $T/test-classes/com/android/tools

# public.xml from R.java. R field names have '_' where style names have '.', so the real style names are looked up;
# ids are also declared as <item type="id">, as aapt creates @+id ids only after applying <public>.
# aapt refuses a <public> for a resource that res/ does not define, so only defined ones (and every id) get one.
styles=$(cat $RES/values*/*.xml | grep -o '<style[^>]*name="[^"]*"' | sed 's/.*name="//;s/"$//' | tr '\n' ' ' || true)
defined=$( (for f in $RES/*/*; do d=$(basename "$(dirname "$f")"); n=$(basename "$f"); echo "${d%%-*}/${n%%.*}"; done
  cat $RES/values*/*.xml | grep -o '<[a-z]*[^>]*name="[^"]*"' | sed 's/^<\([a-z]*\).*name="\([^"]*\)"/\1\/\2/') | tr '\n' ' ')
awk -v styles="$styles" -v defined="$defined" '
  BEGIN { n = split(styles, s, " "); for (i = 1; i <= n; i++) { k = s[i]; gsub(/\./, "_", k); real[k] = s[i] }
          n = split(defined, d, " "); for (i = 1; i <= n; i++) has[d[i]] = 1
          print "<resources>" }
  /static final class/ { for (i = 1; i < NF; i++) if ($i == "class") type = $(i + 1) }
  /static final int [A-Za-z0-9_]+ *= *0x/ {
    match($0, /int [A-Za-z0-9_]+/); name = substr($0, RSTART + 4, RLENGTH - 4)
    match($0, /0x[0-9a-fA-F]+/); id = substr($0, RSTART, RLENGTH)
    if (type == "style" && (name in real)) name = real[name]
    if (type != "id" && !((type "/" name) in has)) next
    printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, name, id
    if (type == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", name }
  END { print "</resources>" }' $RJAVA > $T/aapt/public/values/public.xml
# aapt wants attr as the first type (0x7f01), which R.java gives to anim: anim is pinned to the free 0x7f02 here,
# and tools/swap_types.py swaps the two types back once aapt is done.
sed -i 's/type="anim" \(.*\)id="0x7f01/type="anim" \1id="0x7f02/' $T/aapt/public/values/public.xml

# unzip every AAR copied by maven-dependency-plugin; its classes go to target/classes (test AARs: target/test-classes)
for aar in $T/aar/*/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  case $aar in $T/aar/test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  # aapt2-only syntax that aapt 1 rejects: <id name=".."/> and a format on a reference to an android: attr
  find "$d" -path '*/res/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"[ ]*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  mkdir -p $out; for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi; done
done

# library res dirs and packages (test-scoped AARs are left out)
libres=(); pkgs=()
for d in $T/aar/compile/*/ $T/aar/runtime/*/; do
  if [ -d "$d/res" ]; then libres+=(-S "$d/res"); fi
  pkgs+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | sed 's/package="//;s/"//'))
done
pkgs=($(printf '%s\n' "${pkgs[@]}" | sort -u))
extra=$(printf '%s\n' "${pkgs[@]:1}" | paste -sd: -)

# one resource table for app + libraries; R.java only for the library packages (--custom-package takes the
# first one, so none is written for the app package)
rm -rf $T/generated-sources/aapt/*
aapt package -f --auto-add-overlay \
  -M $MANIFEST -I $FRAMEWORK \
  -S $RES -S $T/aapt/public "${libres[@]}" \
  -m -J $T/generated-sources/aapt --custom-package "${pkgs[0]}" --extra-packages "$extra" \
  -F $T/aapt/resources.ap_
python3 tools/swap_types.py $T/aapt/resources.ap_ $T/generated-sources/aapt 0x01 0x02

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$PWD/$T/aapt/resources.ap_
PROPS
