#!/usr/bin/env bash
# Build step, run by Maven in generate-sources after the AARs are copied to target/aars:
# puts each AAR's classes on the class path (the androidx.test ones on the test class path),
# then makes R and target/resources.ap_ with Debian's aapt from src/main/res and the AARs' res.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aar-parts
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/test-classes target/generated-sources/r
res=()
packages=()
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar)
    case "$name" in
        androidx.test.*) classes=target/test-classes ;;
        *) classes=target/classes ;;
    esac
    unzip -qo "$aar" -d "$out/$name"
    unzip -qo "$out/$name/classes.jar" -d "$classes"
    if [ "$classes" = target/classes ]; then
        [ -d "$out/$name/res" ] && res+=(-S "$out/$name/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/$name/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
