-- Stands in for the maker's user directory on search.<domain>: jabber:iq:search (XEP-0055)
-- with a data form and result set management (XEP-0059), over the accounts the server holds.
--
-- The client sends a form whose "search" (and "username") field holds the term, and
-- <set><max/>[<after/>|<before/>]</set>; "after"/"before" carry a user name of the previous page.
-- The answer is one <item> per account whose user name, name or e-mail contains the term
-- (case-insensitive), ordered by user name, each with the fields username, name and jid,
-- followed by <set><first index="i"/><last/><count/></set>.
-- Enabled as: Component "search.localhost" "search"

local st = require "util.stanza";
local usermanager = require "core.usermanager";

local xmlns_search = "jabber:iq:search";
local xmlns_data = "jabber:x:data";
local xmlns_rsm = "http://jabber.org/protocol/rsm";

-- The accounts live on the main domain: search.localhost -> localhost.
local user_host = module:get_option_string("search_user_host", (module.host:gsub("^[^.]+%.", "")));
local storagemanager = require "core.storagemanager";

local function field_value(form, var)
	for field in form:childtags("field") do
		if field.attr.var == var then
			return field:get_child_text("value");
		end
	end
end

-- The display name: the name given at registration, else the vCard's full name or nickname.
local function name_of(username)
	local details = storagemanager.open(user_host, "account_details"):get(username) or {};
	if details.name and details.name ~= "" then
		return details.name, details.email or "";
	end
	local vcard = storagemanager.open(user_host, "vcard"):get(username);
	if vcard then
		vcard = st.deserialize(vcard);
		local name = vcard:get_child_text("FN") or vcard:get_child_text("NICKNAME");
		if name and name ~= "" then
			return name, details.email or "";
		end
	end
	return username, details.email or "";
end

module:hook("iq-set/host/" .. xmlns_search .. ":query", function (event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	local form = query:get_child("x", xmlns_data);
	local term = form and (field_value(form, "search") or field_value(form, "username"))
		or query:get_child_text("username") or query:get_child_text("nick") or "";
	term = term:lower();

	local matches = {};
	for username in usermanager.users(user_host) do
		local name, email = name_of(username);
		if term == "" or username:lower():find(term, 1, true) or name:lower():find(term, 1, true)
				or email:lower():find(term, 1, true) then
			table.insert(matches, { username = username, name = name });
		end
	end
	table.sort(matches, function (a, b) return a.username < b.username; end);

	local set = query:get_child("set", xmlns_rsm);
	local max = set and tonumber(set:get_child_text("max")) or 20;
	if max > 20 then max = 20; end
	local first = 1;
	local after = set and set:get_child_text("after");
	local before = set and set:get_child_text("before");
	if after then
		first = #matches + 1;
		for i, m in ipairs(matches) do
			if m.username > after then first = i; break; end
		end
	elseif before then
		local stop = 0;
		for i, m in ipairs(matches) do
			if m.username < before then stop = i; end
		end
		first = math.max(1, stop - max + 1);
	elseif set and tonumber(set:get_child_text("index")) then
		first = tonumber(set:get_child_text("index")) + 1;
	end
	local last = math.min(#matches, first + max - 1);

	local reply = st.reply(stanza):tag("query", { xmlns = xmlns_search })
		:tag("x", { xmlns = xmlns_data, type = "result" })
			:tag("field", { var = "FORM_TYPE", type = "hidden" }):text_tag("value", xmlns_search):up()
			:tag("reported")
				:tag("field", { var = "username", label = "Username", type = "text-single" }):up()
				:tag("field", { var = "name", label = "Name", type = "text-single" }):up()
				:tag("field", { var = "jid", label = "JID", type = "jid-single" }):up()
			:up();
	for i = first, last do
		local m = matches[i];
		reply:tag("item")
			:tag("field", { var = "username" }):text_tag("value", m.username):up()
			:tag("field", { var = "name" }):text_tag("value", m.name):up()
			:tag("field", { var = "jid" }):text_tag("value", m.username .. "@" .. user_host):up()
		:up();
	end
	reply:up();
	reply:tag("set", { xmlns = xmlns_rsm });
	if first <= last then
		reply:text_tag("first", matches[first].username, { index = tostring(first - 1) })
			:text_tag("last", matches[last].username);
	end
	reply:text_tag("count", tostring(#matches)):up();
	origin.send(reply);
	return true;
end);

-- The empty search form, for clients that ask which fields there are.
module:hook("iq-get/host/" .. xmlns_search .. ":query", function (event)
	local origin, stanza = event.origin, event.stanza;
	origin.send(st.reply(stanza):tag("query", { xmlns = xmlns_search })
		:tag("instructions"):text("Enter a name, user name or e-mail address."):up()
		:tag("x", { xmlns = xmlns_data, type = "form" })
			:tag("field", { var = "FORM_TYPE", type = "hidden" }):text_tag("value", xmlns_search):up()
			:tag("field", { var = "search", type = "text-single", label = "Search" }));
	return true;
end);
