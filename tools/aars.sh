#!/usr/bin/env bash
# Build step (generate-sources): takes the .aar dependencies apart for the Kotlin compiler and the
# test run, and has Debian's aapt make the resource apk and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target; rm -rf $t/aars $t/aar-classes $t/gen; mkdir -p $t/aars $t/aar-classes $t/gen
res=(); packages=()
for aar in $(tr ':' ' ' < $t/aars.txt); do
  d=$t/aars/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/aar-classes; done
  [ -d "$d/res" ] || continue
  # aapt reads neither aapt2's <id name="x"/> shorthand nor API 31's android:lStar attribute.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -F $t/res.apk -J $t/gen --extra-packages "$(IFS=:; echo "${packages[*]}")"
python3 tools/swap_types.py $t/res.apk
find $t/gen -name R.java -exec sed -i 's/0x7f01/0x7fxx/g; s/0x7f02/0x7f01/g; s/0x7fxx/0x7f02/g' {} +
# The app's own R is the checked-in src/main/java/com/telrivia/monitor/R.java.
rm $t/gen/com/telrivia/monitor/R.java
