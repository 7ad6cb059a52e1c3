#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in target/aar, puts
# their classes on the class paths, and builds the resource table (target/resources.ap_) and the
# libraries' R classes with Debian's aapt. The app's own R.java is the committed one.
set -euo pipefail
t=target
gen=$t/generated-sources/r
rm -rf "$t/aar-unpacked" "$gen"
mkdir -p "$t/aar-unpacked" "$gen" "$t/classes" "$t/test-classes"

unpack() { # aar, folder its classes go to; leaves d at the AAR's unpacked folder
    d=$t/aar-unpacked/$(basename "$1" .aar)
    unzip -q -o "$1" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    return 0
}

res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/compile/*.aar "$t"/aar/runtime/*.aar; do
    unpack "$aar" "$t/classes"
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    if [ -d "$d/res" ]; then
        # aapt 10 does not know <id name="x"/>
        find "$d/res" -name '*.xml' -path '*values*' \
            -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$d/res")
    fi
done
for aar in "$t"/aar/test/*.aar; do
    unpack "$aar" "$t/test-classes"
done

# aapt 10 rejects foregroundServiceType="specialUse" (API 34); Robolectric reads the real manifest
mkdir -p "$t/aapt"
sed 's/ *android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$t/aapt/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$t/aapt/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$t/resources.ap_" -J "$gen" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm "$gen/shop/robinsonai/cryptoconnect/R.java"
