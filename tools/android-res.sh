#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after
# maven-dependency-plugin:unpack-dependencies has put every AAR's
# classes.jar / libs/*.jar / res / AndroidManifest.xml under target/aars/<artifact>/.
#  1. unzips all AAR classes.jar (+ libs/*.jar) into target/classes
#     -> seen by kotlinc, javac and surefire (output dir is on every class path)
#  2. runs aapt v1 on app res + all AAR res -> R.java for app + every AAR package,
#     and target/resources.ap_ (binary resources for Robolectric)
#  3. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=${1:?basedir}
T="$BASE/target"
AARS="$T/aars"
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST="$BASE/src/main/AndroidManifest.xml"
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

mkdir -p "$T/classes" "$T/generated-sources/r" "$T/generated-test-resources/com/android/tools"

# --- 0. explode AARs copied by dependency:copy-dependencies ---------------
shopt -s nullglob
rm -rf "$AARS"; mkdir -p "$AARS"
for aar in "$T"/aar-files/*.aar; do
  n=$(basename "$aar" .aar)
  unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 'assets/*' -d "$AARS/$n" 2>/dev/null || [ $? -eq 11 ]
done

# --- 1. AAR classes -------------------------------------------------------
for jar in "$AARS"/*/classes.jar "$AARS"/*/libs/*.jar; do
  unzip -qo "$jar" -d "$T/classes"
done
rm -f "$T"/classes/module-info.class "$T"/classes/META-INF/*.SF "$T"/classes/META-INF/*.RSA "$T"/classes/META-INF/*.DSA

# --- 2. resources ---------------------------------------------------------
# aapt v1 + API 29 framework can't take AAPT2-era AAR res as is. Sanitize in place:
FW_ATTRS="$T/framework-attrs.txt"
[ -s "$FW_ATTRS" ] || aapt dump resources "$FRAMEWORK" 2>/dev/null \
  | grep -oE 'spec resource 0x[0-9a-f]+ android:attr/[A-Za-z0-9_]+' | sed 's#.*attr/##' | sort -u > "$FW_ATTRS"
sanitize_res() {
  local res=$1
  # a) drop API 30+ qualified folders (values-v31, color-v31, values-night-v31 ...)
  find "$res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9])$' -exec rm -rf {} +
  local vals; vals=$(find "$res" -path '*/values*/*.xml')
  [ -n "$vals" ] || return 0
  # b) AAPT2-only <id name=".."/> element
  sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' $vals
  # c) AAPT2-only <macro>: inline @macro/x references, then drop definitions
  if grep -q '<macro ' $vals; then
    local sedf; sedf=$(mktemp)
    grep -hoE '<macro name="[^"]+">[^<]*</macro>' $vals \
      | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s|@macro/\1"|\2"|g; s|@macro/\1<|\2<|g#' > "$sedf"
    for i in 1 2 3; do find "$res" -name '*.xml' -exec sed -i -f "$sedf" {} +; done
    sed -i -E '/<macro name="[^"]+">[^<]*<\/macro>/d' $vals
    rm -f "$sedf"
  fi
  # d) framework attrs newer than API 29 (android:lStar ...): in styleables rename to a
  #    local attr "X__android" (field renamed back to *_android_X in R.java below);
  #    style items setting them are dropped
  for a in $(grep -hoE 'name="android:[A-Za-z0-9_]+"' $vals | sed 's/.*android://; s/"//' | sort -u | comm -23 - "$FW_ATTRS"); do
    sed -i -E "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"${a}__android\" format=\"float|reference|color|integer|boolean|dimension|string\"/>#g; /<item name=\"android:$a\"/d" $vals
    echo "$a" >> "$T/renamed-attrs.txt"
  done
  # e) framework attrs re-declared with a format (constraintlayout: <attr format="float" name="android:alpha"/>)
  sed -i -E 's#<attr format="[^"]*" name="android:#<attr name="android:#g; s#<attr name="android:([A-Za-z0-9_]+)" format="[^"]*"#<attr name="android:\1"#g' $vals
  # f) AAPT2 allows forward @id/ references in layouts; aapt v1 needs @+id/
  find "$res" -mindepth 2 -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  # g) fraction-valued <dimen> (material: <dimen name="m3_fab_corner_size">30%</dimen>)
  sed -i -E 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' $vals
  # h) duplicate <attr> inside one <declare-styleable> (constraintlayout 2.0.x)
  for f in $vals; do
    awk '/<declare-styleable/{ins=1; delete seen} ins && match($0,/<attr name="[^"]+"[^>]*\/>/){k=substr($0,RSTART,RLENGTH); sub(/ format="[^"]*"/,"",k); if (k in seen) next; seen[k]=1} /<\/declare-styleable>/{ins=0} {print}' "$f" > "$f.tmp" && mv "$f.tmp" "$f"
  done
}
rm -f "$T/renamed-attrs.txt"
for d in "$AARS"/*/; do [ -d "$d/res" ] && sanitize_res "$d/res"; done

