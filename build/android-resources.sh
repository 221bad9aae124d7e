#!/usr/bin/env bash
# Unzips the androidx AARs onto the class paths and makes R and the resource table with aapt.
set -euo pipefail
target=target
mkdir -p "$target/classes" "$target/test-classes" "$target/aar" "$target/generated-sources/r"
unpack() { # aar dir, classes dir
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar); out="$target/aar/$name"
    if [ ! -d "$out" ]; then
      mkdir -p "$out" && unzip -qo "$aar" -d "$out"
      # aapt v1 rejects the <id name=".."/> shorthand
      find "$out/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    fi
    for jar in "$out/classes.jar" "$out"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"
args=(); packages=()
for out in "$target"/aar/*; do
  [ -d "$out/res" ] && args+=(-S "$out/res")
  if [ -s "$out/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$target/assets" && mkdir -p "$target/assets" && cp -r src/main/assets/. "$target/assets/"
python3 build/sheet-spec.py "$target/assets/sheet-spec"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A "$target/assets" -I "$target/aapt/android-all-14-robolectric-10818077.jar" \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/atomgrader.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/atomgrader.ap_
android_custom_package=net.ralmevan.atomgrader
PROPS
