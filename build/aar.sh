#!/bin/bash
# Classi degli AAR in target/classes; risorse dell'app e delle librerie in target/res.apk con aapt,
# e gli R delle librerie compilati accanto (l'R dell'app resta quello scritto a mano).
set -e
cd "$(dirname "$0")/.."
T=target; mkdir -p $T/classes $T/aar $T/gen
S=(); P=()
for a in $T/dependency/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    # aapt v1 sull'API 29 non accetta <id name=…/> né android:lStar
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] && S+=(-S "$d/res")
  [ -s "$d/R.txt" ] && P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
EXTRA=$(IFS=:; echo "${P[*]:1}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/res.apk -m -J $T/gen \
  --custom-package "${P[0]}" --extra-packages "$EXTRA"
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
