-- Stands in for the maker's invite-a-friend service on invite.<domain>
-- (http://nimbuzz.com/protocol/inviteafriend in the client's requests):
--   get <query/> -> the languages an SMS invitation can be written in,
--       <template type="sms"><language iso_639_3_code iso_639_3_name/>...</template>;
--   set <query type="sms" iso_639_3_code fromName><phoneNumber/>...</query> -> there is no SMS
--       gateway on this machine: the invitation is logged per number and accepted.
-- Enabled as: Component "invite.localhost" "invite"

local st = require "util.stanza";

local xmlns = "http://nimbuzz.com/protocol/inviteafriend";
local languages = module:get_option("invite_languages", {
	{ "eng", "English" }, { "deu", "German" }, { "nld", "Dutch" }, { "spa", "Spanish" },
});

module:hook("iq-get/host/" .. xmlns .. ":query", function (event)
	local reply = st.reply(event.stanza):tag("query", { xmlns = xmlns }):tag("template", { type = "sms" });
	for _, language in ipairs(languages) do
		reply:tag("language", { iso_639_3_code = language[1], iso_639_3_name = language[2] }):up();
	end
	event.origin.send(reply);
	return true;
end);

module:hook("iq-set/host/" .. xmlns .. ":query", function (event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	local known = false;
	for _, language in ipairs(languages) do
		known = known or language[1] == query.attr.iso_639_3_code;
	end
	if query.attr.type ~= "sms" or not known then
		origin.send(st.error_reply(stanza, "modify", "bad-request"));
		return true;
	end
	for number in query:childtags("phoneNumber") do
		module:log("info", "SMS invitation from %s (%s) to %s in %s", stanza.attr.from,
			query.attr.fromName or "", number:get_text(), query.attr.iso_639_3_code);
	end
	origin.send(st.reply(stanza));
	return true;
end);
