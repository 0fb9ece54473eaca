#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): puts each unpacked AAR's classes on the
# class path (target/classes) and compiles the app's resources together with the AARs' through
# Debian's aapt, giving target/app.ap_ (with the AARs' assets) and the R classes in
# target/generated-sources/r.
set -euo pipefail
T="$1"; ROOT="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r"
res_args=(); link_args=(); packages=(com.melnovio.common com.tordevio.core)
for f in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  [ -d "$d" ] || { mkdir -p "$d" && (cd "$d" && jar xf "$f"); }
done
for aar in "$T"/aar/*/; do
  name=$(basename "$aar")
  if [ ! -f "$T/classes/.aar-$name" ]; then
    mkdir -p "$T/aar-classes"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
      [ -f "$jar" ] && (cd "$T/aar-classes" && jar xf "$jar")
    done
    rm -rf "$T/aar-classes/META-INF/"*.kotlin_module 2>/dev/null || true
    cp -a "$T/aar-classes/." "$T/classes/"
    touch "$T/classes/.aar-$name"
  fi
  if [ -d "$aar/res" ]; then
    # Debian's aapt does not read the <id name="x"/> shorthand, a format on an android: attr,
    # nor an @id/ that a layout declares further down
    find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$aar/res" -name '*.xml' -path '*layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$aar/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
  if [ -d "$aar/assets" ]; then link_args+=(-A "$aar/assets"); fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
# aapt2: aapt v1 needs attr as the first type ("First type is not attr!"), while the ids the code
# holds as numbers (res/values/public.xml) put anim first and attr at 0x04
rm -rf "$T/res-compiled"; mkdir -p "$T/res-compiled"
for d in "${res_args[@]}"; do
  [ "$d" = -S ] && continue
  z="$T/res-compiled/$(basename "$(dirname "$d")").zip"
  aapt2 compile --dir "$d" -o "$z"; link_args+=(-R "$z")
done
aapt2 compile --dir "$ROOT/src/main/res" -o "$T/res-compiled/app.zip"
aapt2 link --auto-add-overlay "${link_args[@]}" -R "$T/res-compiled/app.zip" \
  --manifest "$ROOT/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  --java "$T/generated-sources/r" -o "$T/app.ap_" --extra-packages "$extra"
# ButterKnife's R2: the same ids as com.melnovio.common.R
r="$T/generated-sources/r/com/melnovio/common"
sed 's/public final class R /public final class R2 /; s/private R()/private R2()/' "$r/R.java" > "$r/R2.java"
