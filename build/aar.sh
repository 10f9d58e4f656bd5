#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (classes to target/classes,
# test-only ones to target/test-classes), then makes R for the app and every library package and
# the resource table with one aapt call, and writes Robolectric's test_config.properties.
set -euo pipefail
framework="$1"
target=target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-unpacked" "$target/assets"
res_args=()
packages=()
unpack() { # aar, destination for classes
  local aar="$1" dest="$2" dir
  dir="$target/aar-unpacked/$(basename "$aar" .aar)-$(echo "$aar" | md5sum | cut -c1-8)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$dest" || [ $? -eq 11 ] || [ $? -eq 1 ]
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ "$dest" = "$target/classes" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
}
while IFS= read -r aar; do unpack "$aar" "$target/classes"; done < <(find "$target/aars/main" -name '*.aar' | sort)
while IFS= read -r aar; do
  [ -f "$target/aars/main/${aar#"$target/aars/test/"}" ] && continue
  unpack "$aar" "$target/test-classes"
done < <(find "$target/aars/test" -name '*.aar' 2>/dev/null | sort)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" -I "$framework" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/$target/assets
android_resource_apk=$(pwd)/$target/resources.ap_
android_custom_package=com.pelvador.zhike
PROPS
