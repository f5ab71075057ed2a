-- Stands in for the maker's user profiles, the read side: an iq get with
-- <profile xmlns="http://jabber.org/protocol/profile"/> sent to a user's JID (one's own or a
-- contact's) is answered with that user's stored profile as a data form of type "result"
-- (fields birth_dayofmonth, birth_month, birth_year, gender, country, region, locality; the
-- fields never set are left out). The profile is written by mod_uprofile (uprofile.<domain>),
-- into the store "profile" of this host.
-- Enabled as: "profile"; in modules_enabled of VirtualHost "localhost"

local st = require "util.stanza";
local jid_split = require "util.jid".split;

local xmlns_profile = "http://jabber.org/protocol/profile";
local profiles = module:open_store("profile");

local order = { "birth_dayofmonth", "birth_month", "birth_year", "gender", "country", "region", "locality" };

local function answer(event)
	local origin, stanza = event.origin, event.stanza;
	local username = jid_split(stanza.attr.to or origin.username .. "@" .. module.host);
	if not username then username = origin.username; end
	local profile = profiles:get(username) or {};
	local reply = st.reply(stanza):tag("profile", { xmlns = xmlns_profile })
		:tag("x", { xmlns = "jabber:x:data", type = "result" })
			:tag("field", { var = "FORM_TYPE", type = "hidden" }):text_tag("value", xmlns_profile):up();
	for _, var in ipairs(order) do
		if profile[var] then
			reply:tag("field", { var = var }):text_tag("value", profile[var]):up();
		end
	end
	origin.send(reply);
	return true;
end

module:hook("iq-get/self/" .. xmlns_profile .. ":profile", answer);
module:hook("iq-get/bare/" .. xmlns_profile .. ":profile", answer);
