#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes beside the app's, and runs Debian's aapt
# for R (the app's and each library's) and the resource APK that Robolectric reads.
# Usage: build/android.sh <aars dir> <classes dir> <test-classes dir> <R dir> <target dir>
set -euo pipefail
aars=$1 classes=$2 testClasses=$3 rDir=$4 target=$5
mkdir -p "$classes" "$testClasses" "$rDir"
res=() pkgs=()
for aar in $(find "$aars" -name '*.aar' | sort); do
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    fi
    case $aar in
        */androidx/*) out=$testClasses ;;
        *) out=$classes
           [ -d "$dir/res" ] && res+=(-S "$dir/res")
           pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)") ;;
    esac
    [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$dir/classes.jar")
done
aapt package -f -m -J "$rDir" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
mkdir -p "$testClasses/com/android/tools"
cat > "$testClasses/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.mivorio.dev900778.app1067547
PROPS
