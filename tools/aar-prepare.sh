#!/usr/bin/env bash
# Turns the AAR files that maven-dependency-plugin copied into target/aar/{main,test}
# into what a plain Maven + Kotlin build and Robolectric can use:
#   1. classes.jar and libs/*.jar of each AAR  -> unpacked into target/classes (main)
#      or target/test-classes (test-only AARs), so they are on the class paths;
#   2. all res/ dirs (app first, then every AAR) -> aapt (v1) -> target/aapt/resources.ap_,
#      with the app's ids pinned by src/main/res/values/public.xml;
#   3. an R.java for every library package whose classes use an R class
#      -> target/generated-sources/aapt (main) / target/generated-test-sources/aapt (test);
#      NO R is generated for the app's own package (it keeps a hand-written R.java);
#   4. target/test-classes/com/android/tools/test_config.properties for Robolectric.
# Each step is skipped when its inputs did not change (fingerprint files).
#
# Usage: aar-prepare.sh <basedir> <target dir> <framework-res.apk>
# Needs: aapt (Debian package 'aapt', v1), android-framework-res, unzip, perl, coreutils.
# Classes of an AAR that is later dropped stay in target/classes until 'mvn clean'.
set -euo pipefail

BASE=$1
T=$2
FW=$3
APP_PKG_DIR=$BASE/src/main
EXP=$T/aar-exploded
RES_PATCHED=$T/aar-res
OUT=$T/aapt
GEN_MAIN=$T/generated-sources/aapt
GEN_TEST=$T/generated-test-sources/aapt

