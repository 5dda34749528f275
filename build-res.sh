#!/bin/sh
# Puts the AARs that Maven copied on the class path and makes R and the resource apk with Debian's aapt2.
set -e
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/res $T/generated-sources/r
mkdir -p $T/aar $T/res $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
links=""
packages=""
for aar in $T/aars-main/*.aar $T/aars-test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -qo "$aar" -d "$dir"
    classes=$T/classes
    case "$aar" in $T/aars-test/*) classes=$T/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d "$classes"
    done
    [ "$classes" = $T/classes ] || continue
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o $T/res/$name.zip
        links="$links -R $T/res/$name.zip"
    fi
    if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages${packages:+:}$package"
    fi
done
aapt2 compile --dir src/main/res -o $T/res/app.zip
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay $links -R $T/res/app.zip \
    --extra-packages "$packages" --java $T/generated-sources/r -A src/main/assets -o $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.obrono.app
PROPS
