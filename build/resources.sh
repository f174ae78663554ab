#!/bin/bash
# Puts the classes of the AAR dependencies on the class path and compiles src/main/res with every
# AAR's res by Debian's aapt into R classes and a resources apk that Robolectric reads.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-res $T/generated-sources/r && mkdir -p $T/aar-res $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(); pkgs=()
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -e $T/aar/main/$name.aar ] && continue
    d=$T/aar-res/$name && mkdir -p $d && unzip -qo "$aar" -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $dest
    if [ $scope = main ] && [ -d $d/res ]; then
      # aapt 1 reads neither <id name=".."/> nor framework attributes newer than its framework-res
      find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"\/>/d' {} +
      res+=(-S $d/res) && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
    fi
  done
done
[ -d src/main/res ] && res=(-S src/main/res "${res[@]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.apk
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=net.bravara.android.playkids.animals
PROPS
