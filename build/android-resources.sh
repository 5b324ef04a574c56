#!/usr/bin/env bash
# Does the part of an Android build that Maven can't: puts each AAR's classes on the class paths
# and packages the resources with Debian's aapt for Robolectric.
#   $1  folder with the AAR files   $2  target/
set -euo pipefail
aars="$1"; target="$2"; base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes/com/android/tools" "$target/generated-sources/r"
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
done
rm -f "$target/classes/META-INF/MANIFEST.MF"

res_args=(-S "$base/src/main/res")
packages=()
for dir in "$aars"/*/; do
  if [ -d "$dir/res" ]; then
    # aapt 1 knows <item type="id">, not the newer <id> tag, and Debian's framework (API 29) has no lStar.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  [ -n "$pkg" ] && packages+=("$pkg")
done

rm -rf "$target/generated-sources/r" "$target/r-app"; mkdir -p "$target/r-app"
aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -F "$target/resources.ap_" -J "$target/r-app"
# One resource table, so every AAR package's R holds the same ids as the app's. The app's own
# R.java is kept in src/main/java with its fixed ids (res/values/public.xml).
for pkg in "${packages[@]}"; do
  out="$target/generated-sources/r/${pkg//.//}"; mkdir -p "$out"
  sed "s/^package com\.VeldaVan\.cpstunnel;/package $pkg;/" "$(find "$target/r-app" -name R.java | head -1)" > "$out/R.java"
done

cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.VeldaVan.cpstunnel
EOF
