#!/usr/bin/env bash
# Run by Maven at initialize (pom.xml). Fills android-maven-plugin's placeholder classes.jar files
# from the AARs, compiles src/main/res with the AARs' res through Debian's aapt v1, writes the
# library R classes and the configuration that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar-res" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

res_args=() packages=()
IFS=: read -ra aars < "$t/aars.txt" || true  # the list has no final newline
for aar in "${aars[@]}"; do
  # ~/.m2/repository/<group path>/<artifactId>/<version>/<artifactId>-<version>.aar
  version=$(basename "$(dirname "$aar")")
  artifact=$(basename "$(dirname "$(dirname "$aar")")")
  group=${aar#*/repository/}
  group=${group%/"$artifact"/"$version"/*}
  prefix=$(tr '/' '\n' <<<"$group" | cut -c1 | tr -d '\n')
  lib="$t/unpacked-libs/${prefix}_${artifact}_${version}"
  mkdir -p "$lib"
  unzip -qo "$aar" classes.jar -d "$lib" 2>/dev/null || true
  if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
    out="$t/aar-res/${prefix}_${artifact}_${version}"
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$out"
    # aapt v1 reads neither <id name=".."/> nor android:lStar (API 31)
    find "$out/res" -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' -e 's/ android:lStar="[^"]*"//g' -e '/<attr[^>]*name="android:lStar"/d' {} +
    res_args+=(-S "$out/res")
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
# The committed R.java, whose ids res/values/public.xml pins, is the app's R
rm -f "$t/generated-sources/r/com/rallatro/smartsales/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.rallatro.smartsales
EOF
