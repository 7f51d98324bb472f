#!/usr/bin/env bash
# Stand-in for the web server that serves the launcher's configuration and resources: builds the
# stand-in application against the launcher's jar, lays out config.xml and both resource jars in
# target/stub-server, and serves that folder on 127.0.0.1:8123 (the query string is ignored).
set -e
cd "$(dirname "$0")/.."
out=target/stub-server
rm -rf "$out" && mkdir -p "$out/classes"
javac -proc:none -cp target/ual-1.4111.0.jar -d "$out/classes" stubs/SampleApp.java
jar cf "$out/sampleapp__V1.0.jar" -C "$out/classes" .
cp target/ual-1.4111.0.jar "$out/ual__V1.4111.0.jar"
cp stubs/config.xml "$out/config.xml"
exec python3 -m http.server 8123 --bind 127.0.0.1 --directory "$out"
