#!/usr/bin/env bash
# Android's build steps that Maven lacks, run by pom.xml before compiling: puts the AARs' classes on
# the class paths, links the app's and the libraries' resources and assets into target/nebula.ap_
# with Debian's aapt (Robolectric loads that APK), and compiles the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-x $t/r && mkdir -p $t/aar-x $t/r $t/classes $t/test-classes
res=() assets=() packages=()
for scope in main test; do
  dest=$t/classes; [ $scope = test ] && dest=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    x=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $dest
    done
    [ $scope = main ] || continue
    packages+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2)")
    [ -d "$x/assets" ] && assets+=(-A "$x/assets")
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      # Debian's aapt is API 29: it reads no <id name=".."/> nor names newer than that.
      find "$x/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/android:lStar|@android:color\/system_/d' {} +
      res+=(-S "$x/res")
    fi
  done
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/nebula.ap_ -J $t/r
# aapt writes one R.java flat into -J, which stays out of compilation (the app's R.java is committed):
# each library gets a copy of it in its own package.
for p in "${packages[@]}"; do
  mkdir -p "$t/r/${p//.//}" && sed "s/^package .*;/package $p;/" $t/r/R.java > "$t/r/${p//.//}/R.java"
done
find $t/r -mindepth 2 -name R.java -print0 | xargs -0 javac -nowarn -d $t/classes
