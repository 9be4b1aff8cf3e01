#!/usr/bin/env bash
# Builds the native libraries into native/linux-<arch>/: the project's core (native/core), the PDFium
# stand-in (stubs/pdfium) and the bradania_llama stand-in (stubs/llama); puts the embedding model and
# ONNX Runtime in place (native/embedding.sh). The build runs it first (root pom.xml); Debian packages: see README.
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
bash "$root/native/core/build.sh"
bash "$root/stubs/pdfium/build.sh"
bash "$root/stubs/llama/build.sh"
bash "$root/native/embedding.sh"
