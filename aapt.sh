#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied into target/aars onto the class
# paths, makes R with aapt and tells Robolectric where the manifest and the linked resources are.
set -e
base=$1 gen=$2
cd "$base/target"
res= pkgs=; mkdir -p aar
for scope in main test; do
  out=classes; [ $scope = test ] && out=test-classes
  mkdir -p $out
  for a in aars/$scope/*.aar; do
    d=aar/$(basename $a .aar); rm -rf $d; unzip -qo $a -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
    [ $scope = main ] || continue
    [ -d $d/res ] && res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  done
done
mkdir -p "$gen" assets test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "${pkgs#:}" -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.evribex.memescanner\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/assets" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
