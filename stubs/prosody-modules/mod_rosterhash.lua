-- Stands in for the maker's roster-hash service on the main domain: the contact sync of the
-- client's settings (SettingsScreen, ChatMessage.requestRosterHash) asks the domain for a hash
-- of the user's roster and keeps it with its settings.
--   get <query xmlns=(the client's rosterhash namespace)/> to the domain
--   -> <query><hash>SHA-1 hex of the roster</hash></query>
-- The hash is taken over the user's real roster (jid, name, subscription, ask and groups of each
-- item, in jid order), so it changes whenever the roster changes.
-- Also applies a roster set of several items one by one (at the end).
-- Enabled as: "rosterhash"; in modules_enabled of VirtualHost "localhost"

local st = require "util.stanza";
local sha1 = require "util.hashes".sha1;
local rm_load_roster = require "core.rostermanager".load_roster;

local xmlns_rosterhash = "http://nimbuzz.com/protocols/rosterhash";

local function roster_hash(username)
	local roster = rm_load_roster(username, module.host) or {};
	local jids = {};
	for jid in pairs(roster) do
		if jid then table.insert(jids, jid); end
	end
	table.sort(jids);
	local lines = {};
	for _, jid in ipairs(jids) do
		local item = roster[jid];
		local groups = {};
		for group in pairs(item.groups or {}) do table.insert(groups, group); end
		table.sort(groups);
		table.insert(lines, table.concat({ jid, item.name or "", item.subscription or "none",
			item.ask or "", table.concat(groups, ",") }, "|"));
	end
	return sha1(table.concat(lines, "\n"), true);
end

module:hook("iq-get/host/" .. xmlns_rosterhash .. ":query", function (event)
	local origin, stanza = event.origin, event.stanza;
	if origin.type ~= "c2s" or not origin.username then
		origin.send(st.error_reply(stanza, "auth", "forbidden"));
		return true;
	end
	-- A client that keeps the roster it stored (same hash) does not ask for the roster; it gets
	-- the roster pushes all the same, as if it had.
	origin.interested = true;
	origin.send(st.reply(stanza):tag("query", { xmlns = xmlns_rosterhash })
		:text_tag("hash", roster_hash(origin.username)));
	return true;
end);

-- The client renames and deletes a group with one roster set that holds all of the group's
-- items (ChatMessage.updateRosterItems), as the maker's server took it; Prosody's roster takes
-- one item a set. Such a set is applied here item by item, and answered once.
module:hook("iq/self/jabber:iq:roster:query", function (event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	if stanza.attr.type ~= "set" or #query.tags < 2 then
		return;
	end
	local failed;
	local each = setmetatable({ send = function (reply)
		if reply.attr.type == "error" then failed = failed or reply; end
	end }, { __index = origin });
	for _, item in ipairs(query.tags) do
		local one = st.iq({ type = "set", id = stanza.attr.id, from = stanza.attr.from, to = stanza.attr.to })
			:query("jabber:iq:roster"):add_child(st.clone(item)):reset();
		module:fire_event("iq/self/jabber:iq:roster:query", { origin = each, stanza = one });
	end
	origin.send(failed or st.reply(stanza));
	return true;
end, 10);
