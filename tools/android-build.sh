#!/usr/bin/env bash
# Android build steps that Maven has no plugin for; run by the pom in generate-sources, from the
# project folder, with the JDK's home as $1.
#  - unpacks the AARs that maven-dependency-plugin copied to target/aar-files (their jars into
#    target/classes or target/test-classes, their res/ for aapt; jni/ is left out),
#  - makes R and target/resources.ap_ from src/main with Debian's aapt,
#  - builds the native MQ client stand-in (stubs/valrelix.c) into target/native,
#  - writes the config that tells Robolectric where the manifest and resources are.
set -euo pipefail
JAVA_HOME_DIR=$1
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/native src/main/assets
res_args=(); packages=()
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for f in $T/aar-files/$scope/*.aar; do
    [ -e "$f" ] || continue
    d=$T/aar/$scope/$(basename "$f" .aar)
    mkdir -p "$d"
    unzip -qo "$f" -d "$d" && rm -rf "$d/jni"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qo "$j" -d $dest
    done
    if [ $scope = main ]; then
      [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
  rm -rf $dest/META-INF
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$extra" -F $T/resources.ap_
gcc -shared -fPIC -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
  -o $T/native/libvalrelix.so stubs/valrelix.c
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dalretro
CFG
