#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AAR dependencies onto the class paths and makes R
# (and target/resources.ap_ for Robolectric) with Debian's aapt from src/main/res and the AARs' res/.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/classes $T/test-classes $T/generated-sources/r
res_args=()
packages=()
unpack() { # $1 = aar file, $2 = classes folder
    local name d
    name=$(basename "$1" .aar)
    d=$T/aar/x/$name
    unzip -qo "$1" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 wants <item type="id" .../> where newer tools write <id .../>
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$d/res")
        packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
}
for aar in $T/aar/main/*.aar; do [ -f "$aar" ] && unpack "$aar" $T/classes; done
for aar in $T/aar/test/*.aar; do [ -f "$aar" ] && unpack "$aar" $T/test-classes; done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" ${extra:+--extra-packages "$extra"} -I $FRAMEWORK -F $T/resources.ap_
