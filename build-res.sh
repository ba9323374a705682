#!/usr/bin/env bash
# Build step (maven-antrun, generate-sources): unpacks the AARs that maven-dependency-plugin copied
# into target/aar (classes onto the class paths), then compiles src/main/res with Debian's aapt into
# the resource apk Robolectric reads and an R class for each library package.
# Usage: build-res.sh <target dir> <generated sources dir>
set -euo pipefail
target=$1 gen=$2
aapt_bin=$(command -v aapt) || { echo "build-res.sh: aapt is missing (apt-get install aapt android-framework-res)" >&2; exit 1; }
rm -rf "$target/aar-x" "$gen"
mkdir -p "$gen" "$target/classes" "$target/test-classes"
res=() pkgs=()
for scope in main test; do
  dest=$target/classes; [ "$scope" = test ] && dest=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$scope" = test ] && [ -e "$target/aar/main/$(basename "$aar")" ] && continue
    x=$target/aar-x/$(basename "$aar" .aar)
    mkdir -p "$x" && unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    if [ "$scope" = main ] && [ -n "$(ls -A "$x/res" 2>/dev/null)" ]; then
      res+=(-S "$x/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
"$aapt_bin" package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk ${extra:+--extra-packages "$extra"} \
  -J "$gen" -F "$target/jquick.ap_"

# The app keeps its hand-written R.java: every id in it must be the one aapt gave (public.xml pins).
ids() { awk '/class [a-z]+ *\{/ { c = $0; sub(/.*class /, "", c); sub(/ *\{.*/, "", c) }
  /int [A-Za-z_0-9]+ *= *0x/ { l = $0; sub(/.*static (final )?int /, "", l); gsub(/[ ;]/, "", l); print c "." l }' "$1" | sort; }
own=src/main/java/com/brasalor/jquick/R.java made=$gen/com/brasalor/jquick/R.java
wrong=$(comm -23 <(ids "$own") <(ids "$made"))
[ -z "$wrong" ] || { echo "build-res.sh: R.java ids that aapt did not give:" >&2; echo "$wrong" >&2; exit 1; }
rm "$made"
