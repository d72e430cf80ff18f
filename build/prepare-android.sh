#!/bin/bash
# Run by the Maven build (generate-sources), from the project's root. It puts the classes of the
# AARs that Maven copied into target/aar/ into target/classes, links the resources with Debian's
# aapt (R classes into target/generated-sources/r, the resource apk into target/resources.ap_),
# writes the config that Robolectric reads, and builds the native stand-in stubs/mecarc into
# target/native. Argument: the JDK's home (for jni.h).
set -euo pipefail
JDK=$1
T=target
AAR=$T/aar
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes/com/android/tools $T/generated-sources/r $T/native

for f in $AAR/*.aar; do
  d=${f%.aar}
  if [ ! -d $d ]; then
    mkdir -p $d
    (cd $d && "$JDK/bin/jar" xf ../$(basename $f))
    [ -f $d/classes.jar ] && (cd $T/classes && "$JDK/bin/jar" xf ../../$d/classes.jar)
  fi
done

# Debian's aapt reads neither <id name="x"/> in values nor API 31's android:lStar.
sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#' \
  $AAR/*/res/values/values.xml 2>/dev/null || true

libs=()
packages=de.quariria.games.metzsecret
for d in $AAR/*; do
  [ -d $d/res ] && libs+=(-S $d/res)
  if [ -s $d/R.txt ]; then
    p=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' $d/AndroidManifest.xml | head -1)
    # The project holds its own androidx.recyclerview.R (src/main/java), with pinned ids (res/values/public.xml).
    [ "$p" != androidx.recyclerview ] && packages=$packages:$p
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $packages
rm -f $T/generated-sources/r/androidx/recyclerview/R.java

cat > $T/classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=de.zentanor.android.mecaremote
EOT

if ls stubs/mecarc/*.c > /dev/null 2>&1; then
  gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" -o $T/native/libmecarc.so stubs/mecarc/*.c
fi
