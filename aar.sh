#!/bin/bash
# Unpacks the AAR dependencies: classes into target/classes; resources compiled by aapt.
set -e
t=$1; cd $t/aar
pk=""; sargs=""
for f in *.aar; do n=${f%.aar}; rm -rf $n; mkdir $n
  (cd $n && unzip -q ../$f classes.jar AndroidManifest.xml 'res/*' 2>/dev/null || true)
  [ -f $n/classes.jar ] && { unzip -qq -o $n/classes.jar -d $t/classes -x "META-INF/MANIFEST.MF" 2>/dev/null || [ $? = 11 ]; }
  if [ -d $n/res ]; then
    find $n/res -path "*/values*/*.xml" -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d' {} +
    sargs="$sargs -S $t/aar/$n/res"; pk="$pk:$(grep -o 'package="[^"]*"' $n/AndroidManifest.xml | head -1 | cut -d'"' -f2)"
  fi
done
cd $t/..
mkdir -p $t/generated-sources/r $t/r-app
aapt package -f -m -J $t/r-app -M src/main/AndroidManifest.xml -S src/main/res $sargs --auto-add-overlay --extra-packages ${pk#:} -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
(cd $t/r-app && rm -rf ro/evvarel/pos && cp -r . $t/generated-sources/r/)
mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' $t/resources.ap_ $PWD/src/main/AndroidManifest.xml $PWD/src/main/assets > $t/test-classes/com/android/tools/test_config.properties
