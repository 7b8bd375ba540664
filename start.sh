#!/usr/bin/env bash
# Starts the game in MicroEmulator's window, on the phone of stubs/device/device.xml.
# HEADLESS=1 starts it without a window (org.microemu.app.Headless).
set -e
cd "$(dirname "$0")"
[ -f target/gloftartw-1.0.0.jar ] || mvn -B -ntp -q package -DskipTests
EMU=${HOME}/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar
CP=$EMU:target/gloftartw-1.0.0.jar:stubs
if [ -n "$HEADLESS" ]; then
    exec java -Djava.awt.headless=true -cp "$CP" org.microemu.app.Headless --propertiesjad stubs/GloftARTW.jad --device device/device.xml GloftARTW
fi
exec java -cp "$CP" org.microemu.app.Main --propertiesjad stubs/GloftARTW.jad --device device/device.xml GloftARTW
