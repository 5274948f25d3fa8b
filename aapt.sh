#!/bin/sh
# Run by pom.xml: unpacks the AARs Maven copied to target/aar, links the app's resources with
# theirs by Debian's aapt into target/app.apk, and compiles every R class into target/classes.
set -e
cd target
mkdir -p r classes
res= packages=
for aar in aar/*.aar; do
	d=${aar%.aar}
	unzip -qo $aar -d $d
	unzip -qo $d/classes.jar -d classes
	sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|' $d/res/values/values.xml 2>/dev/null || true
	[ -d $d/res ] && res="$res -S $d/res"
	packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
	-I /usr/share/android-framework-res/framework-res.apk -J r -F app.apk --extra-packages ${packages#:}
javac -nowarn -d classes -cp classes $(find r -name R.java)
