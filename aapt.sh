#!/usr/bin/env bash
# Run by Maven before compiling: the Android build steps that Maven lacks. Puts the classes of the AARs
# in target/aar on the class path, links the app's and the AARs' resources with Debian's aapt into a
# resource apk, compiles the AARs' R classes (the app keeps its committed R.java) and points
# Robolectric at the apk and the manifest.
set -e
t=$PWD/target
mkdir -p $t/gen $t/classes $t/test-classes/com/android/tools
res= packages=
for aar in $t/aar/*.aar; do
  d=$t/aar/$(basename $aar .aar)
  rm -rf $d && unzip -qo $aar -d $d
  unzip -qo $d/classes.jar -d $t/classes
  # Debian's framework-res stops at API 29, so attributes added after it are dropped; aapt knows no <id>.
  [ -d $d/res ] && res="$res -S $d/res" && find $d/res -name '*.xml' -exec sed -i -e '/android:lStar/d' \
    -e 's/<id name=/<item type="id" name=/' {} +
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${packages#:} -J $t/gen -F $t/resources.apk
rm $t/gen/com/dalvevel/templecast/messenger/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  $PWD/src/main/AndroidManifest.xml $t/resources.apk com.dalvevel.templecast.messenger \
  > $t/test-classes/com/android/tools/test_config.properties
