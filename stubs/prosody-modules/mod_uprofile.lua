-- Stands in for the maker's profile service uprofile.<domain>, the write side: an iq set with
-- <profile xmlns="http://jabber.org/protocol/profile"><x xmlns="jabber:x:data" type="submit">
-- from a user of the main domain replaces that user's profile with the submitted fields (the
-- client leaves blank fields out, so a field not sent is cleared). mod_profile answers the gets
-- from the same store ("profile" of the main domain).
-- Enabled as: Component "uprofile.localhost" "uprofile"

local st = require "util.stanza";
local jid_split = require "util.jid".split;
local storagemanager = require "core.storagemanager";

local xmlns_profile = "http://jabber.org/protocol/profile";
local user_host = module:get_option_string("profile_user_host", (module.host:gsub("^[^.]+%.", "")));

local fields = { birth_dayofmonth = true, birth_month = true, birth_year = true, gender = true,
	country = true, region = true, locality = true };

module:hook("iq-set/host/" .. xmlns_profile .. ":profile", function (event)
	local origin, stanza = event.origin, event.stanza;
	local username, host = jid_split(stanza.attr.from);
	if host ~= user_host or not username then
		origin.send(st.error_reply(stanza, "auth", "forbidden"));
		return true;
	end
	local form = stanza.tags[1]:get_child("x", "jabber:x:data");
	if not form then
		origin.send(st.error_reply(stanza, "modify", "bad-request"));
		return true;
	end
	local profile = {};
	for field in form:childtags("field") do
		local value = field:get_child_text("value");
		if fields[field.attr.var] and value and value ~= "" then
			profile[field.attr.var] = value;
		end
	end
	storagemanager.open(user_host, "profile"):set(username, profile);
	origin.send(st.reply(stanza));
	return true;
end);
