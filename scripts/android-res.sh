#!/usr/bin/env bash
# Build step (called by the pom in generate-sources): puts the unpacked AARs' classes on the class path and
# runs aapt over the app's res and every AAR's res, writing R for each package and the resource package
# that Robolectric loads (target/resources.ap_, named in com/android/tools/test_config.properties).
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=() pkgs=com.eltevel.imagebrowser
for a in $T/aar/*.aar; do
    d=${a%.aar}/
    [ "$a" -nt "$d" ] && rm -rf "$d" && unzip -qo "$a" -d "$d"
    for j in "$d"classes.jar "$d"libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*' 'module-info.class' 2>/dev/null || true
    done
    if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
        res+=(-S "$d"res)
        pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.eltevel.wechat
PROPS
# The tree holds its own copy of the generated Manifest class (same permission names).
rm -f $T/generated-sources/r/com/eltevel/wechat/Manifest.java
