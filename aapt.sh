#!/bin/sh
# Called by Maven (exec plugin) with the paths of the AARs as $1 and the build directory as $2.
# Unpacks every AAR on it: its classes go to <build>/classes (<build>/test-classes for androidx.test),
# its res/ to <build>/aars/<group>-<name>/res. Then Debian's aapt makes R for the app and each library
# package, and the compiled resources apk that Robolectric loads.
set -e
target=$2
gen=$target/generated-sources/r
mkdir -p $target/classes $target/test-classes $target/aars $gen
res="-S src/main/res"
IFS=:
for f in $1; do
    case "$f" in *.aar) ;; *) continue ;; esac
    name=$(basename "$(dirname "$(dirname "$(dirname "$f")")")")-$(basename "$f" .aar)
    dir=$target/aars/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$f" -d "$dir"
        case "$f" in */androidx/test/*) classes=$target/test-classes ;; *) classes=$target/classes ;; esac
        [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]; }
    fi
    [ -n "$(ls "$dir/res" 2>/dev/null)" ] && res="$res -S $dir/res"
done
unset IFS
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $gen -F $target/resources.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.v7.preference:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.compat
