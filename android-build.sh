#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project's root: does the Android build steps that Maven has no
# plugin for here. Fetches Capacitor Android's source from npm, unpacks the AARs that the dependency plugin
# copied to target/aar (classes into target/classes or target/test-classes), then lets Debian's aapt make
# R.java for the app, Capacitor and each library, and the resource apk that Robolectric reads.
set -euo pipefail
capacitor_version="$1"
target=target
capacitor="$target/capacitor/package/capacitor"
framework=/usr/share/android-framework-res/framework-res.apk

if [ ! -d "$capacitor" ]; then
    mkdir -p "$target/capacitor"
    (cd "$target/capacitor" && npm pack --silent "@capacitor/android@$capacitor_version" >/dev/null \
        && tar xzf "capacitor-android-$capacitor_version.tgz")
fi

unpack() { # AAR folder, where its classes go
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        folder="${aar%.aar}"
        rm -rf "$folder" && unzip -qo "$aar" -d "$folder"
        for jar in "$folder"/classes.jar "$folder"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        if [ -d "$folder/res" ]; then
            # aapt v1 rejects <id name="x"/> in values
            find "$folder/res" -name '*.xml' -exec sed -i -E 's#<id name=#<item type="id" name=#g' {} +
        fi
    done
}
mkdir -p "$target/classes" "$target/test-classes"
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

resources=(-S src/main/res -S "$capacitor/src/main/res")
packages=com.getcapacitor.android
for folder in "$target"/aar/main/*/; do
    [ -d "$folder/res" ] && resources+=(-S "$folder/res")
    packages+=":$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$folder/AndroidManifest.xml" | head -n 1)"
done

rm -rf "$target/assets" && mkdir -p "$target/assets" "$target/generated-sources/r"
cp -r "$capacitor/src/main/assets/." src/main/assets/. "$target/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${resources[@]}" \
    -A "$target/assets" -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"
