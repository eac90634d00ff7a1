#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied, puts their classes beside the app's (test AARs beside
# the tests'), and has Debian's aapt make every R class and the resource apk that Robolectric loads.
set -euo pipefail
t=target
rm -rf $t/aar && mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=() packages=
for scope in main test; do
    out=$t/classes; [ $scope = test ] && out=$t/test-classes
    for aar in $(find $t/aars-$scope -name '*.aar' 2>/dev/null); do
        dir=$t/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $out -x 'META-INF/*'
        done
        [ $scope = main ] || continue
        if [ -d "$dir/res" ]; then
            # aapt v1 reads neither aapt2's <id/> form nor the API 31 attribute android:lStar.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#name="android:lStar"#name="android_lStar" format="float"#g' {} +
            res+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" --extra-packages ${packages#:} -J $t/generated-sources/r -F $t/resources.ap_
