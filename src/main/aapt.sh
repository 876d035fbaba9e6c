#!/usr/bin/env bash
# Build step run by the pom: unpacks each AAR's classes into the class output, then links the app's
# resources (and those of the AARs, whose R classes their code reads) with Debian's aapt into R.java
# and a resource APK that Robolectric loads.
# Arguments: framework-res.apk, AAR folder, class output folder, R.java folder, resource APK.
set -euo pipefail
framework=$1 aars=$2 classes=$3 gen=$4 apk=$5
mkdir -p "$classes" "$gen"
res_args=() packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -x 'META-INF/*' -d "$classes" > /dev/null 2>&1
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt predates the <id name=".."/> form of newer AARs: spell it as an id item.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    ${extra:+--extra-packages "$extra"} \
    -I "$framework" -J "$gen" -F "$apk"
