#!/bin/sh
# Runs the stub of the vendor's servers (stubs/server/stub/StubServer.java; its data: stubdata.txt).
#   stubs/server/run.sh [PORT [MQTT_PORT [PUSH_HOST]]]   serve on 127.0.0.1:PORT (default 8080); push
#                                                       registration names PUSH_HOST:MQTT_PORT (127.0.0.1:1883)
#   stubs/server/run.sh publish TOPIC TEXT [BROKER]     publish a push text to TOPIC (the push id) on
#                                                       BROKER (default tcp://127.0.0.1:1883)
cd "$(dirname "$0")/../.." || exit 1
[ -f target/test-classes/stub/StubServer.class ] || mvn -B -q -o test-compile || exit 1
[ -f target/stub-cp.txt ] || mvn -B -q -o dependency:build-classpath -Dmdep.outputFile=target/stub-cp.txt \
	-DincludeArtifactIds=org.eclipse.paho.client.mqttv3 || exit 1
CP="target/classes:target/test-classes:$(cat target/stub-cp.txt)"
if [ "$1" = publish ]; then
	exec java -cp "$CP" stub.StubServer publish "${4:-tcp://127.0.0.1:1883}" "$2" "$3"
fi
exec java -cp "$CP" stub.StubServer "$@"
