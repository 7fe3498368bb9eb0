#!/usr/bin/env bash
# Makes the working directories under var/ that the process configs name (${VAR_DIR}); a start expects them.
# Usage: bash conf/make-dirs.sh   (from the project root)
set -eu
cd "$(dirname "$0")/.."
mkdir -p var/contentinfo var/contents var/log/mars var/log/moon var/log/smtp var/log/web \
	var/mars/research var/mars/tracking var/moon/auto var/moon/auto_point var/moon/mass var/moon/mass_point \
	var/moon/resend var/mqueue/end var/mxcache var/spool var/spoolinfo var/tmp var/upload
