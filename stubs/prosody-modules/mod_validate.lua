-- Stands in for the phone-number validation service of the client's maker on
-- validate.localhost. It keeps one phone number per user:
--   set <validate><p cc="NL">+31612345678</p></validate>  keeps the number when it is a phone
--       number in international form (+ and 7 to 15 digits, as the country lookup on
--       iplocation.localhost gives it) and answers it back in <p>; otherwise <validate/>;
--   set with an empty <p/> drops the number and answers <validate/>;
--   get answers the kept number in <p>, or <validate/> when there is none.
-- The buzz and call stand-ins read the kept numbers (store "numbers" of this host).

local st = require "util.stanza";
local jid_bare = require "util.jid".bare;

local ns = "http://nimbuzz.com/protocol/validate";
local numbers = module:open_store("numbers");

local function answer(stanza, entry)
	local reply = st.reply(stanza):tag("validate", { xmlns = ns });
	if entry then
		reply:tag("p", { cc = entry.cc }):text(entry.number):up();
	end
	return reply;
end

module:hook("iq-get/host/" .. ns .. ":validate", function(event)
	local origin, stanza = event.origin, event.stanza;
	origin.send(answer(stanza, numbers:get(jid_bare(stanza.attr.from))));
	return true;
end);

module:hook("iq-set/host/" .. ns .. ":validate", function(event)
	local origin, stanza = event.origin, event.stanza;
	local user = jid_bare(stanza.attr.from);
	local p = stanza.tags[1]:get_child("p");
	local number = p and p:get_text() or "";
	number = number:gsub("[%s%-%./()]", "");
	if number == "" then
		numbers:set(user, nil);
		origin.send(answer(stanza, nil));
	elseif number:match("^%+%d+$") and #number >= 8 and #number <= 16 then
		local entry = { number = number, cc = p.attr.cc };
		numbers:set(user, entry);
		origin.send(answer(stanza, entry));
	else
		origin.send(answer(stanza, nil));
	end
	return true;
end);

module:add_feature(ns);
