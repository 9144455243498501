#!/bin/sh
# Unpacks compile-scope .aar files for a Maven + aapt(1) build.
# usage: aar-prep.sh OUTDIR CLASSESDIR AAR...
#  - OUTDIR/<aar-name>/      : unzipped aar (res/, AndroidManifest.xml, classes.jar)
#  - CLASSESDIR              : classes.jar contents of every aar (javac and Surefire see them there)
#  - OUTDIR/aapt-res.args    : " -S OUTDIR/<name>/res ..." for every aar with resources (material first, then appcompat)
#  - OUTDIR/extra-packages   : colon-separated manifest packages whose classes use their R class (aapt --extra-packages)
set -e
out=$1; classes=$2; shift 2
rm -rf "$out"; mkdir -p "$out" "$classes"
: > "$out/aapt-res.args"; pkgs=""
# order: material, appcompat, then the rest (leftmost -S wins in aapt overlays)
for aar in $(for a in "$@"; do case "$(basename "$a")" in material-*) p=0;; appcompat-*) p=1;; *) p=2;; esac; echo "$p $a"; done | sort | cut -d' ' -f2-); do
  name=$(basename "$aar" .aar)
  d="$out/$name"; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$classes" -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then printf ' -S %s' "$d/res" >> "$out/aapt-res.args"; fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  # an R class is needed only for a package whose own classes use it (aar classes.jar ships without R.class)
  if [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" | grep -qaF "$(echo "$pkg" | tr . /)/R\$"; then
    case ":$pkgs:" in *":$pkg:"*) ;; *) pkgs="$pkgs${pkgs:+:}$pkg";; esac
  fi
done
printf '%s' "$pkgs" > "$out/extra-packages"
