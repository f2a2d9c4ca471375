#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path and
# compiles the app's, Capacitor's and the AARs' resources with Debian's aapt for Robolectric.
set -e
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar/x target/gen target/assets
mkdir -p target/aar/x target/classes target/gen target/assets target/test-classes/com/android/tools
cp -r src/main/assets/. $cap/assets/. target/assets
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
    dir=target/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
    if [ -d "$dir/res" ]; then
        # aapt 1 reads <id name="x"/> only as <item type="id" name="x"/>.
        find "$dir/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
aapt package -f -m -J target/gen -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets --auto-add-overlay \
    --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk -F target/lyrchat.ap_
# The project's own R.java stays, with its numbers.
rm target/gen/com/jalrivik/lyrchat/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/target/lyrchat.ap_" \
    > target/test-classes/com/android/tools/test_config.properties
