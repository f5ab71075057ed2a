-- Stands in for the phone-number helper service of the client's maker on iplocation.localhost:
-- <countrylist continent="EUR"/> answers the countries of that continent (text = name, cc = the
-- ISO code), and <correct><n cc="NL">0612 345678</n></correct> answers the number in
-- international form (+ country calling code, national number without its trunk prefix), or an
-- empty <n/> when it is not a phone number of that country.

local st = require "util.stanza";

local ns = "http://nimbuzz.com/protocol/";

-- cc, name, calling code, trunk prefix
local countries = {
	AFR = { { "DZ", "Algeria", "213", "0" }, { "EG", "Egypt", "20", "0" }, { "GH", "Ghana", "233", "0" },
		{ "KE", "Kenya", "254", "0" }, { "MA", "Morocco", "212", "0" }, { "NG", "Nigeria", "234", "0" },
		{ "ZA", "South Africa", "27", "0" }, { "TN", "Tunisia", "216", "" } };
	ANT = { { "AQ", "Antarctica", "672", "" } };
	ASI = { { "CN", "China", "86", "0" }, { "IN", "India", "91", "0" }, { "ID", "Indonesia", "62", "0" },
		{ "IL", "Israel", "972", "0" }, { "JP", "Japan", "81", "0" }, { "PK", "Pakistan", "92", "0" },
		{ "PH", "Philippines", "63", "0" }, { "SA", "Saudi Arabia", "966", "0" }, { "TR", "Turkey", "90", "0" },
		{ "AE", "United Arab Emirates", "971", "0" } };
	EUR = { { "AT", "Austria", "43", "0" }, { "BE", "Belgium", "32", "0" }, { "FR", "France", "33", "0" },
		{ "DE", "Germany", "49", "0" }, { "IT", "Italy", "39", "" }, { "NL", "Netherlands", "31", "0" },
		{ "PL", "Poland", "48", "" }, { "ES", "Spain", "34", "" }, { "SE", "Sweden", "46", "0" },
		{ "CH", "Switzerland", "41", "0" }, { "GB", "United Kingdom", "44", "0" } };
	NAM = { { "CA", "Canada", "1", "1" }, { "MX", "Mexico", "52", "" }, { "US", "United States", "1", "1" } };
	OCE = { { "AU", "Australia", "61", "0" }, { "FJ", "Fiji", "679", "" }, { "NZ", "New Zealand", "64", "0" } };
	SAM = { { "AR", "Argentina", "54", "0" }, { "BR", "Brazil", "55", "0" }, { "CL", "Chile", "56", "" },
		{ "CO", "Colombia", "57", "" }, { "PE", "Peru", "51", "" }, { "VE", "Venezuela", "58", "0" } };
};

local by_cc = {};
for _, list in pairs(countries) do
	for _, c in ipairs(list) do
		by_cc[c[1]] = c;
	end
end

-- The number in international form, or nil.
local function correct(cc, number)
	local country = by_cc[cc or ""];
	if not country or not number then return nil; end
	local digits = number:gsub("[%s%-%./()]", "");
	if digits:match("^%+") then
		digits = digits:sub(2);
		if digits:sub(1, #country[3]) ~= country[3] then return nil; end
		digits = digits:sub(#country[3] + 1);
	elseif digits:match("^00") then
		digits = digits:sub(3);
		if digits:sub(1, #country[3]) ~= country[3] then return nil; end
		digits = digits:sub(#country[3] + 1);
	elseif country[4] ~= "" and digits:sub(1, #country[4]) == country[4] then
		digits = digits:sub(#country[4] + 1);
	end
	if not digits:match("^%d+$") or #digits < 6 or #country[3] + #digits > 15 then
		return nil;
	end
	return "+" .. country[3] .. digits;
end

module:hook("iq-get/host/" .. ns .. "countrylist:countrylist", function(event)
	local origin, stanza = event.origin, event.stanza;
	local list = countries[stanza.tags[1].attr.continent or ""];
	if not list then
		origin.send(st.error_reply(stanza, "modify", "bad-request"));
		return true;
	end
	local reply = st.reply(stanza):tag("countrylist", { xmlns = ns .. "countrylist", continent = stanza.tags[1].attr.continent });
	for _, c in ipairs(list) do
		reply:tag("country", { cc = c[1] }):text(c[2]):up();
	end
	origin.send(reply);
	return true;
end);

module:hook("iq-get/host/" .. ns .. "correct:correct", function(event)
	local origin, stanza = event.origin, event.stanza;
	local n = stanza.tags[1]:get_child("n");
	local cc = n and n.attr.cc;
	local reply = st.reply(stanza):tag("correct", { xmlns = ns .. "correct" }):tag("n", { cc = cc });
	local number = n and correct(cc, n:get_text());
	if number then
		reply:text(number);
	end
	origin.send(reply);
	return true;
end);

module:add_feature(ns .. "countrylist");
module:add_feature(ns .. "correct");
