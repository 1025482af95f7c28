#!/usr/bin/env bash
# Stand-in for the servers that the setup run talks to (the release service, GitHub's download
# hosts, the game's download host): Debian's nginx serving target/stubs/www/<host name> over
# HTTPS on 127.0.0.1:443, with a certificate made here for the names in stubs/hosts. Tests and
# runs write the files that it serves; nginx answers ETag, Range and If-Range itself. Port 443
# needs root. Surefire points -Djdk.net.hosts.file at stubs/hosts and
# -Djavax.net.ssl.trustStore at target/stubs/truststore.jks.
set -e
cd "$(dirname "$0")/.."
out=$PWD/target/stubs
hosts=$(awk '!/^#/ { for (i = 2; i <= NF; i++) print $i }' stubs/hosts)
for host in $hosts; do mkdir -p "$out/www/$host"; done
if [ ! -f "$out/truststore.jks" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=stubs \
        -addext "subjectAltName=$(printf 'DNS:%s,' $hosts | sed 's/,$//')" \
        -keyout "$out/key.pem" -out "$out/cert.pem" 2>/dev/null
    keytool -importcert -noprompt -alias stubs -file "$out/cert.pem" -storetype JKS \
        -keystore "$out/truststore.jks" -storepass changeit >/dev/null 2>&1
fi
cat > "$out/nginx.conf" <<EOF
daemon on;
user root;
pid $out/nginx.pid;
error_log $out/error.log;
events {}
http {
    access_log off;
    server {
        listen 127.0.0.1:443 ssl;
        ssl_certificate $out/cert.pem;
        ssl_certificate_key $out/key.pem;
        root $out/www/\$host;
    }
}
EOF
# One stand-in at a time, also after target/ was cleaned or from another checkout.
pkill -f "nginx -p .*/target/stubs/" && sleep 1 || true
nginx -p "$out/" -c "$out/nginx.conf"
