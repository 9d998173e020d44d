#!/bin/bash
# Test servers for Talk: the real XMPP server (Debian's ejabberd, config stubs/ejabberd.yml) plus two
# stand-ins for services of the maker that cannot be had: stubs/HttpBind.java (HTTP-binding connection
# manager, 127.0.0.3:80) and stubs/Provisioning.java (account provisioning + captcha, 127.0.0.2:80).
# Every file lives under one run folder ($TALK_RUN, default /tmp/talk-run; logs in its log/, the captcha
# answers in log/Provisioning.log). Needs root, Debian's ejabberd, openssl, java 17; no systemd, no epmd.
#   server.sh start [--plain-only]      stop a previous run, wipe the folder (accounts too), start all three and
#                                       wait until they answer; --plain-only: SASL PLAIN is the only mechanism
#   server.sh stop                      stop all three
#   server.sh register USER PASS        create USER@chat.messaging.example
#   server.sh roster USER CONTACT NICK GROUP   mutual "both" subscription (CONTACT sees USER under USER's name)
#   server.sh ctl ARGS...               ejabberdctl ARGS... on this server (e.g. registered_users chat.messaging.example)
DOMAIN=chat.messaging.example
RUN=${TALK_RUN:-/tmp/talk-run}
STUBS=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
export TALK_RUN=$RUN HOME=$RUN
JAVA=${JAVA:-java}

ctl() { "$RUN/ejabberdctl" --config-dir "$RUN/etc" --logs "$RUN/log" "$@"; }
port_open() { (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null; }
alive() { # pidfile text-in-its-command-line (so a reused pid is never taken for ours)
  local p; p=$(cat "$1" 2>/dev/null) && kill -0 "$p" 2>/dev/null && tr '\0' ' ' <"/proc/$p/cmdline" 2>/dev/null | grep -qF -- "$2"
}
wait_for() { # seconds command...
  local n=$(( $1 * 10 )); shift
  while ! "$@"; do n=$((n - 1)); [ $n -le 0 ] && return 1; sleep 0.1; done
}
node() { case $1 in *@*) echo "${1%%@*}";; *) echo "$1";; esac; }

