#!/usr/bin/env bash
# Part of the Maven build (generate-sources): puts each unpacked AAR's classes on the class path
# and runs Debian's aapt once over the app's res/ and the libraries' res/, which makes every
# R class and the resource package that Robolectric loads (test_config.properties).
set -euo pipefail
target=$1
framework=$2
gen=$target/generated-sources/r
config=$target/test-classes/com/android/tools
mkdir -p "$target/classes" "$target/aar-test" "$gen" "$config"
res=()
pkgs=()
for a in "$target"/aar/*.aar; do
    name=$(basename "$a" .aar)
    d=$target/aar/$name
    [ -d "$d" ] || unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        dest=$target/classes
        [ "$name" = androidx.test.monitor ] && dest=$target/aar-test
        unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/*'
    fi
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # androidx.cardview's R.java is part of the app's sources.
        [ "$pkg" = androidx.cardview ] || pkgs+=("$pkg")
        # The old support library's resources repeat androidx 1.0's: only its R classes are made.
        case $pkg in android.support.*) ;; *) res+=(-S "$d/res") ;; esac
    fi
done
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$target/resources.ap_"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=co.com.nordalia.inversiones
PROPS
