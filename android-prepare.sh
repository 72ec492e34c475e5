#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the classes of every AAR that maven-dependency-plugin
# copied (runtime ones into target/classes, test-only ones into target/test-classes), then packages
# src/main/res with the AARs' res/ into target/resources.ap_ and writes the libraries' R classes
# into the folder given as $1. Needs unzip, aapt and android-framework-res (Debian).
set -euo pipefail
gen="$1"
work=target/aar
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" target/classes target/test-classes
res=() pkgs=()

unpack() { # $1: AAR, $2: where its classes go, $3: "res" to package its resources
    local dir="$work/$(basename "$1" .aar)"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    if [ "${3:-}" = res ] && [ -d "$dir/res" ]; then
        # aapt 10 wants <item type="id"> in values, and knows no android:lStar (API 31).
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' \
            -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ "${3:-}" = res ] && [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}

for aar in target/aars/main/*.aar; do unpack "$aar" target/classes res; done
for aar in target/aars/test/*.aar; do
    [ -f "target/aars/main/$(basename "$aar")" ] || unpack "$aar" target/test-classes
done

rm -rf target/classes/META-INF target/test-classes/META-INF

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    --extra-packages "$extra" \
    -J "$gen" -F target/resources.ap_
# The app's own R.java is the one in src/main/java.
rm -f "$gen/com/renbevan/template/R.java"
