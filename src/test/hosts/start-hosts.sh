#!/usr/bin/env bash
# Starts the test hosts on this machine: nsd (DNS for test.example: MX -> mx.test.example -> 127.0.0.1)
# and aiosmtpd (SMTP on 127.0.0.1:25, keeping what it receives in a Maildir).
# Usage: bash src/test/hosts/start-hosts.sh [work dir]   (default var/hosts)
set -eu
here=$(cd "$(dirname "$0")" && pwd)
work=${1:-var/hosts}
mkdir -p "$work/maildir/tmp" "$work/maildir/new" "$work/maildir/cur"
work=$(cd "$work" && pwd)
if ! command -v nsd >/dev/null || ! /usr/bin/python3 -c 'import aiosmtpd' 2>/dev/null; then
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq nsd python3-aiosmtpd >/dev/null
fi
cat > "$work/nsd.conf" <<CONF
server:
	ip-address: 127.0.0.1
	port: 53
	username: ""
	database: ""
	zonesdir: "$here"
	pidfile: "$work/nsd.pid"
	xfrdfile: "$work/xfrd.state"
	zonelistfile: "$work/zone.list"
remote-control:
	control-enable: no
zone:
	name: test.example
	zonefile: test.example.zone
CONF
# hosts of an earlier run, by their pid files
for f in "$work/nsd.pid" "$work/smtp.pid"; do
	[ -s "$f" ] && kill "$(cat "$f")" 2>/dev/null || true
done
sleep 0.5
nohup nsd -c "$work/nsd.conf" -d >"$work/nsd.log" 2>&1 &
echo $! > "$work/nsd.pid"
nohup /usr/bin/python3 -m aiosmtpd -n -l 127.0.0.1:25 -c aiosmtpd.handlers.Mailbox "$work/maildir" >"$work/smtp.log" 2>&1 &
echo $! > "$work/smtp.pid"
for i in $(seq 1 50); do
	(echo > /dev/tcp/127.0.0.1/25) 2>/dev/null && break
	sleep 0.2
done
echo "hosts up: dns 127.0.0.1:53, smtp 127.0.0.1:25, maildir $work/maildir"
