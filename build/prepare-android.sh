#!/usr/bin/env bash
# Puts the classes of the unpacked AARs on the class path and has aapt make R and the resource package.
set -euo pipefail
target=$1; frameworkres=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=(); pkgs=(); assets=()
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}; mkdir -p "$aar"; unzip -qo -d "$aar" "$file" classes.jar 'res/*' AndroidManifest.xml || true
  [ -f "$aar/classes.jar" ] && { unzip -qo -d "$target/classes" "$aar/classes.jar" -x "META-INF/*" || [ $? -eq 11 ]; }
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  if [ -f "$aar/AndroidManifest.xml" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res[@]}" "${assets[@]}" -I "$frameworkres" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.mivorio.dev686881.app884088
EOT
[ -d "$root/src/main/assets" ] && echo "android_merged_assets=$root/src/main/assets" >> "$target/test-classes/com/android/tools/test_config.properties"
exit 0
