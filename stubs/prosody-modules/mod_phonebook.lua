-- Stands in for the maker's phone-book backup on phonebook.<domain> (namespace
-- "nimbuzz:phonebook" in the client's requests):
--   set <query><phonebook name="phone book"><entry id>(givenname, familyname, number[@type])*
--       -> the user's stored book is replaced by the one sent (an empty book, as the delete
--          request sends, clears it);
--   get <query><phonebook name="phone book"/> -> the stored book in the same shape.
-- Enabled as: Component "phonebook.localhost" "phonebook"

local st = require "util.stanza";
local jid_bare = require "util.jid".bare;

local xmlns = "nimbuzz:phonebook";
local books = module:open_store("phonebook");

module:hook("iq-set/host/" .. xmlns .. ":query", function (event)
	local origin, stanza = event.origin, event.stanza;
	local book = stanza.tags[1]:get_child("phonebook");
	if not book then
		origin.send(st.error_reply(stanza, "modify", "bad-request"));
		return true;
	end
	local owner = jid_bare(stanza.attr.from);
	if #book.tags == 0 then
		books:set(owner, nil);
	else
		books:set(owner, { book = st.preserialize(book) });
	end
	origin.send(st.reply(stanza));
	return true;
end);

module:hook("iq-get/host/" .. xmlns .. ":query", function (event)
	local origin, stanza = event.origin, event.stanza;
	local stored = books:get(jid_bare(stanza.attr.from));
	local reply = st.reply(stanza):tag("query", { xmlns = xmlns });
	if stored then
		reply:add_child(st.deserialize(stored.book));
	else
		reply:tag("phonebook", { name = "phone book" }):up();
	end
	origin.send(reply);
	return true;
end);
