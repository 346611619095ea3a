#!/usr/bin/env bash
# Run by Maven (generate-sources), after the AndroidX AARs are copied into target/aar: unpacks each
# and puts its classes.jar into target/classes, makes R for the app and the AARs with Debian's aapt, and
# packs the resources for Robolectric (target/resources.ap_, named in test_config.properties).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
mkdir -p "$t/classes/com/android/tools" "$t/generated-sources/r"
res=(-S "$root/src/main/res")
pkgs=()
for a in "$t"/aar/*.aar; do
    d=${a%.aar}
    rm -rf "$d" && unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes"; fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # Debian's aapt knows ids only in the older form <item type="id" name="..."/>.
        sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values*/*.xml
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
# Android 10's attributes lack the foreground service type "microphone" (API 30): aapt gets the
# manifest without it; Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="microphone"//' "$root/src/main/AndroidManifest.xml" > "$t/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M "$t/AndroidManifest.xml" \
    "${res[@]}" -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
cat > "$t/classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=cn.sollelor.fenbeiyi
END
