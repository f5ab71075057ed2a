-- Configuration of the local XMPP server (Prosody 0.12) that the client talks to for development and tests; `stubs/server start` runs it.
--
-- Domain "localhost", on 127.0.0.1 only:
--   c2s TCP stream   127.0.0.1:15222
--   HTTP binding     http://127.0.0.1:15280/http-bind
--   multi-user chat  conference.localhost
-- The client signs in with legacy jabber:iq:auth (plaintext, no SASL, no TLS),
-- after optional in-band registration (jabber:iq:register: username, password, email).
--
-- Paths: everything the server writes (accounts, rooms, offline messages, pid, logs)
-- goes to <project>/.server/, found from where this file lies (<project>/stubs/).
-- Start Prosody with the absolute path of this file: `prosody --config /abs/path/stubs/prosody.cfg.lua`.

local stubs_dir = debug.getinfo(1, "S").source:match("^@(.*)/[^/]*$") or ".";
if stubs_dir:sub(1, 1) ~= "/" then
	stubs_dir = require "lfs".currentdir() .. "/" .. stubs_dir;
end
local project_dir = stubs_dir:match("^(.*)/[^/]*$");
local run_dir = project_dir .. "/.server";

-- Replacements for the maker's services are Prosody modules in stubs/prosody-modules/
-- (mod_NAME.lua); see stubs/prosody-modules/README.md for where each one is enabled below.
plugin_paths = { stubs_dir .. "/prosody-modules" }

data_path = run_dir .. "/data"
pidfile = run_dir .. "/prosody.pid"
certificates = run_dir .. "/certs" -- stays empty: no TLS
log = {
	info = run_dir .. "/prosody.log";
	error = run_dir .. "/prosody.err";
}

-- Started by root here and in CI; the data folder belongs to whoever starts it.
run_as_root = true

interfaces = { "127.0.0.1" }
c2s_ports = { 15222 }
http_ports = { 15280 }
http_interfaces = { "127.0.0.1" }
http_default_host = "localhost"        -- http://127.0.0.1:15280/... reaches the HTTP pages of host modules
https_ports = { }
https_interfaces = { }
c2s_direct_tls_ports = { }
component_ports = { 15347 }            -- only used if an external component (XEP-0114) is added
component_interfaces = { "127.0.0.1" }

modules_enabled = {
	"roster";       -- jabber:iq:roster
	"legacyauth";   -- jabber:iq:auth (XEP-0078), the client's only sign-in
	"register";     -- jabber:iq:register (in-band registration)
	"bosh";         -- HTTP binding at /http-bind
	"private";      -- jabber:iq:private (XEP-0049)
	"vcard";        -- vcard-temp (XEP-0054)
	"disco";        -- service discovery
	"offline";      -- offline messages
	"ping";
	"time";
	"version";
	"posix";        -- pidfile, -D
}
modules_disabled = {
	"s2s";          -- no federation: every service JID must be a local host or component
}

-- No TLS anywhere: plaintext legacy auth and registration on an unencrypted stream.
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

allow_registration = true
additional_registration_fields = { "email" }

authentication = "internal_hashed"
storage = "internal"

VirtualHost "localhost"
	-- Host modules from stubs/prosody-modules/ (hooks on the main domain), one name a line:
	modules_enabled = {
		"password_sms";
		"profile";
		"register_email";
		"rosterhash";
		"legacy_delay";
	}

Component "conference.localhost" "muc"
	-- Rooms show members' real addresses (as the client's room form asks): an invitation then
	-- comes from the inviter's own address, which the client looks up in the roster.
	muc_room_default_public_jids = true
	-- MUC-host modules from stubs/prosody-modules/, one name a line:
	modules_enabled = {
		"muc_rooms";
	}

-- Components from stubs/prosody-modules/ (one line each: Component "NAME.localhost" "NAME"):
Component "search.localhost" "search"
Component "uprofile.localhost" "uprofile"
Component "iplocation.localhost" "iplocation"
Component "validate.localhost" "validate"
Component "buzz.localhost" "buzz"
Component "rp.localhost" "rp"
Component "saf.localhost" "saf" { http_host = "localhost" } -- its file links on http://127.0.0.1:15280/saf/
-- The stand-in gateway, one host per network the client names:
for _, network in ipairs({ "msn", "live", "aim", "icq", "yahoo", "gtalk", "xmpp", "skype", "hyves", "studivz", "gadugadu" }) do Component(network .. ".localhost")("gateway") end
Component "phonebook.localhost" "phonebook"
Component "invite.localhost" "invite"
Component "update.localhost" "update"
Component "ncc.localhost" "ncc"
