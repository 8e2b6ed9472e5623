#!/usr/bin/env bash
# Resource step of the Maven build (exec-maven-plugin, phase generate-sources), run from a module folder.
#   $1 target dir   $2 file with the resolved .aar paths (dependency:build-classpath)   $3 package of the app's R class
# Needs: aapt, android-framework-res (Debian), unzip, perl.
set -euo pipefail
T=$1; LIST=$2; R_PKG=$3
EXTRA_PKGS=(app)                 # R for these and every AAR package, beside the app's own R
FW=/usr/share/android-framework-res/framework-res.apk    # API 29: the newest aapt v1 has
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"

# 1. Unpack every AAR; its classes.jar (and libs/*.jar) go into target/classes, so javac and surefire see them.
res=(-S src/main/res)
pkgs=("${EXTRA_PKGS[@]}")
IFS=: read -ra aars < "$LIST" || true
for aar in "${aars[@]}"; do
  d="$T/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# A library module (stubs/) only needs the AARs' classes.
if [ ! -f src/main/AndroidManifest.xml ]; then exit 0; fi

# 2. Rewrite the aapt2-only syntax found in AARs into what aapt v1 accepts.
if [ ${#aars[@]} -gt 0 ]; then
  # values: <id name=".."/>; a format on an android: attr (a redefinition to aapt v1); a fraction in <dimen>
  find "$T/aar" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
  # layouts etc.: aapt v1 wants @+id on a forward reference to an id declared later in the file
  find "$T/aar" -path '*/res/*' -name '*.xml' ! -path '*/res/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
fi

# 3. One aapt v1 run: the app's R and resources.ap_ (binary resources) for Robolectric.
#    First -S wins on a clash; --auto-add-overlay lets the later ones add new names.
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay --no-version-vectors --custom-package "$R_PKG" \
  -M src/main/AndroidManifest.xml -I "$FW" "${res[@]}" "${assets[@]}" \
  -J "$T/generated-sources/r" --output-text-symbols "$T" -F "$T/resources.ap_"

# 4. R for "app" and every AAR package: nested classes that extend the app R's (no full copy per package).
#    The JVM resolves a getstatic through superclasses, and javac still inlines the inherited constants.
app_r="$T/generated-sources/r/${R_PKG//.//}/R.java"
sed -i 's/public static final class /public static class /' "$app_r"
types=$(sed -n 's/^    public static class \([a-z]*\) {.*/\1/p' "$app_r")
for p in "${pkgs[@]}"; do
  [ "$p" = "$R_PKG" ] && continue
  f="$T/generated-sources/r/${p//.//}/R.java"; mkdir -p "$(dirname "$f")"
  { echo "package $p;"; echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends $R_PKG.R.$t {}"; done
    echo "}"; } > "$f"
done
