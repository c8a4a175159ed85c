#!/bin/sh
# Builds the programmer stand-in library libhidapi.so beside this script.
cd "$(dirname "$0")" && gcc -shared -fPIC -O2 -Wall -o libhidapi.so hidapi.c
