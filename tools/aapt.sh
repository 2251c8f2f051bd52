#!/usr/bin/env bash
# Unpacks the AndroidX libraries that maven-dependency-plugin copied to target/androidx (classes
# into target/classes), makes R for the app and each library with Debian's aapt, compiles it, and
# points Robolectric at the resources apk. Run by Maven in generate-sources.
set -euo pipefail
t=target; work=$t/aapt; apk=$t/resources.apk
[ -f $apk ] && [ -z "$(find pom.xml src/main/res src/main/AndroidManifest.xml -newer $apk)" ] && exit 0
rm -rf $work $apk; mkdir -p $work/r $work/lstar/res/values $t/classes $t/test-classes/com/android/tools
res=(); packages=()
for f in $t/androidx/*.jar; do unzip -qo "$f" -d $t/classes; done
for f in $t/androidx/*.aar; do
  d=$work/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt 10 reads <item type="id"> but not <id> in values files.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
done
# core 1.13.1 uses android:lStar (API 31), which Debian's framework-res (API 29) lacks.
cat > $work/lstar/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > $work/lstar/res/values/public.xml <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
XML
aapt package -f -x -M $work/lstar/AndroidManifest.xml -S $work/lstar/res -F $work/lstar.apk
framework=/usr/share/android-framework-res/framework-res.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $framework -I $work/lstar.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $work/r -F $apk 2>&1 | grep -v 'is beyond type entryCount' || true
[ -f $apk ]
javac -nowarn -d $t/classes $(find $work/r -name R.java)
echo "android_resource_apk=$(pwd)/$apk" > $t/test-classes/com/android/tools/test_config.properties
