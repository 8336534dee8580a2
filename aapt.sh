#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path, and has Debian's aapt make R and the resource table from
# the app's manifest and res/ with the libraries' res. AndroidX's res are left out: only its
# classes are needed (easypermissions loads them).
set -eu
cd "$(dirname "$0")"
out=target
rm -rf "$out/aar/x" "$out/generated-sources/r"
mkdir -p "$out/aar/x" "$out/aar/test-classes" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

res=(-S src/main/res)
packages=()
for aar in "$out"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar/x/$name"
    unzip -q -o "$aar" -d "$dir"
    classes="$out/aar/test-classes"
    [ -e "$out/aar/main/$name.aar" ] && classes="$out/classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ "$classes" = "$out/classes" ] && [ "${name#androidx.}" = "$name" ] && [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=ru.norrimex.podscontrol
EOF
