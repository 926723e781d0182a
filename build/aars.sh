#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go into target/classes, and aapt
# links their resources with the app's into R classes and the resource apk that Robolectric reads.
set -e
t=target
res=(-S src/main/res)
pkgs=()
for aar in $t/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -q -o "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d $t/classes; fi
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
mkdir -p $t/generated-sources/r $t/tmp $t/classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lambda.video_downloader\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/classes/com/android/tools/test_config.properties
