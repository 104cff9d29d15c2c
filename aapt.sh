#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar and target/aar-test, puts their classes into
# target/classes and target/test-classes, and compiles the app's resources with theirs by Debian's
# aapt into target/app.apk, which Robolectric reads. The R classes of the AAR packages are compiled
# too; com.example.wobinich.R is R.java.
set -e
t=$PWD/target; res="-S src/main/res"; pkgs=""
mkdir -p $t/classes $t/test-classes $t/r
unpack() {
    d=${1%.aar}; mkdir -p $d; (cd $d && jar xf $1)
    [ -f $d/classes.jar ] && (cd $2 && jar xf $d/classes.jar)
}
for a in $t/aar-test/*.aar; do unpack $a $t/test-classes; done
for a in $t/aar/*.aar; do
    unpack $a $t/classes
    [ -d $d/res ] && res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} -J $t/r -F $t/app.apk
rm $t/r/com/example/wobinich/R.java
javac -nowarn -d $t/classes $(find $t/r -name '*.java')
