#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, and Debian's aapt
# builds R (for the app and for every library package) and target/resources.ap_ from src/main/res and the
# libraries' res folders. androidx res folders clash with the support library's attributes and are left out;
# their packages still get an R.
set -e
cd "$(dirname "$0")/.."
out=target/aar-x
rm -rf "$out"; mkdir -p "$out" target/classes target/generated-sources/r
res=""; pkgs=""
for aar in target/aar/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$out/$name"
  (cd "$out/$name" && unzip -qo "../../../$aar" classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true)
  [ -f "$out/$name/classes.jar" ] && (cd target/classes && unzip -qo "../aar-x/$name/classes.jar" || true)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/$name/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
  case "$name" in androidx.*) ;; *) [ -d "$out/$name/res" ] && res="$res -S $out/$name/res" ;; esac
done
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
  -J target/generated-sources/r -F target/resources.ap_ --extra-packages "${pkgs#:}"
