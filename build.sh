#!/bin/sh
# Runs Maven on a Temurin JDK of 21 or later (Robolectric on SDK 35 needs one); the folder differs by machine.
for jdk in /usr/lib/jvm/temurin-2[1-9]-jdk-* /usr/lib/jvm/temurin-[3-9][0-9]-jdk-*; do [ -x "$jdk/bin/java" ] && JAVA_HOME=$jdk; done
[ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/java" ] && "$JAVA_HOME/bin/java" -version 2>&1 | grep -qE 'version "(2[1-9]|[3-9][0-9])' || { echo "No JDK 21 or later under /usr/lib/jvm" >&2; exit 1; }
export JAVA_HOME
cd "$(dirname "$0")" && exec mvn -B "$@"