command -v aapt >/dev/null || { echo "aar-prepare: aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "aar-prepare: $FW not found: apt-get install -y android-framework-res" >&2; exit 1; }

mkdir -p "$EXP" "$OUT" "$T/classes" "$T/test-classes"

fingerprint() { # files/dirs... -> md5 of names, sizes, mtimes
  find "$@" -type f -printf '%p %s %T@\n' 2>/dev/null | LC_ALL=C sort | md5sum | cut -d' ' -f1
}
aars() { find "$T/aar/$1" -maxdepth 1 -name '*.aar' 2>/dev/null | LC_ALL=C sort; }

# --- 0. explode AARs ----------------------------------------------------------
for scope in main test; do
  for aar in $(aars $scope); do
    dir=$EXP/$scope/$(basename "$aar" .aar)
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      touch "$dir/.done"
    fi
  done
done

# --- 1. classes onto the class paths ---------------------------------------------
unpack_classes() { # scope dest
  local scope=$1 dest=$2 fp marker
  marker=$dest/.aar-classes.fp
  fp=$(fingerprint "$T/aar/$scope" "$0")
  if [ -f "$marker" ] && [ "$(cat "$marker")" = "$fp" ]; then return; fi
  local modules="" dup
  for dir in "$EXP/$scope"/*/; do
    [ -d "$dir" ] || continue
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      modules+=$(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null || true)$'\n'
      unzip -q -o "$jar" -d "$dest"
    done
  done
  dup=$(printf '%s' "$modules" | grep -v '^$' | LC_ALL=C sort | uniq -d || true)
  if [ -n "$dup" ]; then
    echo "aar-prepare: WARNING: same .kotlin_module name in two AARs (top-level Kotlin functions of one may be invisible):" >&2
    echo "$dup" >&2
  fi
  echo "$fp" > "$marker"
}
unpack_classes main "$T/classes"
unpack_classes test "$T/test-classes"

# --- 2 + 3. resources and R classes ---------------------------------------------------
fp=$(fingerprint "$T/aar" "$APP_PKG_DIR/res" "$APP_PKG_DIR/AndroidManifest.xml" "$0" "$FW")
if [ ! -f "$OUT/.fp" ] || [ "$(cat "$OUT/.fp")" != "$fp" ] || [ ! -f "$OUT/resources.ap_" ]; then
  rm -rf "$RES_PATCHED" "$GEN_MAIN" "$GEN_TEST" "$OUT/r"
  mkdir -p "$RES_PATCHED" "$GEN_MAIN" "$GEN_TEST" "$OUT/r"

  # android: attributes that the (API 29) framework-res.apk lacks, e.g. android:lStar (API 31)
  [ "$OUT/framework-attrs.txt" -nt "$FW" ] || aapt dump resources "$FW" 2>/dev/null \
    | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | LC_ALL=C sort -u > "$OUT/framework-attrs.txt"

  res_args=()
  for scope in main test; do
    for dir in "$EXP/$scope"/*/; do
      [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
      name=$(basename "$dir")
      cp -r "$dir/res" "$RES_PATCHED/$name"
      res_args+=(-S "$RES_PATCHED/$name")
    done
  done

  if [ ${#res_args[@]} -gt 0 ]; then
    # aapt2-only syntax in AAR values: <id name="x"/>  ->  <item type="id" name="x"/>
    find "$RES_PATCHED" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # framework attributes newer than framework-res.apk
    missing=$(grep -rhoE '(name="android:|[[:space:]]android:|\?android:attr/)[A-Za-z_][A-Za-z0-9_]*' "$RES_PATCHED" \
      | sed -E 's/.*android:(attr\/)?//' | LC_ALL=C sort -u | LC_ALL=C comm -23 - "$OUT/framework-attrs.txt")
    for a in $missing; do
      echo "aar-prepare: android:$a is not in $(basename "$FW"); renamed/dropped in library resources" >&2
      # in a declare-styleable keep the R.styleable.X_android_$a field, as a local attr
      find "$RES_PATCHED" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>#g" \
        -e "/<item name=\"android:$a\"/d" {} +
      find "$RES_PATCHED" -name '*.xml' ! -path '*/values*' -exec sed -i -E "s#[[:space:]]android:$a=\"[^\"]*\"##g" {} +
    done
  fi

  # R classes: every package whose (main or test) library classes reference an R class
  r_pkgs() { # scope
    for dir in "$EXP/$1"/*/; do
      [ -d "$dir" ] || continue
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -p "$jar" '*.class' 2>/dev/null || true
      done
    done | LC_ALL=C grep -a -o '[A-Za-z0-9_/]*/R\$[a-z]*' | sed 's#/R\$.*##' | tr / . \
      | grep -E '^[a-z][a-z0-9_]*(\.[a-zA-Z0-9_]+)+$' | grep -vE '^(android|com\.android)\.' | LC_ALL=C sort -u || true
  }
  app_pkg=$(grep -o 'package="[^"]*"' "$APP_PKG_DIR/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  main_pkgs=$(r_pkgs main | grep -vx "$app_pkg" || true)
  test_pkgs=$(r_pkgs test | grep -vx "$app_pkg" | LC_ALL=C comm -23 - <(echo "$main_pkgs") || true)
  all_pkgs=$(printf '%s\n%s\n' "$main_pkgs" "$test_pkgs" | grep -v '^$' || true)

  r_args=()
  if [ -n "$all_pkgs" ]; then
    # --custom-package moves the manifest package's R to the first library package,
    # so no com.elrilia.mobile.R is written; --extra-packages gives the others.
    first=$(echo "$all_pkgs" | head -1)
    rest=$(echo "$all_pkgs" | tail -n +2 | paste -sd: -)
    r_args=(-m -J "$OUT/r" --custom-package "$first" --non-constant-id)
    [ -n "$rest" ] && r_args+=(--extra-packages "$rest")
  fi

  # Manifest for the Robolectric run: the app's, plus the <activity> entries of test-only AARs
  # (ui-test-manifest declares androidx.activity.ComponentActivity for createComposeRule()).
  # Library <provider>s (androidx.startup) are NOT merged: no ${applicationId} substitution here.
  extra_activities=""
  for m in "$EXP"/test/*/AndroidManifest.xml; do
    [ -f "$m" ] || continue
    extra_activities+=$(perl -0777 -ne 'while (/(<activity\b(?:[^>]*?\/>|.*?<\/activity>))/sg) { print "        $1\n" }' "$m")$'\n'
  done
  EXTRA="$extra_activities" perl -0777 -pe 's#(\s*</application>)#\n$ENV{EXTRA}$1#' \
    "$APP_PKG_DIR/AndroidManifest.xml" > "$OUT/AndroidManifest.xml"
  # manifest attributes newer than framework-res.apk (android:dataExtractionRules) are left out
  for a in $(grep -oE 'android:[A-Za-z]+=' "$OUT/AndroidManifest.xml" | sed -E 's/android:|=//g' \
      | LC_ALL=C sort -u | LC_ALL=C comm -23 - "$OUT/framework-attrs.txt"); do
    echo "aar-prepare: android:$a is not in $(basename "$FW"); left out of the manifest aapt reads" >&2
    sed -i -E "s#[[:space:]]+android:$a=\"[^\"]*\"##" "$OUT/AndroidManifest.xml"
  done

  aapt package -f --auto-add-overlay \
    -M "$OUT/AndroidManifest.xml" \
    -S "$APP_PKG_DIR/res" "${res_args[@]}" \
    -I "$FW" \
    -F "$OUT/resources.ap_" \
    "${r_args[@]}"

  for p in $main_pkgs; do d=${p//.//}; mkdir -p "$GEN_MAIN/$d"; mv "$OUT/r/$d/R.java" "$GEN_MAIN/$d/"; done
  for p in $test_pkgs; do d=${p//.//}; mkdir -p "$GEN_TEST/$d"; mv "$OUT/r/$d/R.java" "$GEN_TEST/$d/"; done
  if find "$OUT/r" -name R.java | grep -q .; then
    echo "aar-prepare: unexpected R.java left in $OUT/r" >&2; find "$OUT/r" -name R.java >&2; exit 1
  fi
  echo "$fp" > "$OUT/.fp"
  echo "aar-prepare: resources.ap_ + R for $(echo "$all_pkgs" | grep -c .) library packages"
fi

# --- 4. Robolectric's build-system API file ---------------------------------------------
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$(grep -o 'package="[^"]*"' "$APP_PKG_DIR/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
EOF
