#!/usr/bin/env bash
# Builds the bradania_llama stand-in (no model; see bradania_llama.c) as libbradania_llama.so into
# native/linux-<arch>/, where NativeLibraries looks for it. Needs gcc.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
case "$(uname -m)" in
    x86_64 | amd64) arch=x64 ;;
    aarch64 | arm64) arch=arm64 ;;
    *) arch="$(uname -m)" ;;
esac
out="$here/../../native/linux-$arch"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -Wextra -Wno-unused-parameter -fvisibility=hidden \
    -o "$out/libbradania_llama.so" "$here/bradania_llama.c" -lm
echo "built $out/libbradania_llama.so"
