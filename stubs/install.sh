#!/bin/sh
# Installs the engine stand-ins (NOT the real engine) where the library looks for the engine:
# engine.py as /usr/bin/iscc, isc, isccx and iscx, and crossscript.c built into
# /usr/lib/jni/libcrossscript.so. Run as root.
set -e
here=$(cd "$(dirname "$0")" && pwd)
for name in iscc isc isccx iscx; do
    install -m 755 "$here/engine.py" "/usr/bin/$name"
done
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p /usr/lib/jni
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o /usr/lib/jni/libcrossscript.so "$here/crossscript.c"
