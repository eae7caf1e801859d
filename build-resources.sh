#!/bin/bash
# Run by Maven (antrun) after copy-dependencies: unpacks each AAR in target/aars, puts its jars'
# classes in target/classes and builds R for the app and every AAR with Debian's aapt.
set -e
cd "$(dirname "$0")"
top=$PWD
mkdir -p target/classes target/r
res=() packages=()
for aar in target/aars/*.aar; do
    dir=$top/${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$top/$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd target/classes && jar xf "$jar"); fi
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 does not know <id name=".."/> in values files
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --extra-packages "$extra" \
    -J target/r -F target/resources.ap_
javac -nowarn -encoding UTF-8 -d target/classes $(find target/r -name R.java)
