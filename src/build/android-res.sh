#!/bin/bash
# Runs after maven-dependency-plugin copied every AAR to target/aar-files/{main,test}/.
#  0. unzips each AAR to target/aars/<artifact>-<version>/ (test-only ones to target/test-aars/);
#  1. puts each AAR's classes.jar (and libs/*.jar) classes into target/classes (so kotlinc,
#     javac and surefire see them: the output directory is always on Maven's class paths);
#  2. runs aapt (v1, Debian) over src/main/res + every AAR's res/ to make R.java for the app
#     package and for every AAR package, and the binary resource apk; the app's R.java goes to
#     generated-sources/app-r, the only R that kotlinc reads (javac compiles them all);
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources).
# usage: android-res.sh <basedir> <build-dir> <res-dir> <manifest> <app-package>
set -euo pipefail
BASEDIR=$1; TARGET=$2; RES=$3; MANIFEST=$4; APP_PKG=$5
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARS=$TARGET/aars
TEST_AARS=$TARGET/test-aars
GEN=$TARGET/generated-sources/r
APP_R=$TARGET/generated-sources/app-r/${APP_PKG//.//}
OUT=$TARGET/android
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }
rm -rf "$GEN" "$APP_R" "$OUT" "$AARS" "$TEST_AARS"; mkdir -p "$GEN" "$APP_R" "$OUT/assets" "$TARGET/classes" "$TARGET/test-classes/com/android/tools"

# 0. unzip the AARs
unzip_aars() { # dir-of-.aar-files dest
  [ -d "$1" ] || return 0
  mkdir -p "$2"
  for f in "$1"/*.aar; do [ -f "$f" ] && unzip -qo "$f" -d "$2/$(basename "$f" .aar)"; done
}
unzip_aars "$TARGET/aar-files/main" "$AARS"
unzip_aars "$TARGET/aar-files/test" "$TEST_AARS"

# 1. classes
extract() { # dir-of-aars dest
  [ -d "$1" ] || return 0
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
  done
  rm -rf "$2/module-info.class" "$2/META-INF/versions" "$2"/META-INF/*.SF "$2"/META-INF/*.RSA "$2"/META-INF/*.DSA
}
extract "$AARS" "$TARGET/classes"
extract "$TEST_AARS" "$TARGET/test-classes"

# 2. aapt
# aapt v1 does not know AAPT2's short form <id name="x"/> (lifecycle 2.3, savedstate 1.1 use it)
grep -rl --include='*.xml' '<id ' "$AARS"/*/res/values* 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' || true
# aapt v1 refuses a format on a framework attr inside <declare-styleable> ("Attribute android:alpha has
# already been defined", constraintlayout 2.0.4): drop the format there
grep -rl --include='*.xml' 'name="android:' "$AARS"/*/res/values* 2>/dev/null | xargs -r sed -i -E \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' || true
# aapt v1 wants an id declared (@+id) before a layout refers to it with @id (material 1.4.0's layouts)
grep -rl --include='*.xml' '"@id/' "$AARS"/*/res/layout* 2>/dev/null | xargs -r sed -i 's#"@id/#"@+id/#g' || true
res_args=()
[ -d "$RES" ] && res_args+=(-S "$RES")
pkgs=()
for d in "$AARS"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$OUT/assets/"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && pkgs+=("$p")
done
[ -d "$BASEDIR/src/main/assets" ] && cp -r "$BASEDIR/src/main/assets/." "$OUT/assets/"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK" "${res_args[@]}" -A "$OUT/assets" \
  -J "$GEN" -F "$OUT/resources.ap_" --output-text-symbols "$OUT" \
  --custom-package "$APP_PKG" --extra-packages "$extra"
mv "$GEN/${APP_PKG//.//}/R.java" "$APP_R/"

# 3. Robolectric's test config (binary resource mode)
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$MANIFEST
android_merged_resources=$RES
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
EOP
echo "android-res.sh: $(echo "${res_args[@]}" | grep -o -- '-S' | wc -l) res dirs, $(echo "$extra" | tr ':' '\n' | wc -l) extra R packages"
