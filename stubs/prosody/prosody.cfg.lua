-- Prosody config template for the backend stand-in: the XMPP server the app's XmppManager logs in to.
-- backend.Prosody fills in {{PORT}} (c2s port) and {{DATA}} (a temp data folder) and starts
-- `prosody --config <filled copy>`; accounts are made with prosodyctl before the start.
run_as_root = true
data_path = "{{DATA}}"
pidfile = "{{DATA}}/prosody.pid"
plugin_paths = { }
c2s_ports = { {{PORT}} }
c2s_interfaces = { "127.0.0.1" }
s2s_ports = { }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
certificates = "{{DATA}}"
-- no TLS certificate for im.example: STARTTLS is not offered, so XmppManager's SecurityMode.enabled stays plain
modules_enabled = { "roster", "saslauth", "legacyauth", "disco", "ping", "presence", "offline", "posix" }
modules_disabled = { "s2s", "tls" }
log = { info = "{{DATA}}/prosody.log"; error = "{{DATA}}/prosody.err"; }

VirtualHost "im.example"
