-- Stands in for the maker's custom content service on ncc.<domain>
-- (http://nimbuzz.com/protocol/ncc): a get <ncc><request lastset lastcont .../></ncc> is answered
-- with the content set the client does not have yet, <ncc><set id><content id screen><text/>
-- </content>...</set></ncc>. The set is the option ncc_set = { id = N, contents = { { id, screen,
-- text }, ... } }; without it the service offers an empty set 0. A client whose lastset is the
-- current set id gets an empty set with that id (nothing new).
-- Enabled as: Component "ncc.localhost" "ncc"

local st = require "util.stanza";

local xmlns = "http://nimbuzz.com/protocol/ncc";
local set = module:get_option("ncc_set", { id = 0, contents = {} });

module:hook("iq-get/host/" .. xmlns .. ":ncc", function (event)
	local origin, stanza = event.origin, event.stanza;
	local request = stanza.tags[1]:get_child("request");
	local reply = st.reply(stanza):tag("ncc", { xmlns = xmlns }):tag("set", { id = tostring(set.id) });
	if not (request and tonumber(request.attr.lastset) == set.id) then
		for _, content in ipairs(set.contents) do
			reply:tag("content", { id = tostring(content[1]), screen = content[2] }):text_tag("text", content[3]):up();
		end
	end
	origin.send(reply);
	return true;
end);
