#!/usr/bin/env bash
# Starts the ActiveMQ broker the push tests use: Debian's activemq, instance "main" (openwire on tcp://127.0.0.1:61616).
# Usage: bash src/test/hosts/start-broker.sh
set -eu
if [ ! -x /etc/init.d/activemq ]; then
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq activemq >/dev/null
fi
ln -sfn ../instances-available/main /etc/activemq/instances-enabled/main
/etc/init.d/activemq start >/dev/null 2>&1 || true
for i in $(seq 1 60); do
	(echo > /dev/tcp/127.0.0.1/61616) 2>/dev/null && break
	sleep 1
done
(echo > /dev/tcp/127.0.0.1/61616) 2>/dev/null || { echo "activemq did not start"; exit 1; }
echo "broker up: tcp://127.0.0.1:61616"
