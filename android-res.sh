#!/bin/bash
# Maven's generate-sources step: AAR classes, R and resources (aapt), key store and hosts file.
set -e
cd target && rm -rf aar gen && mkdir -p aar gen test-classes/com/android/tools
for a in dependency/*.aar; do
  d=aar/$(basename $a .aar) && unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] && res="$res -S $d/res" && find $d/res -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  [ -s $d/R.txt ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} -J gen -F app.ap_
javac -nowarn -d classes $(find gen -name R.java)
echo "android_resource_apk=$PWD/app.ap_" > test-classes/com/android/tools/test_config.properties
echo "127.0.0.1 localhost media.streamhost.example" > hosts
[ -f media.p12 ] || keytool -genkeypair -keystore media.p12 -storetype PKCS12 -storepass unitv-media -alias media \
  -keyalg RSA -dname CN=media.streamhost.example -ext san=dns:media.streamhost.example
