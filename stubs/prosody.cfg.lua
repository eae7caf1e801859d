-- The chat server for the live screen's room (Debian's prosody), on this machine only:
-- plain login, no TLS, and the multi-user-chat service conference.localhost.
-- Run from the project folder: prosody --config stubs/prosody.cfg.lua -F
run_as_root = true
data_path = "target/prosody"
pidfile = "prosody.pid"
interfaces = { "127.0.0.1" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
log = { warn = "*console" }
modules_enabled = { "roster", "saslauth", "disco", "ping", "presence" }

VirtualHost "localhost"
Component "conference.localhost" "muc"