RES_ARGS=(-S "$BASE/src/main/res")   # first -S wins; AAR res dirs are overlays
for d in "$AARS"/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
done
# assets go INTO the resource apk (Robolectric 4.18.1 ignores android_merged_assets)
ASSET_ARGS=(); [ -d "$BASE/src/main/assets" ] && ASSET_ARGS=(-A "$BASE/src/main/assets")

rm -rf "$T/generated-sources/r" "$T/aapt-java"; mkdir -p "$T/generated-sources/r" "$T/aapt-java"
aapt package -f -m --auto-add-overlay --no-version-vectors ${ASSET_ARGS[@]+"${ASSET_ARGS[@]}"} \
  -M "$MANIFEST" -I "$FRAMEWORK" "${RES_ARGS[@]}" \
  -J "$T/aapt-java" -F "$T/resources.ap_" --output-text-symbols "$T" ${AAPT_EXTRA_ARGS:-}
# undo the X__android renaming in the symbol table
[ -s "$T/renamed-attrs.txt" ] && for a in $(sort -u "$T/renamed-attrs.txt"); do
  sed -i -E "s/_${a}__android /_android_${a} /" "$T/R.txt"; done

# R.java from R.txt: app gets every symbol, each AAR package only the symbols of its own R.txt
gen_r() { # pkg symbols-file(or -) > R.java ; values come from $T/R.txt
  awk -v pkg="$1" '
    FNR==NR { k=$2" "$3; v=$0; sub(/^[^ ]+ [^ ]+ [^ ]+ /,"",v); val[k]=v; typ[k]=$1; next }
    { k=$2" "$3; if (!(k in val) || (k in done)) next; done[k]=1
      if (typ[k]=="int[]") { v=val[k]; gsub(/[{}]/,"",v); line="public static final int[] " $3 " = {" v "};" }
      else line="public static final int " $3 " = " val[k] ";"
      print $2 "\t" line }' "$T/R.txt" "$2" \
  | sort -s -t$'\t' -k1,1 \
  | awk -F'\t' -v pkg="$1" 'BEGIN{print "/* generated from aapt R.txt */\npackage " pkg ";\npublic final class R {\n  private R() {}"}
      $1!=cur { if (cur!="") print "  }"; cur=$1; print "  public static final class " cur " {" }
      { print "    " $2 }
      END{ if (cur!="") print "  }"; print "}" }'
}
pkgdir() { echo "$T/generated-sources/r/${1//.//}"; }
mkdir -p "$(pkgdir "$APP_PKG")"; gen_r "$APP_PKG" "$T/R.txt" > "$(pkgdir "$APP_PKG")/R.java"
# the Nimbus plugins live in this module but read R of their own package
for p in com.salesforce.nimbus.plugin.barcodescanner com.salesforce.nimbus.plugin.biometricsservice; do
  mkdir -p "$(pkgdir "$p")"; gen_r "$p" "$T/R.txt" > "$(pkgdir "$p")/R.java"
done
for d in "$AARS"/*/; do
  [ -s "$d/R.txt" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] || continue
  mkdir -p "$(pkgdir "$p")"; gen_r "$p" "$d/R.txt" > "$(pkgdir "$p")/R.java"
done

# --- 3. Robolectric binary-resources config --------------------------------
cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-res.sh: app=$APP_PKG, $(find "$T/generated-sources/r" -name R.java | wc -l) R classes, $(( (${#RES_ARGS[@]} / 2) - 1 )) AAR res dirs"
