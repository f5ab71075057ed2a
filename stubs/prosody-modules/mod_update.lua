-- Stands in for the maker's version check on update.<domain>
-- (http://nimbuzz.com/protocol/versionmanagement): a get <vm><variant>(branch, brand, model)
-- <version>(major, minor, build)</version></vm> is answered with the current release for that
-- variant, <vm><version><major/><minor/><build/><descriptive_url/></version></vm>. The current
-- release is the option update_current_version ("major.minor.build"); without it, the client's
-- own version is the current one (nothing newer to offer).
-- Enabled as: Component "update.localhost" "update"

local st = require "util.stanza";

local xmlns = "http://nimbuzz.com/protocol/versionmanagement";
local current = module:get_option_string("update_current_version");
local url = module:get_option_string("update_descriptive_url", "");

module:hook("iq-get/host/" .. xmlns .. ":vm", function (event)
	local origin, stanza = event.origin, event.stanza;
	local asked = stanza.tags[1]:get_child("version");
	local major, minor, build;
	if current then
		major, minor, build = current:match("^(%d+)%.(%d+)%.(%d+)$");
	elseif asked then
		major, minor, build = asked:get_child_text("major"), asked:get_child_text("minor"), asked:get_child_text("build");
	end
	if not (major and minor and build) then
		origin.send(st.error_reply(stanza, "modify", "bad-request"));
		return true;
	end
	origin.send(st.reply(stanza):tag("vm", { xmlns = xmlns }):tag("version")
		:text_tag("major", major):text_tag("minor", minor):text_tag("build", build)
		:text_tag("descriptive_url", url));
	return true;
end);
