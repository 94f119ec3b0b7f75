#!/usr/bin/env bash
# Does for the Maven build what Android's Gradle plugin would: unpacks the AARs that Maven copied, puts their
# classes on the class path, compiles the app's res with the libraries' res by Debian's aapt into target/app.apk,
# writes R for the app, for rs2022 and for each library with the app's ids, and points Robolectric at the APK.
# Usage (from the project's root, as the pom runs it): bash build/android-res.sh <target dir>
set -euo pipefail
T=$1
X=$T/aar-x
rm -rf "$X" "$T/r" "$T/generated-sources/r"
mkdir -p "$X" "$T/r/lib" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res=()
for a in "$T"/aar/*.aar "$T"/test-aar/*.aar; do
    d=$X/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    out=$T/classes
    case $a in */test-aar/*) out=$T/test-classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        # aapt reads the forms of aapt2 that these libraries use only when written in its own way.
        find "$d/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]+") format="[^"]+"#\1#g' \
            -e 's#<attr format="[^"]+" (name="android:)#<attr \1#g' \
            -e 's#"@id/#"@+id/#g' {} +
    fi
    if [ -s "$d/R.txt" ]; then
        pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        cat "$d/R.txt" >> "$T/r/lib/$pkg"
    fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
    -J "$T/generated-sources/r" --custom-package tri.gcon.fecava2022 --extra-packages rs2022 \
    --output-text-symbols "$T/r" -F "$T/app.apk"

# Each library's R holds the symbols of its own R.txt, with the values that the app's R.txt gives them.
for f in "$T"/r/lib/*; do
    pkg=$(basename "$f")
    mkdir -p "$T/generated-sources/r/${pkg//.//}"
    awk -v pkg="$pkg" '
        NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; typ[$2 " " $3] = $1; next }
        ($2 " " $3) in val && !seen[$2 " " $3]++ {
            cls[$2] = cls[$2] "        public static " typ[$2 " " $3] " " $3 " = " val[$2 " " $3] ";\n" }
        END {
            print "package " pkg ";\n\npublic final class R {"
            for (c in cls) print "    public static final class " c " {\n" cls[c] "    }"
            print "}"
        }' "$T/r/R.txt" "$f" > "$T/generated-sources/r/${pkg//.//}/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.apk
android_custom_package=tri.gcon.fecava2022
EOF
