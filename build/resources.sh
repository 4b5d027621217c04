#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, runs Debian's aapt over the app's and their
# resources to make R, and builds the empty native libJBUartNFC that CardReaderDevice loads.
set -euo pipefail
framework=$1
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/native
res=()
pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    unzip -q -o "$d/classes.jar" -d $t/classes
  fi
  if [ -d "$d/res" ]; then
    for v in "$d"/res/values*/values*.xml; do
      [ -f "$v" ] && sed -i -E -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
        -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' "$v"
    done
    res+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" | grep -a -c "${pkg//.//}/R\\$" >/dev/null; then
      pkgs+=("$pkg")
    fi
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" "${assets[@]}" -I "$framework" -J $t/generated-sources/r -F $t/resources.ap_
echo 'void JBUartNFC_loaded(void) {}' > $t/native/jbuartnfc.c
gcc -shared -fPIC -o $t/native/libJBUartNFC.so $t/native/jbuartnfc.c
