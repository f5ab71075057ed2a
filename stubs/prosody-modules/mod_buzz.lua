-- Stands in for the buzz service of the client's maker on buzz.localhost. A buzz is a short
-- alert to a contact that the contact keeps until it is read:
--   set <buzz type="T"><recipient>jid</recipient><message>text</message></buzz> keeps the buzz
--       for the recipient and delivers it to the recipient's online resources (or, when none,
--       to the offline messages) as a message
--       <x xmlns=".../buzz" id type/> + jabber:x:delay stamp + body. The recipient must allow
--       buzzes (account setting allowbuzz "True" in private storage) and have a validated phone
--       number (validate.localhost); otherwise the answer is a not-allowed error;
--   get <buzz xmlns=".../buzz-unread-retrieval"/> answers the user's unread buzzes, each
--       <buzz from><body/><x id stamp type/></buzz>;
--   set <buzz xmlns=".../buzz-status" id status="read"/> marks the buzz read (drops it) and tells
--       the sender with a <buzz xmlns=".../buzz-status" id/> message.

local st = require "util.stanza";
local jid = require "util.jid";
local id = require "util.id";
local datetime = require "util.datetime";
local usermanager = require "core.usermanager";
local storagemanager = require "core.storagemanager";

local ns = "http://nimbuzz.com/protocol/";
local domain = module:get_option_string("buzz_domain", module.host:match("^[^.]+%.(.+)$"));
local validate_host = module:get_option_string("buzz_validate_host", "validate." .. domain);

-- Per user: buzz id -> { id, from, body, type, stamp }.
local unread = module:open_store("unread");
-- The other hosts' stores are opened on first use, once every host is up.
local private, numbers;

-- Sends a copy of stanza to each online resource of the bare jid; false when there is none.
local function to_online(bare, stanza)
	local node, host = jid.split(bare);
	local user = host == domain and prosody.bare_sessions[bare];
	if not user then return false; end
	for resource in pairs(user.sessions) do
		local copy = st.clone(stanza);
		copy.attr.to = bare .. "/" .. resource;
		module:send(copy);
	end
	return true;
end

local function allows_buzz(bare)
	local node, host = jid.split(bare);
	if host ~= domain or not node or not usermanager.user_exists(node, host) then return false; end
	private = private or storagemanager.open(domain, "private", "map");
	numbers = numbers or storagemanager.open(validate_host, "numbers");
	local settings = private:get(node, "nimbuzz:http://messenger.example/protocol/accountsettings");
	local allow = settings and st.deserialize(settings):get_child_text("allowbuzz");
	return allow ~= nil and allow:lower() == "true" and numbers:get(bare) ~= nil;
end

local function legacy_stamp(t)
	return datetime.legacy(t);
end

module:hook("iq-set/host/" .. ns .. "buzz:buzz", function(event)
	local origin, stanza = event.origin, event.stanza;
	local buzz = stanza.tags[1];
	local to = jid.bare(buzz:get_child_text("recipient") or "");
	local from = jid.bare(stanza.attr.from);
	if not to or not allows_buzz(to) then
		origin.send(st.error_reply(stanza, "cancel", "not-allowed", "This contact does not accept buzzes."));
		return true;
	end
	local entry = { id = id.short(), from = from, body = buzz:get_child_text("message") or "",
		type = buzz.attr.type, stamp = legacy_stamp(os.time()) };
	local list = unread:get(jid.node(to)) or {};
	list[entry.id] = entry;
	unread:set(jid.node(to), list);
	local message = st.message({ from = from, to = to })
		:tag("body"):text(entry.body):up()
		:tag("x", { xmlns = ns .. "buzz", id = entry.id, type = entry.type }):up()
		:tag("x", { xmlns = "jabber:x:delay", stamp = entry.stamp }):up();
	if not to_online(to, message) then
		-- Kept with the offline messages; it comes when the recipient signs in.
		module:send(message);
	end
	origin.send(st.reply(stanza));
	return true;
end);

module:hook("iq-get/host/" .. ns .. "buzz-unread-retrieval:buzz", function(event)
	local origin, stanza = event.origin, event.stanza;
	local node = jid.node(jid.bare(stanza.attr.from));
	local reply = st.reply(stanza):tag("buzz", { xmlns = ns .. "buzz-unread-retrieval" });
	local all = unread:get(node) or {};
	local list = {};
	for _, entry in pairs(all) do
		list[#list + 1] = entry;
	end
	table.sort(list, function(a, b) return a.stamp < b.stamp; end);
	for _, entry in ipairs(list) do
		reply:tag("buzz", { from = entry.from })
			:tag("body"):text(entry.body):up()
			:tag("x", { id = entry.id, stamp = entry.stamp, type = entry.type }):up()
		:up();
	end
	origin.send(reply);
	return true;
end);

module:hook("iq-set/host/" .. ns .. "buzz-status:buzz", function(event)
	local origin, stanza = event.origin, event.stanza;
	local user = jid.bare(stanza.attr.from);
	local buzz_id = stanza.tags[1].attr.id;
	local list = unread:get(jid.node(user)) or {};
	local entry = buzz_id and list[buzz_id];
	if not entry then
		origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
		return true;
	end
	list[buzz_id] = nil;
	unread:set(jid.node(user), next(list) and list or nil);
	origin.send(st.reply(stanza));
	local notice = st.message({ from = module.host }):tag("buzz", { xmlns = ns .. "buzz-status", id = buzz_id, status = "read" }):up();
	to_online(entry.from, notice);
	return true;
end);

module:add_feature(ns .. "buzz");
