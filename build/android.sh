#!/bin/bash
# Run by Maven (pom.xml) at generate-sources, after it has copied the AARs to target/aar/<scope>.
# Puts each AAR's classes on the class path (test ones on the test class path), then links the
# app's resources with theirs through Debian's aapt into R classes and target/resources.ap_,
# which Robolectric reads through com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")/../target"
res=() packages=()
for aar in aar/*/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")")
    out=classes
    [[ $aar == aar/test/* ]] && out=test-classes
    mkdir -p $out
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd $out && jar xf "../$jar")
    done
    if [ -d "$dir/res" ] && [ $out = classes ]; then
        # Debian's aapt does not know the <id name="x"/> shorthand.
        sed -i 's/<id name=/<item type="id" name=/g' "$dir"/res/values*/*.xml 2>/dev/null || true
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
main=$(cd ../src/main && pwd)
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$main/res" "${res[@]}" \
    -A "$main/assets" -J generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
mkdir -p test-classes/com/android/tools
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_resource_apk=$PWD/resources.ap_
android_custom_package=edu.syvedor.ges
EOF
