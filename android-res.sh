#!/usr/bin/env bash
# Run by Maven: unpacks the AARs in target/aar onto the class path, makes R and the resources apk
# with Debian's aapt, and tells Robolectric where they are.
set -e
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aars" "$t/r"
mkdir -p "$t/r" "$t/classes/com/android/tools"
res=() pkgs=()
for a in "$t"/aar/*.aar; do
  d=$t/aars/$(basename "$a" .aar)
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
# Debian's aapt (v1) rejects three aapt2-only forms in the AARs' resources.
find "$t/aars" -path '*/res/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/"@id\//"@+id\//g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/r" -F "$t/resources.apk"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.garleto.garleto\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.apk" > "$t/classes/com/android/tools/test_config.properties"
