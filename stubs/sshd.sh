#!/bin/sh
# Stand-in test host for the SSH jobs: a real OpenSSH server on 127.0.0.1 port 22, with the account
# that DaAgentCli.runRemoteCommand logs in as. Run as root; running it again changes nothing.
# Stop it with: kill "$(cat stubs/sshd.pid)"
set -e
here=$(cd "$(dirname "$0")" && pwd)
pidfile="$here/sshd.pid"

if [ ! -x /usr/sbin/sshd ]; then
    apt-get update -q
    apt-get install -y -q openssh-server
fi
if ! id oracle >/dev/null 2>&1; then
    # a plain sh login shell: its prompt is "$ ", with no line-editing escapes around it
    useradd -m -s /bin/sh oracle
    echo 'oracle:PASSWORD_PLACEHOLDER' | chpasswd
fi
if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
    exit 0
fi
ssh-keygen -A
mkdir -p /run/sshd
cat > "$here/sshd_config.run" <<CONF
ListenAddress 127.0.0.1
Port 22
PasswordAuthentication yes
KbdInteractiveAuthentication no
UsePAM no
PidFile $pidfile
Subsystem sftp internal-sftp
CONF
/usr/sbin/sshd -f "$here/sshd_config.run"
for i in 1 2 3 4 5 6 7 8 9 10; do
    [ -f "$pidfile" ] && exit 0
    sleep 0.5
done
echo "sshd did not start" >&2
exit 1
