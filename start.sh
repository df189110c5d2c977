#!/usr/bin/env bash
# Starts ImageEffect as its user does: builds the MIDlet suite, starts the stand-in server with a
# sample ad, then MicroEmulator's phone window with the suite, its HTTP sent to the stand-in.
#   ./start.sh [text|image|form|video]   the sample ad (stubs/ads/NAME.json); text by default
#   CAMERA_PICTURE=FILE ./start.sh        the picture the phone's camera takes (none: it is refused)
#   NO_SERVER=1 ./start.sh                no stand-in server: no data connection
#   PORT=N ./start.sh                     the stand-in server's port (8089)
set -eu
cd "$(dirname "$0")"
ad=${1:-text}
port=${PORT:-8089}
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
# The phone's file roots c/ and e/ (see README)
mkdir -p "$HOME/.microemulator/filesystem/c" "$HOME/.microemulator/filesystem/e"
if [ -z "${NO_SERVER:-}" ]; then
  java -cp target/ImageEffect-stubs.jar stub.StubServer "$port" "stubs/ads/$ad.json" stubs/profiles.properties \
    target/uploads &
  server=$!
  trap 'kill $server' EXIT
fi
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -Dcamera.picture="${CAMERA_PICTURE:-}" \
  -cp "target/ImageEffect-stubs.jar:$(cat target/classpath.txt)" org.microemu.app.Main \
  --device phone/device.xml --impl org.microemu.cldc.file.FileSystem \
  --appclasspath target/ImageEffect.jar --propertiesjad target/ImageEffect.jad TorleNia.ImageEffect
