#!/bin/bash
# Builds the native stand-in libraries that Flasher loads: build.sh OUTDIR
set -e
mkdir -p "${1:?usage: build.sh OUTDIR}"
out=$(cd "$1" && pwd)
cd "$(dirname "$0")"
[ -n "$JAVA_HOME" ] || JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
cc="gcc -shared -fPIC -O2 -fvisibility=hidden -I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
for n in usb-1.0.27 jaylink-0.3 usbserial-0.2; do
    $cc -o "$out/lib$n.so" empty.c
done
$cc -o "$out/libstlink-0.7.so" stlink.c sim.c
$cc -o "$out/libdfu-1.4.so" dfu.c sim.c
$cc -o "$out/libwchisp-0.1.so" wchisp.c sim.c
