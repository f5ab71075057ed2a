-- Stands in for the gateways to other networks (<network>.localhost: msn, live, aim, icq, yahoo,
-- gtalk, xmpp, skype, hyves, studivz, gadugadu), which the client adds accounts on with
-- jabber:iq:register (XEP-0077/XEP-0100). The other networks are not reachable from here: the
-- gateway keeps each user's registration (get answers <registered/> with the name, set keeps it,
-- <remove/> drops it) and, when it then tries to sign the user in to the network, tells the user
-- with an error presence that the network cannot be reached.
-- Loaded once per gateway host (see the loop at the end of stubs/prosody.cfg.lua).

local st = require "util.stanza";
local jid_bare = require "util.jid".bare;

local registrations = module:open_store("registrations");
local network = module.host:match("^([^.]+)");
-- The msn gateway names its fields user/pass, the others username/password.
local user_field, pass_field = "username", "password";
if network == "msn" then
	user_field, pass_field = "user", "pass";
end

module:add_identity("gateway", network, network);
module:add_feature("jabber:iq:register");

local function unreachable(to)
	module:send(st.presence({ from = module.host, to = to, type = "error" })
		:tag("error", { type = "wait", code = "504" })
			:tag("remote-server-timeout", { xmlns = "urn:ietf:params:xml:ns:xmpp-stanzas" }):up()
			:tag("text", { xmlns = "urn:ietf:params:xml:ns:xmpp-stanzas" })
				:text("The " .. network .. " network cannot be reached."));
end

module:hook("iq-get/host/jabber:iq:register:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local user = jid_bare(stanza.attr.from);
	local reg = registrations:get(user);
	local reply = st.reply(stanza):query("jabber:iq:register");
	if reg then
		reply:tag("registered"):up():tag(user_field):text(reg.username):up():tag(pass_field):up();
	else
		reply:tag("instructions"):text("Enter your " .. network .. " name and password."):up()
			:tag(user_field):up():tag(pass_field):up();
	end
	origin.send(reply);
	return true;
end);

module:hook("iq-set/host/jabber:iq:register:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local user = jid_bare(stanza.attr.from);
	local query = stanza.tags[1];
	if query:get_child("remove") then
		if not registrations:get(user) then
			origin.send(st.error_reply(stanza, "cancel", "registration-required"));
			return true;
		end
		registrations:set(user, nil);
		origin.send(st.reply(stanza));
		module:send(st.presence({ from = module.host, to = user, type = "unsubscribe" }));
		return true;
	end
	local name = query:get_child_text(user_field);
	local password = query:get_child_text(pass_field);
	if not name or name == "" or not password or password == "" then
		origin.send(st.error_reply(stanza, "modify", "not-acceptable"));
		return true;
	end
	registrations:set(user, { username = name });
	origin.send(st.reply(stanza));
	-- Signing in to the network with the new account fails: it cannot be reached.
	unreachable(stanza.attr.from);
	return true;
end);

-- Presence to the gateway (the user comes online with the gateway in the roster): same answer.
module:hook("presence/host", function(event)
	local stanza = event.stanza;
	if (stanza.attr.type == nil or stanza.attr.type == "probe") and registrations:get(jid_bare(stanza.attr.from)) then
		unreachable(stanza.attr.from);
	end
	return true;
end);
