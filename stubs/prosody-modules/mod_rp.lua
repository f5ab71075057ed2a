-- Stands in for the call set-up service of the client's maker on rp.localhost. Telephony is a
-- host that is not rebuilt here, so no call can ever be placed:
--   get <rp><maxConferenceParticipants/></rp> answers the conference size (rp_max_participants,
--       default 5);
--   set <rp><initiator>caller</initiator><recipient type>callee</recipient>...</rp> (a call
--       request) is passed on to each recipient that is signed in, as the service's own call
--       request <iq type="set"><rp><initiator type>caller</initiator><recipient/></rp></iq>. The
--       caller is answered <rp response="cancel"> with the request's initiator and recipients
--       (the call cannot be placed) once a recipient has answered, after rp_answer_seconds
--       (default 20) without an answer, or at once when no recipient is signed in;
--   a recipient's answer to a passed-on request (<iq type="result"><rp response="accept|reject">)
--       is answered with <rp response="cancel" initiator="caller">: the call does not come.

local st = require "util.stanza";
local jid = require "util.jid";
local id = require "util.id";

local ns = "http://nimbuzz.com/protocol/rp";
local max_participants = module:get_option_number("rp_max_participants", 5);
local answer_seconds = module:get_option_number("rp_answer_seconds", 20);
local domain = module.host:match("^[^.]+%.(.+)$");

-- id of a passed-on request -> { initiator element, the caller's cancel answer still to send },
-- kept until the recipient answers.
local pending = {};

-- The caller's cancel, sent once.
local function answer_caller(call)
	if call.answer then
		call.origin.send(call.answer);
		call.answer = nil;
	end
end

module:hook("iq-get/host/" .. ns .. ":rp", function(event)
	local origin, stanza = event.origin, event.stanza;
	origin.send(st.reply(stanza):tag("rp", { xmlns = ns })
		:tag("maxConferenceParticipants"):text(tostring(max_participants)));
	return true;
end);

module:hook("iq-set/host/" .. ns .. ":rp", function(event)
	local origin, stanza = event.origin, event.stanza;
	local rp = stanza.tags[1];
	local initiator = rp:get_child("initiator");
	local reply = st.reply(stanza):tag("rp", { xmlns = ns, response = "cancel" });
	reply:add_child(st.clone(initiator));
	for recipient in rp:childtags("recipient") do
		reply:add_child(st.clone(recipient));
	end
	local call = { initiator = initiator, answer = reply, origin = origin };
	local passed_on = false;
	for recipient in rp:childtags("recipient") do
		local to = jid.bare(recipient:get_text() or "");
		local user = to and prosody.bare_sessions[to];
		if user and jid.host(to) == domain then
			for resource in pairs(user.sessions) do
				local request_id = id.short();
				pending[request_id] = call;
				passed_on = true;
				module:send(st.iq({ type = "set", from = module.host, to = to .. "/" .. resource, id = request_id })
					:tag("rp", { xmlns = ns })
						:add_child(st.clone(initiator))
						:tag("recipient", { type = recipient.attr.type }):text(to):up());
			end
		end
	end
	if passed_on then
		module:add_timer(answer_seconds, function() answer_caller(call); end);
	else
		answer_caller(call);
	end
	return true;
end);

-- The recipient's answer to a passed-on request.
module:hook("iq/host", function(event)
	local stanza = event.stanza;
	if stanza.attr.type ~= "result" then return; end
	local rp = stanza:get_child("rp", ns);
	if not rp then return; end
	local call = pending[stanza.attr.id];
	local initiator = call and call.initiator or rp:get_child("initiator");
	pending[stanza.attr.id] = nil;
	if call then
		answer_caller(call);
	end
	module:send(st.iq({ type = "result", from = module.host, to = stanza.attr.from, id = id.short() })
		:tag("rp", { xmlns = ns, response = "cancel", initiator = initiator and initiator:get_text(),
			type = initiator and initiator.attr.type }));
	return true;
end, 10);

module:add_feature(ns);
