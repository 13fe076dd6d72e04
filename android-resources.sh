#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path, and has Debian's aapt make R and the resource package that
# Robolectric loads (see src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
target=target
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # unpack AAR $1 into dir $2 and its classes.jar into $3
    rm -rf "$2" && mkdir -p "$2"
    (cd "$2" && jar xf "$1")
    if [ -f "$2/classes.jar" ]; then (cd "$3" && jar xf "$2/classes.jar"); fi
    rm -rf "$3/META-INF"
}

res_dirs=()
for aar in "$PWD/$target"/aars/*.aar; do
    dir="$PWD/$target/aar/$(basename "$aar" .aar)"
    unpack "$aar" "$dir" "$PWD/$target/classes"
    if [ -d "$dir/res" ]; then res_dirs+=(-S "$dir/res"); fi
done
for aar in "$PWD/$target"/test-aars/*.aar; do
    unpack "$aar" "$PWD/$target/test-aar/$(basename "$aar" .aar)" "$PWD/$target/test-classes"
done

# The R packages that the libraries' own code reads.
extra=com.google.zxing.client.android:android.support.design:android.support.v7.appcompat
extra+=:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.v7.cardview
extra+=:android.support.transition:android.support.compat

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_dirs[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
