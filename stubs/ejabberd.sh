#!/usr/bin/env bash
# Starts a local ejabberd (Debian package) with stubs/ejabberd.yml for domain chat.local and registers the test users.
set -euo pipefail

STUBS_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd -P)"
RUN_DIR="${EJABBERD_RUN_DIR:-/tmp/chat-ejabberd}"
DOMAIN="chat.local"
PASSWORD="secret"

if ! command -v ejabberdctl >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q ejabberd
fi

ctl() {
    ejabberdctl --config "$RUN_DIR/ejabberd.yml" --ctl-config "$RUN_DIR/ejabberdctl.cfg" \
        --spool "$RUN_DIR/spool" --logs "$RUN_DIR/logs" "$@"
}

mkdir -p "$RUN_DIR/spool" "$RUN_DIR/logs"
cp "$STUBS_DIR/ejabberd.yml" "$RUN_DIR/ejabberd.yml"
: > "$RUN_DIR/ejabberdctl.cfg"
chown -R ejabberd:ejabberd "$RUN_DIR"
chmod 755 "$RUN_DIR"

if ctl status >/dev/null 2>&1; then
    ctl stop >/dev/null || true
    ctl stopped || true
fi

rm -rf "$RUN_DIR/spool"
mkdir -p "$RUN_DIR/spool"
chown ejabberd:ejabberd "$RUN_DIR/spool"

ctl start
for _ in $(seq 1 60); do
    if ctl status >/dev/null 2>&1; then
        break
    fi
    sleep 1
done
ctl status

register() {
    local output
    if ! output="$(ctl register "$1" "$DOMAIN" "$PASSWORD" 2>&1)"; then
        case "$output" in
            *"already registered"*) ;;
            *) echo "$output" >&2; return 1 ;;
        esac
    fi
}

for user in 1 2 3 4 5 xmpp-system-user; do
    register "$user"
done
echo "ejabberd is running: c2s 127.0.0.1:5222, http api http://localhost:5280/api/, logs $RUN_DIR/logs"
