#!/bin/sh
# build.sh - builds libBradaniaCore.so into native/linux-<arch>/ (needs gcc and libcjson-dev).
set -e
here=$(cd "$(dirname "$0")" && pwd)
case "$(uname -m)" in
  x86_64|amd64) arch=x64 ;;
  aarch64|arm64) arch=arm64 ;;
  *) echo "unsupported architecture: $(uname -m)" >&2; exit 1 ;;
esac
out="$here/../linux-$arch"
mkdir -p "$out"
gcc -O2 -shared -fPIC -fvisibility=hidden -std=gnu11 -Wall \
    -o "$out/libBradaniaCore.so" "$here"/*.c -lcjson -lm
echo "built $out/libBradaniaCore.so"
