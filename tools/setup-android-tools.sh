#!/usr/bin/env bash
# Installs what the build and the app need on a clean machine: Debian's aapt (Android 10 build
# tools), the API-29 framework-res.apk it links against, and tesseract with its Urdu,
# Simplified Chinese and English (the Mobile Vision stand-in) data (the OCR stand-ins in stubs/ hand their work to it).
set -euo pipefail
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
PACKAGES="aapt android-framework-res libtesseract5 tesseract-ocr-urd tesseract-ocr-chi-sim tesseract-ocr-eng"
missing=""
for p in $PACKAGES; do dpkg -s "$p" >/dev/null 2>&1 || missing="$missing $p"; done
if [ -z "$missing" ] && command -v aapt >/dev/null 2>&1 && [ -f "$FRAMEWORK_RES" ]; then exit 0; fi
SUDO=""; [ "$(id -u)" -ne 0 ] && SUDO="sudo"
export DEBIAN_FRONTEND=noninteractive
$SUDO apt-get update -qq
$SUDO apt-get install -y -qq $missing >/dev/null
command -v aapt >/dev/null && [ -f "$FRAMEWORK_RES" ]
