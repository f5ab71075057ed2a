-- Stands in for the maker's handling of the account's e-mail address on jabber:iq:register
-- (a standard server keeps the address given at registration but offers no way to read or
-- change it afterwards):
--   get  -> the usual <registered/><username/> answer plus <email> from the account's details;
--   set with <username> (the own one) and <email> but no <password> -> the address is stored in
--        the account's details (the store "account_details" that registration writes), and an
--        empty <email/> removes it.
-- Anything else (password change, <remove/>) is left to Prosody's own handler.
-- Enabled as: "register_email"; in modules_enabled of VirtualHost "localhost"

local st = require "util.stanza";
local nodeprep = require "util.encodings".stringprep.nodeprep;

local account_details = module:open_store("account_details");

module:hook("iq/self/jabber:iq:register:query", function (event)
	local session, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	if stanza.attr.type == "get" then
		local details = account_details:get(session.username) or {};
		session.send(st.reply(stanza):tag("query", { xmlns = "jabber:iq:register" })
			:tag("registered"):up()
			:text_tag("username", session.username)
			:tag("password"):up()
			:text_tag("email", details.email or ""));
		return true;
	end
	local email = query:get_child("email");
	if not email or query:get_child("password") or query:get_child("remove") then
		return; -- not an e-mail update: Prosody's handler answers
	end
	if nodeprep(query:get_child_text("username") or "") ~= session.username then
		session.send(st.error_reply(stanza, "modify", "bad-request"));
		return true;
	end
	local details = account_details:get(session.username) or {};
	local address = email:get_text();
	if address == "" then address = nil; end
	details.email = address;
	if not account_details:set(session.username, details) then
		session.send(st.error_reply(stanza, "wait", "internal-server-error"));
		return true;
	end
	session.send(st.reply(stanza));
	return true;
end, 10);
