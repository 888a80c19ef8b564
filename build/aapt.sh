#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path
# (target/classes), and has aapt make R and the resource package from the app's and the AARs' res.
set -e
BASE="$1"; TARGET="$2"
AAR_DIR="$TARGET/aar"; EXPLODED="$TARGET/aar-exploded"; GEN="$TARGET/generated-sources/r"
mkdir -p "$EXPLODED" "$GEN" "$TARGET/classes" "$TARGET/generated-test-resources/com/android/tools"
RES_ARGS=(); PACKAGES=()
for aar in "$AAR_DIR"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$EXPLODED/$name"
  if [ ! -d "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$TARGET/classes" -x 'META-INF/*' || [ $? -eq 11 ]
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
ASSETS=; [ -d "$BASE/src/main/assets" ] && ASSETS="$BASE/src/main/assets"
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -J "$GEN" -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" ${ASSETS:+-A "$ASSETS"} \
  -I /usr/share/android-framework-res/framework-res.apk -F "$TARGET/resources.ap_" \
  ${EXTRA:+--extra-packages "$EXTRA"}
cat > "$TARGET/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$TARGET/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=com.mivorio.dev241078.app571636
android_merged_assets=$BASE/src/main/assets
PROPS
