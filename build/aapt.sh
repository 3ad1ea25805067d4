#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes (the
# class path of the build and the tests), their resources are linked with the app's by Debian's
# aapt into R classes and target/resources.apk, which Robolectric loads.
set -euo pipefail
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=com.evdalio.ebook
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    # aapt 1 wants <item type="id"> where newer tools write <id>
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J $t/generated-sources/r -F $t/resources.apk
