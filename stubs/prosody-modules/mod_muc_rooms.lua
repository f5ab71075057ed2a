-- Stands in for the maker's chat-room directory on conference.<domain> (a vendor extension of
-- XEP-0045), and lists a room's occupants in its disco#items.
--
-- Room search: jabber:iq:search set to the MUC host with a data form and result set management
-- (XEP-0059): fields "name" (one or more; a substring of the room name, case-insensitive, or the
-- exact name when "name_is_exact_match" is 1) and "include_password_protected" ("false" leaves
-- protected rooms out); <set><index/><max/></set> pages. The answer holds one <item> per public
-- room that exists, ordered by name, with the fields name, num_users, num_max_users and
-- is_password_protected ("true"/"false"), then <set><count/></set>.
-- The room configuration form gains muc#roomconfig_maxusers (the client submits it); a full
-- room refuses further occupants.
-- disco#items on an existing room answers one <item jid="room@host/nick" name="nick"/> per
-- occupant (Prosody's own answer is always empty); a room that does not exist is left to
-- Prosody (item-not-found). A room with a password says so when it refuses a missing or wrong one.
-- A message to a room with several <invite/> in its muc#user element (the client invites all of a
-- group chat's contacts in one) is passed on once per invitation: Prosody reads only the first.
-- Enabled as: "muc_rooms"; under Component "conference.localhost" "muc"

local st = require "util.stanza";
local jid_split = require "util.jid".split;

local mod_muc = module:depends("muc");

local xmlns_search = "jabber:iq:search";
local xmlns_data = "jabber:x:data";
local xmlns_rsm = "http://jabber.org/protocol/rsm";

local default_max_users = module:get_option_number("muc_room_default_max_users", 25);

local function max_users(room)
	return tonumber(room._data.maxusers) or default_max_users;
end

local function count_occupants(room)
	local n = 0;
	for _ in room:each_occupant() do n = n + 1; end
	return n;
end

local function room_name(room)
	local name = room:get_name();
	if not name or name == "" then
		name = jid_split(room.jid);
	end
	return name;
end

module:hook("muc-config-form", function (event)
	table.insert(event.form, {
		name = "muc#roomconfig_maxusers";
		type = "text-single";
		label = "Maximum number of occupants";
		value = tostring(max_users(event.room));
	});
end);

module:hook("muc-config-submitted/muc#roomconfig_maxusers", function (event)
	local n = tonumber(event.value);
	if n and n > 0 and n ~= max_users(event.room) then
		event.room._data.maxusers = n;
		event.status_codes["104"] = true;
	end
end);

module:hook("muc-occupant-pre-join", function (event)
	local room = event.room;
	if count_occupants(room) >= max_users(room) then
		event.origin.send(st.error_reply(event.stanza, "cancel", "service-unavailable", "The room is full"));
		return true;
	end
end);

module:hook("iq-set/host/" .. xmlns_search .. ":query", function (event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	local form = query:get_child("x", xmlns_data);
	local names, exact, include_protected = {}, false, true;
	if form then
		for field in form:childtags("field") do
			local value = field:get_child_text("value") or "";
			if field.attr.var == "name" then
				table.insert(names, value:lower());
			elseif field.attr.var == "name_is_exact_match" then
				exact = value == "1" or value == "true";
			elseif field.attr.var == "include_password_protected" then
				include_protected = value ~= "false" and value ~= "0";
			end
		end
	end

	local matches = {};
	for room in mod_muc.each_room() do
		local name = room_name(room);
		local protected = room:get_password() ~= nil and room:get_password() ~= "";
		local wanted = #names == 0;
		for _, term in ipairs(names) do
			if (exact and name:lower() == term) or (not exact and name:lower():find(term, 1, true)) then
				wanted = true;
			end
		end
		if wanted and room:get_public() and not room._data.destroyed and (include_protected or not protected) then
			table.insert(matches, { name = name, users = count_occupants(room), max = max_users(room),
				protected = protected });
		end
	end
	table.sort(matches, function (a, b) return a.name:lower() < b.name:lower(); end);

	local set = query:get_child("set", xmlns_rsm);
	local index = set and tonumber(set:get_child_text("index")) or 0;
	local max = set and tonumber(set:get_child_text("max")) or #matches;

	local reply = st.reply(stanza):tag("query", { xmlns = xmlns_search })
		:tag("x", { xmlns = xmlns_data, type = "result" })
			:tag("field", { var = "FORM_TYPE", type = "hidden" }):text_tag("value", xmlns_search):up();
	for i = index + 1, math.min(#matches, index + max) do
		local m = matches[i];
		reply:tag("item")
			:tag("field", { var = "name" }):text_tag("value", m.name):up()
			:tag("field", { var = "num_users" }):text_tag("value", tostring(m.users)):up()
			:tag("field", { var = "num_max_users" }):text_tag("value", tostring(m.max)):up()
			:tag("field", { var = "is_password_protected" }):text_tag("value", tostring(m.protected)):up()
		:up();
	end
	reply:up();
	reply:tag("set", { xmlns = xmlns_rsm }):text_tag("count", tostring(#matches)):up();
	origin.send(reply);
	return true;
end);

module:hook("iq-get/bare/http://jabber.org/protocol/disco#items:query", function (event)
	local origin, stanza = event.origin, event.stanza;
	if stanza.tags[1].attr.node then return; end
	local room = mod_muc.get_room_from_jid(stanza.attr.to);
	if not room or room._data.destroyed then return; end
	local reply = st.reply(stanza):query("http://jabber.org/protocol/disco#items");
	for nick in room:each_occupant() do
		reply:tag("item", { jid = nick, name = select(3, jid_split(nick)) }):up();
	end
	origin.send(reply);
	return true;
end, 10);

-- A room with a password refuses a missing or wrong one as Prosody does (not-authorized), with
-- <x xmlns=".../muc"><password/></x> in the error: the client then asks the user for it.
module:hook("muc-occupant-pre-join", function (event)
	local room, stanza = event.room, event.stanza;
	local password = room:get_password();
	if not password or password == "" then return; end
	local muc_x = stanza:get_child("x", "http://jabber.org/protocol/muc");
	if muc_x and muc_x:get_child_text("password", "http://jabber.org/protocol/muc") == password then return; end
	local reply = st.error_reply(stanza, "auth", "not-authorized", nil, room.jid):reset();
	reply:tag("x", { xmlns = "http://jabber.org/protocol/muc" }):tag("password"):up():up();
	event.origin.send(reply);
	return true;
end, -10);

-- Several invitations in one message: each goes to the room in a message of its own.
module:hook("message/bare", function (event)
	local x = event.stanza:get_child("x", "http://jabber.org/protocol/muc#user");
	local invites = {};
	if x then for invite in x:childtags("invite") do table.insert(invites, invite); end end
	if #invites < 2 then return; end
	for _, invite in ipairs(invites) do
		local one = st.clone(event.stanza);
		one:remove_children("x", "http://jabber.org/protocol/muc#user");
		one:tag("x", { xmlns = "http://jabber.org/protocol/muc#user" }):add_child(st.clone(invite)):up();
		module:fire_event("message/bare", { origin = event.origin, stanza = one });
	end
	return true;
end, 10);
