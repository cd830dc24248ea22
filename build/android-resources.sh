#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AARs that Maven copied to target/aars,
# links the app's and the libraries' resources with Debian's aapt, and lays out what javac,
# kotlinc and Robolectric read. Usage: android-resources.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
aar_dir=$target/aar
gen=$target/generated-sources/r
rm -rf "$aar_dir" "$gen" "$target/aar-classes"
mkdir -p "$aar_dir" "$gen" "$target/aar-classes" "$target/classes"

for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    python3 -m zipfile -e "$aar" "$aar_dir/$name"
    if [ -f "$aar_dir/$name/classes.jar" ]; then
        (cd "$target/aar-classes" && python3 -m zipfile -e "$aar_dir/$name/classes.jar" .)
    fi
    for lib in "$aar_dir/$name"/libs/*.jar; do
        [ -f "$lib" ] && (cd "$target/aar-classes" && python3 -m zipfile -e "$lib" .)
    done
done
rm -f "$target"/aar-classes/META-INF/MANIFEST.MF "$target"/aar-classes/META-INF/*.SF "$target"/aar-classes/META-INF/*.RSA "$target"/aar-classes/META-INF/*.DSA

# Three spots in the libraries' resources that this older aapt cannot read as they are.
find "$aar_dir" -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
find "$aar_dir" -path '*constraintlayout*/res/values/values.xml' -exec sed -i -E 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
find "$aar_dir" -path '*material*/res/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +

res_args=(-S "$base/src/main/res")
packages=()
for dir in "$aar_dir"/*/; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
    -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
# The checked-in R.java stays the app's R; its ids are pinned by res/values/public.xml.
rm -f "$gen/kr/co/rallelix/app/R.java"

(cd "$target/aar-classes" && jar cf "$target/aar-classes.jar" .)
cp -r "$target/aar-classes/." "$target/classes/"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=kr.co.rallelix.app
PROPS
