#!/usr/bin/env bash
# Builds the PDFium stand-in (PDFium's FPDF_* API on MuPDF) as libpdfium.so into
# native/linux-<arch>/, where NativeLibraries looks for it.
#
# Needs, on Debian:
#   apt-get install -y gcc libmupdf-dev libmujs-dev libgumbo-dev libopenjp2-7-dev \
#     libjbig2dec0-dev libjpeg-dev libfreetype-dev zlib1g-dev
# Debian ships MuPDF as static archives only; they are linked in, and a version
# script keeps every symbol but FPDF* local.
set -euo pipefail

here="$(cd "$(dirname "$0")" && pwd)"
root="$(cd "$here/../.." && pwd)"

case "$(uname -m)" in
    x86_64 | amd64) arch=x64 ;;
    aarch64 | arm64) arch=arm64 ;;
    *) arch="$(uname -m)" ;;
esac
out="${1:-$root/native/linux-$arch}"
mkdir -p "$out"

mupdf_lib=/usr/lib
[ -f "$mupdf_lib/libmupdf.a" ] || mupdf_lib="/usr/lib/$(gcc -dumpmachine)"
if [ ! -f "$mupdf_lib/libmupdf.a" ]; then
    echo "libmupdf.a not found: apt-get install libmupdf-dev" >&2
    exit 1
fi

map="$(mktemp)"
trap 'rm -f "$map"' EXIT
printf '{\n  global: FPDF*;\n  local: *;\n};\n' >"$map"

gcc -shared -fPIC -O2 -Wall -Wextra -Wno-unused-parameter -Wno-clobbered -fvisibility=hidden \
    -o "$out/libpdfium.so" \
    "$here"/*.c \
    "$mupdf_lib/libmupdf.a" "$mupdf_lib/libmupdf-third.a" \
    -lmujs -lgumbo -lopenjp2 -ljbig2dec -ljpeg -lz -lfreetype -lm -lpthread \
    -Wl,--version-script="$map" -Wl,--no-undefined -Wl,-z,defs

echo "built $out/libpdfium.so"
