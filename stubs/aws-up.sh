#!/usr/bin/env bash
# Starts the AWS stand-ins on loopback: makes a CA and a server certificate for the AWS host names
# (into target/stubs), runs Debian's mosquitto as the IoT broker (websockets on 127.0.0.1:443) and
# stubs/AwsServer.java as Cognito and S3 (127.0.0.2:443). Running it again leaves running ones be.
set -euo pipefail
cd "$(dirname "$0")/.."
D=$PWD/target/stubs
mkdir -p "$D"
if [ ! -f "$D/truststore.jks" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -keyout "$D/ca.key" -out "$D/ca.pem" -days 30 -subj "/CN=Stand-in CA" 2>/dev/null
  openssl req -newkey rsa:2048 -nodes -keyout "$D/server.key" -out "$D/server.csr" -subj "/CN=amazonaws.com" 2>/dev/null
  echo "subjectAltName=DNS:cognito-identity.us-east-1.amazonaws.com,DNS:s3.amazonaws.com,DNS:a1example.iot.us-east-1.amazonaws.com" > "$D/san.ext"
  openssl x509 -req -in "$D/server.csr" -CA "$D/ca.pem" -CAkey "$D/ca.key" -CAcreateserial -out "$D/server.pem" -days 30 -extfile "$D/san.ext" 2>/dev/null
  openssl pkcs12 -export -in "$D/server.pem" -inkey "$D/server.key" -out "$D/server.p12" -passout pass:changeit
  keytool -importcert -noprompt -alias standin-ca -file "$D/ca.pem" -keystore "$D/truststore.jks" -storepass changeit >/dev/null
fi
cat > "$D/mosquitto.conf" <<CONF
user root
allow_anonymous true
listener 1884 127.0.0.1
listener 443 lo
protocol websockets
certfile $D/server.pem
keyfile $D/server.key
CONF
up() { (exec 3<>"/dev/tcp/$1/443") 2>/dev/null; }
up 127.0.0.1 || mosquitto -d -c "$D/mosquitto.conf"
up 127.0.0.2 || { nohup java --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED stubs/AwsServer.java "$D" > "$D/aws.log" 2>&1 & }
for _ in $(seq 50); do
  up 127.0.0.1 && up 127.0.0.2 && exit 0
  sleep 0.2
done
echo "AWS stand-ins did not start; see $D/aws.log" >&2
exit 1
