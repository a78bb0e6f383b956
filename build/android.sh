#!/usr/bin/env bash
# Does for the Maven build what Android's Gradle plugin does: puts the classes of the AARs that
# maven-dependency-plugin copied into target/aar on the class paths, links the app's and the
# libraries' resources with aapt2 (ids pinned to those of the committed R.java), compiles the
# libraries' R classes, and tells Robolectric where the manifest and resource table are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" "$t/flat" "$t/r"
mkdir -p "$t/aar-x" "$t/flat" "$t/r" "$t/classes/com/android/tools" "$t/test-classes"
overlays=() packages=()
for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar) dir="$t/aar-x/$(basename "$aar" .aar)"
  classes="$t/test-classes"
  [ -e "$t/aar/main/$name.aar" ] && classes="$t/classes"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # unzip exits 1 on a warning, such as an empty classes.jar
    [ ! -e "$jar" ] || unzip -qo "$jar" -d "$classes" || [ $? -eq 1 ]
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$t/flat/$name.zip"
    overlays+=(-R "$t/flat/$name.zip")
  fi
done
aapt2 compile --dir src/main/res -o "$t/flat/app.zip"
# Every id of the committed R.java stays as it is.
sed -n 's/.*class \([a-z]*\) {.*/\1/p; s/.*int \([A-Za-z0-9_]*\)=\(0x[0-9a-f]*\);.*/\1 \2/p' \
  src/main/java/com/ixrevo/monkeyai/R.java |
  awk 'NF==1 {type=$1; next} {print "com.ixrevo.monkeyai:" type "/" $1 " = " $2}' > "$t/stable-ids.txt"
aapt2 link -I "$t/android-all-14.jar" --manifest src/main/AndroidManifest.xml --warn-manifest-validation \
  --stable-ids "$t/stable-ids.txt" --auto-add-overlay "${overlays[@]}" -R "$t/flat/app.zip" \
  --java "$t/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -o "$t/resources.ap_"
# The app compiles its committed R.java; the libraries get theirs from the linked table.
rm "$t/r/com/ixrevo/monkeyai/R.java"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.ixrevo.monkeyai
PROPS
