#!/usr/bin/env bash
# Puts the AARs' classes on the class path and builds R and the resources apk with Debian's aapt2.
# Called by the pom (antrun, generate-sources) as: aar-res.sh <basedir> <target dir>
set -euo pipefail
base=$1; target=$2
aar=$target/aar; unpacked=$target/aar-unpacked; res=$target/res; gen=$target/generated-sources/r
rm -rf "$unpacked" "$res" "$gen"
mkdir -p "$unpacked" "$res/flat" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

unpack() { # <aar> <classes dir>
    local dir=$unpacked/$(basename "$1" .aar)
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*' || true
    done
}
for f in "$aar"/*.aar; do unpack "$f" "$target/classes"; done
for f in "$target"/aar-test/*.aar; do [ -f "$f" ] && unpack "$f" "$target/test-classes"; done

libs=()
for dir in "$unpacked"/*/; do
    name=$(basename "$dir")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$res/flat/$name.zip"
        libs+=(-R "$res/flat/$name.zip")
    fi
done
aapt2 compile --dir "$base/src/main/res" -o "$res/flat/app.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
    --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
    --java "$gen" -o "$res/resources.apk" "${libs[@]}" -R "$res/flat/app.zip" \
    --extra-packages android.support.compat:android.support.mediacompat:android.support.coordinatorlayout:android.support.transition:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.v7.cardview:android.support.design:com.afollestad.materialdialogs:com.afollestad.materialdialogs.commons:me.zhanghai.android.materialprogressbar:com.melnykov.fab:com.rengwuxian.materialedittext:com.astuetz.pagerslidingtabstrip:com.transitionseverywhere

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$res/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=apps.ipsofacto.swiftopen
PROPS
