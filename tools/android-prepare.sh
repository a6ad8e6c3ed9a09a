#!/usr/bin/env bash
# Android half of the Maven build; pom.xml runs it in generate-sources, after
# maven-dependency-plugin has copied every AAR dependency to target/aar-files/.
#   1. unpacks each AAR to target/aar/<name>/ and its classes.jar (+ libs/*.jar) into target/classes
#   2. links app + library resources with aapt v1 into target/resources.ap_ (ids of the app pinned by res/values/public.xml);
#      Robolectric takes activities/services/permissions from the manifest compiled into it
#   3. compiles the library R classes (androidx.core.R, androidx.compose.ui.R, ...) into target/classes;
#      the app's own R stays the hand-written src/main/java/<package>/R.java (checked against aapt's ids)
#   4. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
base=$(cd "${1:-.}" && pwd)
out=$(mkdir -p "${2:-$base/target}" && cd "${2:-$base/target}" && pwd)
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for tool in aapt unzip javac; do
  command -v "$tool" >/dev/null || { echo "android-prepare: $tool not found (apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$fw" ] || { echo "android-prepare: $fw not found (apt-get install -y android-framework-res)" >&2; exit 1; }

manifest=$base/src/main/AndroidManifest.xml
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n1)
rm -rf "$out/aar" "$out/aapt-gen" "$out/classes"   # classes: no stale library classes; compiled again below
mkdir -p "$out/aar" "$out/aapt-gen" "$out/classes" "$out/test-classes/com/android/tools"

res=() pkgs=()
for f in "$out"/aar-files/*.aar; do
  d=$out/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither <id name="x"/> nor android:lStar (API 31; framework-res here is API 29).
    # android_lStar keeps the field R.styleable.ColorStateListItem_android_lStar that androidx.core reads.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item name="\1" type="id"/>|g' \
      -e 's|<attr name="android:lStar"[[:space:]]*/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$d/res")
  fi
  # a library whose R.txt is empty never references its R class
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"); fi
done

aapt package -f -m --auto-add-overlay -M "$manifest" -I "$fw" \
  -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$out/aapt-gen" -F "$out/resources.ap_"

# Keep the hand-written app R: every id in it must be what aapt assigned.
generated=$out/aapt-gen/${app//.//}/R.java
handwritten=$base/src/main/java/${app//.//}/R.java
sed -n 's/.*int \([A-Za-z0-9_]*\) *= *\(0x[0-9a-fA-F]*\);.*/\1=\2;/p' "$handwritten" | while read -r field; do
  grep -q "int $field" "$generated" || { echo "android-prepare: $handwritten: $field differs from aapt (see res/values/public.xml)" >&2; exit 1; }
done
rm "$generated"
javac -nowarn -encoding UTF-8 -d "$out/classes" $(find "$out/aapt-gen" -name R.java)

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=$app
PROPS
echo "android-prepare: $(ls "$out"/aar-files/*.aar | wc -l) AARs, R for ${#pkgs[@]} library packages, $out/resources.ap_"
