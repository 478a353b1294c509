#!/bin/sh
# Lays out a home from the build: stubs/home.sh <home>
# <home>/lib/installer.jar, <home>/bin/ with the native stand-ins and the launcher stand-in
# (also as launcher.exe, the name the installer restarts itself with), <home>/jre/bin/jrew.exe
# (the bundled JRE's stand-in).
set -e
top=$(cd "$(dirname "$0")/.." && pwd)
home=$1
mkdir -p "$home/lib" "$home/bin" "$home/jre/bin"
cp "$top/target/installer.jar" "$home/lib/"
cp "$top"/target/bin/* "$home/bin/"
cp "$top/stubs/launcher" "$home/bin/launcher"
cp "$top/stubs/launcher" "$home/bin/launcher.exe"
cp "$top/stubs/jrew.exe" "$home/jre/bin/jrew.exe"
chmod +x "$home/bin/launcher" "$home/bin/launcher.exe" "$home/jre/bin/jrew.exe"
