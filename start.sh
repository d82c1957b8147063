#!/bin/bash
# Starts the program (see README): the UC server stand-in and ActivityMain in Robolectric, its host.
# Native graphics (for target/screen.png) load on x86_64 only; elsewhere the texts are printed.
cd "$(dirname "$0")"
mode=""
[ "$(uname -m)" = x86_64 ] && mode="-Drobolectric.graphicsMode=NATIVE"
mvn -q test -Dtest=Launcher -Dtest.redirect=false $mode
