#!/usr/bin/env bash
# Build-time glue between Maven and Android resources; run by exec-maven-plugin in the
# generate-sources phase:
#
#   android-prepare.sh BASEDIR BUILD_DIR AAR_LIST_FILE
#
# AAR_LIST_FILE: output of maven-dependency-plugin:build-classpath with includeTypes=aar,
#   i.e. the resolved .aar files separated by ':' in pom declaration order
#   (= dependents before their dependencies = aapt -S priority, first wins).
# Environment: ANDROID_FRAMEWORK_RES (default Debian's API-29 framework-res.apk),
#   ANDROID_FRAMEWORK_API (its API level, default 29), AAPT (default aapt),
#   ANDROID_MANIFEST / ANDROID_RES / ANDROID_ASSETS (default BASEDIR/src/main/...).
#
# It
#  1. unzips every .aar into BUILD_DIR/android/aars/NNN-name/
#  2. unzips each AAR's classes.jar and libs/*.jar into BUILD_DIR/aar-classes (one directory,
#     given to kotlinc through -classpath in <args> and to surefire through
#     additionalClasspathElements). Not into target/classes: kotlinc does not resolve nested
#     classes (TaskStackBuilder.SupportParentable, ...) found in its own output directory.
#  3. rewrites the aapt2-only constructs of the AAR resources (see aapt1_compat, inline_macros)
#  4. runs aapt 1 once over app res + every AAR res: R.java for the app package and for every
#     library package that has resources (--extra-packages), and the binary resources.ap_
#  5. writes BuildConfig.java (FLAVOR) beside R.java
#  6. writes BUILD_DIR/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail

BASE=$(cd "$1" && pwd)
OUT=$(mkdir -p "$2" && cd "$2" && pwd)
LIST=$3
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
FRAMEWORK_API=${ANDROID_FRAMEWORK_API:-29}   # bookworm's android-framework-res = Android 10
AAPT=${AAPT:-aapt}

MANIFEST=${ANDROID_MANIFEST:-$BASE/src/main/AndroidManifest.xml}
APP_RES=${ANDROID_RES:-$BASE/src/main/res}
APP_ASSETS=${ANDROID_ASSETS:-$BASE/src/main/assets}
AND=$OUT/android
AARS=$AND/aars
GEN=$OUT/generated-sources/aapt
CLASSES=$OUT/aar-classes

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install unzip" >&2; exit 1; }

# AAR resources are compiled for aapt2; rewrite what aapt 1 rejects:
#  - res/*-vNN dirs with NN > FRAMEWORK_API: they use framework resources the framework-res we
#    link against lacks (@android:color/system_neutral1_* of API 31, ...). Dropped; at run
#    time the lower -vNN / unqualified variants are used instead.
#  - "@id/x" forward references in layouts (aapt2 allows them)  -> "@+id/x"
#  - <id name="x"/> in values                                    -> <item type="id" name="x"/>
#  - <attr format=".." name="android:x"/> in declare-styleable   -> <attr name="android:x"/>
#  - <dimen name="x">30%</dimen> (material 1.6)                  -> <item type="dimen" format="fraction">
aapt1_compat() {
  local dir api
  for dir in "$1"/*-v[0-9]*; do
    [ -d "$dir" ] || continue
    api=${dir##*-v}
    if [ "$api" -gt "$FRAMEWORK_API" ] 2>/dev/null; then rm -rf "$dir"; fi
  done
  find "$1" -name '*.xml' -type f ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
  find "$1" -path '*/values*/*.xml' -type f -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
}

# <macro name="m">body</macro> (aapt2 only; material 1.9+): replace every @macro/m by its body
# (recursively) in all given res dirs and drop the definitions. No-op when there is none.
inline_macros() {
  grep -rlZ --include='*.xml' '<macro ' "$@" 2>/dev/null | grep -qz . || return 0
  perl -e '
    use strict; use File::Find;
    my (%m, @files);
    find(sub { push @files, $File::Find::name if /\.xml$/ && -f }, @ARGV);
    for my $f (grep { m{/values[^/]*/[^/]+$} } @files) {
      open my $h, "<", $f or die; local $/; my $t = <$h>; close $h;
      while ($t =~ m{<macro\s+name="([^"]+)"\s*>(.*?)</macro>}gs) { $m{$1} = $2; }
    }
    for (1..10) { for my $k (keys %m) { $m{$k} =~ s{\@macro/([\w.]+)}{exists $m{$1} ? $m{$1} : "\@macro/$1"}ge; } }
    for my $f (@files) {
      open my $h, "<", $f or die; local $/; my $t = <$h>; close $h;
      my $o = $t;
      $t =~ s{\s*<macro\s+name="[^"]+"\s*>.*?</macro>}{}gs;
      $t =~ s{\@macro/([\w.]+)}{exists $m{$1} ? $m{$1} : die("undefined macro $1 in $f\n")}ge;
      if ($t ne $o) { open my $w, ">", $f or die; print $w $t; close $w; }
    }
    printf STDERR "[android-prepare] inlined %d <macro> definitions\n", scalar keys %m;
  ' "$@"
}

