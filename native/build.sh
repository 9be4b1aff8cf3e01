#!/usr/bin/env bash
# Builds the native libraries into native/linux-<arch>/: the project's core (native/core) and the PDFium
# stand-in (stubs/pdfium); the embedding model and ONNX Runtime (native/embedding.sh). The build runs it
# first (root pom.xml); Debian packages: see README.
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
bash "$root/native/core/build.sh"
bash "$root/stubs/pdfium/build.sh"
bash "$root/native/embedding.sh"
