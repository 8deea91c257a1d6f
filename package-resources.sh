#!/usr/bin/env bash
# Does for Maven what Android's Gradle build does with AARs: puts their classes on the class path,
# links the app's, every AAR's and Capacitor's resources with Debian's aapt into target/resources.apk
# (read by Robolectric) and writes each library's R class. Argument: Capacitor's src/main folder.
set -euo pipefail
capacitor=$1
generated=target/generated-sources/r
rm -rf "$generated"
mkdir -p "$generated" target/classes
res=()
packages=com.getcapacitor.android
for file in target/aar/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar"
    unzip -q "$file" -d "$aar"
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -d "$aar/res" ]; then
        # aapt 1 does not know <id name="x"/> in values files.
        find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$aar/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    fi
done
# aapt 1 reads Android 14's resource table, not 15's.
(cd target/framework && zip -qr ../framework.zip resources.arsc AndroidManifest.xml)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -S "$capacitor/res" -A "$capacitor/assets" -I target/framework.zip --extra-packages "$packages" \
    -J "$generated" -F target/resources.apk
# The app's own R is the committed one.
rm "$generated/org/jalvera/tracktimer/R.java"