manifest_package() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
APP_PKG=$(manifest_package "$MANIFEST")

rm -rf "$AARS" "$GEN" "$CLASSES"
mkdir -p "$AARS" "$GEN" "$CLASSES" "$OUT/classes" "$OUT/test-classes/com/android/tools"

res_dirs=() ; asset_args=() ; extra_pkgs=() ; declare -A seen_pkg=()
[ -d "$APP_RES" ] && res_dirs+=("$APP_RES")
[ -d "$APP_ASSETS" ] && asset_args+=(-A "$APP_ASSETS")

i=0
IFS=':' read -r -a entries < "$LIST" || true
for aar in "${entries[@]}"; do
  case "$aar" in *.aar) ;; *) continue ;; esac
  i=$((i + 1))
  d=$AARS/$(printf '%03d' "$i")-$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$CLASSES"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt1_compat "$d/res"
    res_dirs+=("$d/res")
    pkg=$(manifest_package "$d/AndroidManifest.xml")
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && [ -z "${seen_pkg[$pkg]:-}" ]; then
      seen_pkg[$pkg]=1; extra_pkgs+=("$pkg")
    fi
  fi
  if [ -d "$d/assets" ]; then asset_args+=(-A "$d/assets"); fi
done
rm -rf "$CLASSES/module-info.class" "$CLASSES/META-INF/MANIFEST.MF" "$CLASSES/META-INF/versions"

inline_macros "${res_dirs[@]}"

cmd=("$AAPT" package -f -m --auto-add-overlay --no-version-vectors
     -M "$MANIFEST" -I "$FRAMEWORK_RES")
for r in "${res_dirs[@]}"; do cmd+=(-S "$r"); done
cmd+=(${asset_args[@]+"${asset_args[@]}"} -J "$GEN" -F "$AND/resources.ap_")
if [ ${#extra_pkgs[@]} -gt 0 ]; then cmd+=(--extra-packages "$(IFS=':'; echo "${extra_pkgs[*]}")"); fi
printf '%q ' "${cmd[@]}" > "$AND/aapt-command.txt"; echo >> "$AND/aapt-command.txt"
echo "[android-prepare] $i AARs, ${#res_dirs[@]} res dirs, ${#extra_pkgs[@]} library R packages; aapt -> $AND/resources.ap_"
"${cmd[@]}"

# BuildConfig of the app package, as a build with no product flavours makes it
mkdir -p "$GEN/${APP_PKG//.//}"
printf 'package %s;\n\npublic final class BuildConfig {\n    public static final String FLAVOR = "";\n}\n' "$APP_PKG" \
  > "$GEN/${APP_PKG//.//}/BuildConfig.java"

# Robolectric (binary resources mode) reads exactly these three keys in 4.18.1
# (org.robolectric.internal.DefaultManifestFactory); assets are served from the .ap_ itself.
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$AND/resources.ap_
android_custom_package=$APP_PKG
EOF
