-- Stands in for the maker's file service on saf.<domain>: the store-and-forward of files and
-- voice messages that the client sends and fetches (namespace "<brand>:filestore", with stream
-- initiation XEP-0095/0096 and in-band bytestreams XEP-0047).
--
-- Upload: the client offers a file with <si><addresses/><file name size><desc/><x/></file>...,
-- the service answers choosing IBB, takes the bytes of <open/>, <data seq/>, <close/> with the
-- offer's sid, stores them under the file's name for each address and sends each address a
-- <message> carrying <file xmlns=".../si/profile/file-transfer" name size> with <desc>,
-- <sender> and the offer's <x> (voice-message tags and duration, plus a timestamp).
-- Stored files: <list><type name/></list> answers with the caller's files (type "voicemessage":
-- those tagged so, any other type: the others); <get name/> with <get url/>, an HTTP link to the
-- bytes on the server's HTTP port; <getfile name/> with a result, then the bytes sent to the
-- caller by IBB (open, data, close, each waiting for the client's acknowledgement);
-- <delete name/> removes the file from the caller's list; <forward name><to/>*</forward> puts
-- it in the lists of the given users and notifies them.
-- Files and lists are kept in the server's storage (data/saf%2elocalhost/), across restarts.
-- Enabled as: Component "saf.localhost" "saf" (with http_host = "localhost" for the links).

local st = require "util.stanza";
local jid = require "util.jid";
local base64 = require "util.encodings".base64;
local uuid = require "util.uuid";

local xmlns_store = "nimbuzz:filestore";
local xmlns_si = "http://jabber.org/protocol/si";
local xmlns_ft = "http://jabber.org/protocol/si/profile/file-transfer";
local xmlns_ibb = "http://jabber.org/protocol/ibb";
local xmlns_neg = "http://jabber.org/protocol/feature-neg";
local xmlns_address = "http://jabber.org/protocol/address";

-- name -> { data (base64), desc, sender, x, token }; bare jid -> array of names
local file_store = module:open_store("saf_files");
local list_store = module:open_store("saf_lists");
local files = setmetatable({}, {
	__index = function (_, name)
		local file = file_store:get(name);
		if file then
			file.data = base64.decode(file.data);
			file.x = file.x and st.deserialize(file.x);
		end
		return file;
	end;
	__newindex = function (_, name, file)
		file_store:set(name, { data = base64.encode(file.data), desc = file.desc, sender = file.sender,
			x = file.x and st.preserialize(file.x), token = file.token });
	end;
});
local lists = setmetatable({}, {
	__index = function (_, bare) return list_store:get(bare); end;
	__newindex = function (_, bare, list) list_store:set(bare, list); end;
});
local offers = {};   -- full jid .. "/" .. sid -> { name, size, desc, x, to = {bare jids}, parts }

module:depends("http");
module:provides("http", {
	route = {
		["GET /*"] = function (event, path)
			local token, name = path:match("^([^/]+)/(.+)$");
			local file = name and files[name];
			if not file or file.token ~= token then return 404; end
			event.response.headers.content_type = "application/octet-stream";
			return file.data;
		end;
	};
});

local function file_element(name, file)
	local el = st.stanza("file", { xmlns = xmlns_ft, name = name, size = tostring(#file.data) });
	if file.desc then el:text_tag("desc", file.desc); end
	el:text_tag("sender", file.sender);
	if file.x then el:add_child(st.clone(file.x)); end
	return el;
end

local function add_to_list(bare, name)
	local list = lists[bare] or {};
	for _, n in ipairs(list) do
		if n == name then return; end
	end
	list[#list + 1] = name;
	lists[bare] = list;
end

local function in_list(bare, name)
	for i, n in ipairs(lists[bare] or {}) do
		if n == name then return i; end
	end
end

-- The recipient gets the file in its list and a message naming it.
local function deliver(to, name)
	add_to_list(to, name);
	module:send(st.message({ from = module.host, to = to, type = "normal", id = uuid.generate() })
		:add_child(file_element(name, files[name])));
end

local function tags_of(file)
	if not file.x then return nil; end
	for field in file.x:childtags("field") do
		if field.attr.var == "tags" then return field:get_child_text("value"); end
	end
end

-- Stream initiation: keep the offer, answer choosing in-band bytestreams.
module:hook("iq-set/host/" .. xmlns_si .. ":si", function (event)
	local stanza, origin = event.stanza, event.origin;
	local si = stanza.tags[1];
	local file = si:get_child("file", xmlns_ft);
	if not file or not si.attr.id then
		origin.send(st.error_reply(stanza, "modify", "bad-request"));
		return true;
	end
	local offer = { name = file.attr.name, desc = file:get_child_text("desc"), to = {}, parts = {} };
	local x = file:get_child("x", "jabber:x:data");
	if x then
		offer.x = st.clone(x);
		offer.x:tag("field", { var = "timestamp" }):text_tag("value", os.date("!%Y-%m-%dT%H:%M:%SZ")):up();
	end
	local addresses = si:get_child("addresses", xmlns_address);
	for address in (addresses and addresses:childtags("address") or function () end) do
		if address.attr.jid then offer.to[#offer.to + 1] = jid.bare(address.attr.jid); end
	end
	offers[origin.full_jid .. "/" .. si.attr.id] = offer;
	origin.send(st.reply(stanza):tag("si", { xmlns = xmlns_si })
		:tag("feature", { xmlns = xmlns_neg }):tag("x", { xmlns = "jabber:x:data", type = "submit" })
		:tag("field", { var = "stream-method" }):text_tag("value", xmlns_ibb));
	return true;
end);

local function offer_of(event, el)
	return offers[event.origin.full_jid .. "/" .. tostring(el.attr.sid)];
end

module:hook("iq-set/host/" .. xmlns_ibb .. ":open", function (event)
	local offer = offer_of(event, event.stanza.tags[1]);
	if not offer then
		event.origin.send(st.error_reply(event.stanza, "cancel", "item-not-found"));
		return true;
	end
	offer.parts = {};
	event.origin.send(st.reply(event.stanza));
	return true;
end);

module:hook("iq-set/host/" .. xmlns_ibb .. ":data", function (event)
	local data = event.stanza.tags[1];
	local offer = offer_of(event, data);
	local bytes = offer and base64.decode((data:get_text():gsub("%s", "")));
	if not bytes then
		event.origin.send(st.error_reply(event.stanza, "cancel", "item-not-found"));
		return true;
	end
	offer.parts[#offer.parts + 1] = bytes;
	event.origin.send(st.reply(event.stanza));
	return true;
end);

-- The last block is in: store the file under its name and notify each address.
module:hook("iq-set/host/" .. xmlns_ibb .. ":close", function (event)
	local close = event.stanza.tags[1];
	local key = event.origin.full_jid .. "/" .. tostring(close.attr.sid);
	local offer = offers[key];
	if not offer then
		event.origin.send(st.error_reply(event.stanza, "cancel", "item-not-found"));
		return true;
	end
	offers[key] = nil;
	event.origin.send(st.reply(event.stanza));
	files[offer.name] = { data = table.concat(offer.parts), desc = offer.desc, x = offer.x,
		sender = jid.bare(event.origin.full_jid), token = uuid.generate() };
	for _, to in ipairs(offer.to) do
		deliver(to, offer.name);
	end
	return true;
end);

module:hook("iq-get/host/" .. xmlns_store .. ":list", function (event)
	local stanza = event.stanza;
	local type = stanza.tags[1]:get_child("type");
	local voice = type and type.attr.name == "voicemessage";
	local reply = st.reply(stanza):tag("list", { xmlns = xmlns_store });
	for _, name in ipairs(lists[jid.bare(stanza.attr.from)] or {}) do
		local file = files[name];
		if file and (tags_of(file) == "voicemessage") == voice then
			reply:add_child(file_element(name, file));
		end
	end
	event.origin.send(reply);
	return true;
end);

-- The caller's stored file by name, or an error reply.
local function own_file(event)
	local name = event.stanza.tags[1].attr.name;
	if name and files[name] and in_list(jid.bare(event.stanza.attr.from), name) then
		return name, files[name];
	end
	event.origin.send(st.error_reply(event.stanza, "cancel", "item-not-found"));
end

module:hook("iq-get/host/" .. xmlns_store .. ":get", function (event)
	local name, file = own_file(event);
	if not name then return true; end
	event.origin.send(st.reply(event.stanza):tag("get", { xmlns = xmlns_store, name = name,
		url = module:http_url() .. "/" .. file.token .. "/" .. name }));
	return true;
end);

-- The file goes to the caller by IBB, block by block, each after the previous one's answer.
module:hook("iq-get/host/" .. xmlns_store .. ":getfile", function (event)
	local name, file = own_file(event);
	if not name then return true; end
	event.origin.send(st.reply(event.stanza));
	local to, sid = event.stanza.attr.from, uuid.generate();
	local blocks = {};
	for i = 1, #file.data, 4096 do
		blocks[#blocks + 1] = file.data:sub(i, i + 4095);
	end
	local function iq(child)
		return st.iq({ type = "set", from = module.host, to = to, id = uuid.generate() }):add_child(child);
	end
	local function send_block(seq)
		if seq > #blocks then
			module:send_iq(iq(st.stanza("close", { xmlns = xmlns_ibb, sid = sid })));
			return;
		end
		module:send_iq(iq(st.stanza("data", { xmlns = xmlns_ibb, sid = sid, seq = tostring(seq - 1) })
			:text(base64.encode(blocks[seq])))):next(function () send_block(seq + 1); end);
	end
	module:send_iq(iq(st.stanza("open", { xmlns = xmlns_ibb, sid = sid, ["block-size"] = "4096",
		name = name, size = tostring(#file.data) }))):next(function () send_block(1); end);
	return true;
end);

module:hook("iq-set/host/" .. xmlns_store .. ":delete", function (event)
	local name = own_file(event);
	if not name then return true; end
	local bare = jid.bare(event.stanza.attr.from);
	local list = lists[bare];
	table.remove(list, in_list(bare, name));
	lists[bare] = list;
	event.origin.send(st.reply(event.stanza));
	return true;
end);

module:hook("iq-set/host/" .. xmlns_store .. ":forward", function (event)
	local name = own_file(event);
	if not name then return true; end
	event.origin.send(st.reply(event.stanza));
	for to in event.stanza.tags[1]:childtags("to") do
		deliver(jid.bare(to:get_text()), name);
	end
	return true;
end);
