-- Stands in for the maker's password-by-SMS web page (retrievePasswordSMS.php), which the client
-- asks by HTTP GET when the user has forgotten the password (LoginForm states 4 to 7). This
-- replacement sends NO SMS: there is no SMS gateway here. It only answers from the accounts the
-- server holds, the way the page answers: <result>text</result> when an account has that phone
-- number (the text says which account the SMS would go to), <error>text</error> when none has.
--
-- A user's phone number is the one the stand-in for the phone-number validation keeps
-- (mod_validate.lua: store "numbers" of validate.localhost, key the user's bare JID, value
-- { number = "+31...", cc = ... }). Numbers are compared by their digits only.
--
-- Served on the server's HTTP port: http://127.0.0.1:15280/services/dbrequests/retrievePasswordSMS.php?phonenumber=%2B...
-- The client finds it through the application property Password-Sms-Url (src/main/jad/client.jad).
-- Enabled as: "password_sms"; in the modules_enabled list of VirtualHost "localhost".

local http = require "util.http";
local storagemanager = require "core.storagemanager";
local usermanager = require "core.usermanager";
local xml_escape = require "util.stanza".xml_escape;

local host = module.host;
local numbers_host = module:get_option_string("password_sms_numbers_host", "validate." .. host);

local function digits(number)
	return (tostring(number or ""):gsub("%D", ""));
end

-- The user name of the account whose stored phone number is the one asked, or nil.
local function account_with_number(number)
	local wanted = digits(number);
	if wanted == "" then
		return nil;
	end
	local numbers = storagemanager.open(numbers_host, "numbers");
	for username in usermanager.users(host) do
		local entry = numbers:get(username .. "@" .. host);
		if entry and digits(entry.number) == wanted then
			return username;
		end
	end
	return nil;
end

local function answer(event)
	local query = http.formdecode(event.request.url.query or "") or {};
	local number = query.phonenumber or "";
	local shown = xml_escape(number);
	event.response.headers.content_type = "text/xml; charset=utf-8";
	local username = account_with_number(number);
	if username then
		module:log("info", "Password by SMS asked for %s (account %s); no SMS is sent", number, username);
		return "<result>The password of " .. username .. "@" .. host .. " would be sent by SMS to "
			.. shown .. ".</result>";
	end
	return "<error>No account has the phone number " .. shown .. ".</error>";
end

module:depends("http");
module:provides("http", {
	default_path = "/services/dbrequests";
	route = {
		["GET /retrievePasswordSMS.php"] = answer;
	};
});
