#!/usr/bin/env bash
# Build step (run by maven-antrun-plugin): unpacks the AARs that Maven can't put on a class path,
# puts their classes on it and packages the app's resources with theirs through Debian's aapt.
#   aapt.sh main|test FRAMEWORK_RES_APK AAR...
set -euo pipefail
mode=$1 framework=$2; shift 2
classes=target/classes
[ "$mode" = test ] && classes=target/test-classes
mkdir -p "$classes" target/aars
for aar in "$@"; do
  dir=target/aars/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  # Debian's aapt (v1) rejects <id name="x"/> and API 31's android:lStar
  [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
done
res=() packages=()
for dir in target/aars/*/res; do
  res+=(-S "$dir")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$(dirname "$dir")/AndroidManifest.xml" | head -1)")
done
aapt_package() {
  aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" "$@"
}
if [ "$mode" = main ]; then
  mkdir -p target/generated-sources/aapt
  aapt_package -m -J target/generated-sources/aapt --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -A src/main/assets -F target/app.apk
  # The app's own R.java is src/main/java's
  rm -f target/generated-sources/aapt/com/calmerio/offline/R.java
else
  # The tests' Robolectric sees the app's assets with the tests' own
  rm -rf target/test-assets && mkdir -p target/test-assets
  cp -r src/main/assets/. src/test/assets/. target/test-assets/
  aapt_package -A target/test-assets -F target/test-app.apk
  mkdir -p "$classes/com/android/tools"
  echo "android_resource_apk=$PWD/target/test-app.apk" > "$classes/com/android/tools/test_config.properties"
fi
