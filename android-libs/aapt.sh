#!/usr/bin/env bash
# Makes R.java for the app and every Android library with resources, and target/resources.ap_
# for Robolectric, with Debian's aapt against Debian's framework-res.apk.
set -euo pipefail
aars=android-libs/target/aar
args=() packages=com.lanvino.common
for dir in "$aars"/*/; do
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
    args+=(-S "$dir/res")
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/resources.ap_ --extra-packages "$packages"
