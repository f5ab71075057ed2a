-- Stands in for the old delay stamp the client reads: messages kept while a user was offline (and
-- room history) carry only the urn:xmpp:delay stamp (XEP-0203) in this server, but the client reads
-- the time of a delayed message from <x xmlns='jabber:x:delay' stamp='CCYYMMDDThh:mm:ss'/>
-- (XEP-0091). This filter adds that element, with the same time, to every message going out to a
-- client that has the new stamp and not the old one.
-- Enabled on the main host: "legacy_delay"; in modules_enabled under VirtualHost "localhost".

local filters = require "util.filters";
local datetime = require "util.datetime";

local function add_legacy_delay(stanza)
	if stanza.name == "message" and not stanza:get_child("x", "jabber:x:delay") then
		local delay = stanza:get_child("delay", "urn:xmpp:delay");
		local when = delay and delay.attr.stamp and datetime.parse(delay.attr.stamp);
		if when then
			stanza:tag("x", { xmlns = "jabber:x:delay", from = delay.attr.from, stamp = datetime.legacy(when) }):up();
		end
	end
	return stanza;
end

local function filter_session(session)
	if session.type == "c2s" or session.type == "c2s_unauthed" then
		filters.add_filter(session, "stanzas/out", add_legacy_delay);
	end
end

filters.add_filter_hook(filter_session);

function module.unload()
	filters.remove_filter_hook(filter_session);
end
