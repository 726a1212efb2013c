#!/usr/bin/env bash
# Android build steps that Maven has no plugin for; run by exec-maven-plugin in generate-sources.
# Unpacks the aars, makes the database asset, builds native-lib and runs aapt (R and the
# resource apk that Robolectric reads).
set -euo pipefail
target=$1
src=src/main

# aars: classes.jar (and libs/*.jar) onto the classpath, res/ next to ours
mkdir -p "$target/classes" "$target/test-classes" "$target/aar"
res_args=()
for kind in main test; do
    [ "$kind" = main ] && out="$target/classes" || out="$target/test-classes"
    for aar in "$target"/aar-files/$kind/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
        done
        if [ "$kind" = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            res_args+=(-S "$dir/res")
        fi
    done
done

# assets: the database is built from its SQL text
mkdir -p "$target/assets"
cp -r "$src/assets/." "$target/assets/"
rm -f "$target/assets/ssf.csmdb"
sqlite3 "$target/assets/ssf.csmdb" < "$src/db/ssf.sql"

# native-lib for this machine, loaded by Common through java.library.path
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$target/native"
g++ -O2 -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libnative-lib.so" "$src/cpp/native-lib.cpp"

# R.java and the resource apk
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$src/AndroidManifest.xml" -S "$src/res" "${res_args[@]}" -A "$target/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat:android.support.constraint \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

# where Robolectric finds the manifest and the resources
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/$src/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.melsaro.ssf
PROPS