stop() {
  local p
  for p in HttpBind Provisioning; do alive "$RUN/$p.pid" $p.java && kill "$(cat "$RUN/$p.pid")"; done
  if alive "$RUN/ejabberd.pid" "$RUN/spool"; then
    ctl stop >/dev/null 2>&1
    wait_for 15 eval '! alive "$RUN/ejabberd.pid" "$RUN/spool"' || kill -9 "$(cat "$RUN/ejabberd.pid")" 2>/dev/null
  fi
  for p in HttpBind Provisioning; do
    wait_for 5 eval '! alive "$RUN/$p.pid" $p.java' || kill -9 "$(cat "$RUN/$p.pid")" 2>/dev/null
  done
  if alive "$RUN/wrapper.pid" "$RUN/ejabberdctl" && ! wait_for 5 eval '! alive "$RUN/wrapper.pid" "$RUN/ejabberdctl"'; then
    kill -9 -- "-$(cat "$RUN/wrapper.pid")" 2>/dev/null # its process group: ejabberdctl and beam
  fi
  rm -f "$RUN"/*.pid
}

fail() { echo "server.sh: $*" >&2; tail -n 20 "$RUN"/log/*.log >&2 2>/dev/null; stop; exit 1; }

start() {
  local nosasl='["x-oauth2"]' t0=$SECONDS
  case $1 in ""|--plain-only) ;; *) echo "server.sh: unknown option $1" >&2; exit 2;; esac
  [ "$1" = --plain-only ] && nosasl='["x-oauth2", "digest-md5", "scram-sha-1", "scram-sha-256", "scram-sha-512"]'
  case $RUN in /|/tmp|"") echo "server.sh: refusing run folder '$RUN'" >&2; exit 1;; esac
  [ -d "$RUN" ] && stop
  if port_open 127.0.0.1 5222 && /usr/sbin/ejabberdctl status >/dev/null 2>&1; then
    echo "server.sh: stopping the system's ejabberd, which holds port 5222" >&2
    /usr/sbin/ejabberdctl stop >/dev/null 2>&1; sleep 1
  fi
  for p in 127.0.0.1:5222 127.0.0.1:5223 127.0.0.1:7777 127.0.0.2:80 127.0.0.3:80; do
    port_open "${p%:*}" "${p#*:}" && { echo "server.sh: $p is already in use" >&2; exit 1; }
  done
  rm -rf "$RUN" && mkdir -p "$RUN/etc" "$RUN/log" "$RUN/spool" || exit 1
  sed -e 's/^INSTALLUSER=.*/INSTALLUSER=/' -e '/not recommended to run ejabberd as root/d' \
    /usr/sbin/ejabberdctl > "$RUN/ejabberdctl" && chmod +x "$RUN/ejabberdctl" || exit 1
  sed -e "s|@RUN@|$RUN|g" -e "s|@NO_SASL@|$nosasl|" "$STUBS/ejabberd.yml" > "$RUN/etc/ejabberd.yml"
  cat > "$RUN/etc/ejabberdctl.cfg" <<EOF
ERLANG_NODE=talk@localhost
ERL_DIST_PORT=5210
ERL_OPTIONS="-setcookie talk_test_cookie -env ERL_CRASH_DUMP_BYTES 0"
SPOOL_DIR=$RUN/spool
EJABBERD_PID_PATH=$RUN/ejabberd.pid
EJABBERD_BYPASS_WARNINGS=true
EOF
  printf '{lookup,["file","native"]}.\n{host,{127,0,0,1},["localhost"]}.\n' > "$RUN/etc/inetrc"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$DOMAIN" -addext "subjectAltName=DNS:$DOMAIN,DNS:*.$DOMAIN" \
    -keyout "$RUN/key.pem" -out "$RUN/cert.pem" >/dev/null 2>&1 || fail "openssl failed"
  cat "$RUN/cert.pem" "$RUN/key.pem" > "$RUN/server.pem"
  (cd "$RUN" && exec setsid "$RUN/ejabberdctl" --config-dir "$RUN/etc" --logs "$RUN/log" foreground \
    </dev/null >"$RUN/log/console.log" 2>&1) &
  echo $! > "$RUN/wrapper.pid"
  wait_for 60 eval 'port_open 127.0.0.1 5222 || ! alive "$RUN/wrapper.pid" "$RUN/ejabberdctl"'
  port_open 127.0.0.1 5222 || fail "ejabberd did not open port 5222"
  wait_for 30 eval 'ctl status >/dev/null 2>&1' || fail "ejabberdctl status is not ok"
  for p in HttpBind Provisioning; do
    (cd "$RUN" && exec setsid "$JAVA" -Dtalk.server="$STUBS/server.sh" "$STUBS/$p.java" </dev/null >"$RUN/log/$p.log" 2>&1) &
    echo $! > "$RUN/$p.pid"
  done
  for p in HttpBind:127.0.0.3 Provisioning:127.0.0.2; do
    wait_for 60 eval 'port_open ${p#*:} 80 || ! alive "$RUN/${p%:*}.pid" ${p%:*}.java'
    port_open "${p#*:}" 80 || fail "${p%:*} did not start"
  done
  echo "server.sh: ready in $((SECONDS - t0)) s (run folder $RUN${1:+, $1})"
}

case $1 in
  start) start "$2";;
  stop) stop;;
  register) [ $# -eq 3 ] || { echo "usage: $0 register USER PASS" >&2; exit 2; }
    ctl register "$(node "$2")" $DOMAIN "$3";;
  roster) [ $# -eq 5 ] || { echo "usage: $0 roster USER CONTACT NICK GROUP" >&2; exit 2; }
    u=$(node "$2"); c=$(node "$3")
    ctl add_rosteritem "$u" $DOMAIN "$c" $DOMAIN "$4" "$5" both &&
    ctl add_rosteritem "$c" $DOMAIN "$u" $DOMAIN "$u" "$5" both;;
  ctl) shift; ctl "$@";;
  *) echo "usage: $0 start [--plain-only] | stop | register USER PASS | roster USER CONTACT NICK GROUP | ctl ARGS..." >&2
    exit 2;;
esac
