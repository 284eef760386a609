#!/usr/bin/env bash
# generate-sources step (run by exec-maven-plugin): the AARs that maven-dependency-plugin copied
# to target/aars/{main,test} are unpacked; their classes.jar (+ libs/*.jar) go into target/classes
# or target/test-classes (so Maven's compile/test class paths see them); aapt links the app's and
# the libraries' res into target/resources.ap_ and writes R.java for the app and every library
# package; Robolectric is told where everything is via com/android/tools/test_config.properties.
set -euo pipefail
B=$(cd "$(dirname "$0")/.." && pwd); T=$B/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in "$T/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    [ $scope = test ] && [ -e "$T/aars/main/$(basename "$aar")" ] && continue   # test scope = test-only AARs
    d=$T/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -q -o "$j" -d "$out"
    done
    if [ -s "$d/R.txt" ]; then        # library declares resources -> link them, generate its R
      if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        # aapt v1 (API 29) cannot read some aapt2-era syntax in library res: patch a copy
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e '/<attr name="android:lStar"\/>/d' {} +
      fi
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
# manifest for aapt and Robolectric: the app's plus the <activity> elements of all AARs (e.g. ComponentActivity
# from ui-test-manifest, which createComposeRule() starts); no full manifest merge
ACTS=$(perl -0777 -ne 'print "$1\n" while /(<activity\b[^>]*?\/>|<activity\b[^>]*>.*?<\/activity>)/gs' "$T"/aar/*/AndroidManifest.xml \
  | sed -E 's/tools:[A-Za-z]+="[^"]*"//g; s/\$\{applicationId\}/'"$APP_PKG"'/g') \
  perl -0777 -pe 's#</application>#$ENV{ACTS}\n    </application>#' "$B/src/main/AndroidManifest.xml" > "$T/AndroidManifest.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -M "$T/AndroidManifest.xml" $([ -d "$B/src/main/res" ] && echo -S "$B/src/main/res") "${res[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"
# core's code reads R.styleable.ColorStateListItem_android_lStar (API 31 attr, dropped above):
# alias it to the index of the library's own app:lStar
find "$T/generated-sources/r" -name R.java -exec sed -i -E \
  's/^([[:space:]]*)public static (final )?int ColorStateListItem_lStar ?= ?([0-9]+);/&\n\1public static \2int ColorStateListItem_android_lStar=\3;/' {} +
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
