#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the Android libraries' classes on the class path,
# makes the R classes and the resource file with Debian's aapt, and tells Robolectric where they are.
# $1: Capacitor's src/main from node_modules.
set -euo pipefail
capacitor=$1 t=target framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar $t/assets $t/generated-sources/r && mkdir -p $t/aar $t/assets $t/generated-sources/r $t/classes
x() { unzip -qo "$1" -d $t/classes; }
for jar in $t/libs/*.jar; do x "$jar"; done
res=() packages=com.getcapacitor.android
for aar in $t/libs/*.aar; do
  d=$t/aar/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && x "$d/classes.jar"
  for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && x "$jar"; done
  [ -f "$d/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  if [ -d "$d/res" ]; then
    # android:lStar is API 31, unknown to the API 29 framework-res that aapt links against.
    find "$d/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g' \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
done
# A module descriptor would turn the class path into a module; signatures would not match the merged classes.
find $t/classes -name module-info.class -delete; rm -f $t/classes/META-INF/*.{SF,RSA,DSA}
cp -r src/main/assets/. "$capacitor/assets/." $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$capacitor/res" "${res[@]}" \
  -A $t/assets -I $framework -J $t/generated-sources/r \
  --custom-package com.lanbezo.app --extra-packages "$packages" -F $t/resources.ap_
# src/main/java holds the app's own R, with the ids that res/values/public.xml pins.
mv $t/generated-sources/r/com/lanbezo/app/R.java $t/aapt-R.java.txt
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.lanbezo.app
PROPS
# The app update that the tests download: a real APK with a newer version, signed by the JDK's jarsigner.
aapt package -f -M src/test/update/AndroidManifest.xml -I $framework -F $t/update.apk
rm -f $t/update-signer.p12
keytool -genkeypair -keystore $t/update-signer.p12 -storetype PKCS12 -storepass changeit -alias signer -keyalg RSA \
  -keysize 2048 -validity 2 -dname CN=Litverge >/dev/null 2>&1
jarsigner -keystore $t/update-signer.p12 -storepass changeit $t/update.apk signer >/dev/null
