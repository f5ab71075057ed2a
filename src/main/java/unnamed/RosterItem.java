package unnamed;

import java.util.Vector;

/**
 * One roster entry. jid is kept bare and lowercase, each known resource is a ChatMessage in
 * resources, and type, showCode and subscription hold the numeric codes the methods below test.
 */
public class RosterItem {
    public String jid = "";
    public String resource;
    public String jidAlias = "";
    public int subscription;
    public int subscribeRequest;
    public String[] groups;
    public String nick;
    public String displayName = "";
    public int type = 3;
    public int showCode;
    private Vector resources = new Vector(2, 1);
    private String statusMessage;
    private ChatMessage primaryResource;
    public String protocol = "xmpp";
    public String protocolName = "Jabber";
    public boolean sendsChatStates = false;
    public String label;

    /**
     * Maps a protocol key to its display name, and unknown keys come back unchanged. Aliases share
     * a name, so "google" and "gtalk" both give "Google Talk". str must not be null.
     */
    public static String protocolLabel(String str) {
        String var_ret = null;
        if (str.equals("aim")) {
            var_ret = "AIM";
        } else if (str.equals("buzzaa")) {
            var_ret = "Buzzaa";
        } else if (str.equals("buzznim")) {
            var_ret = "Buzznim";
        } else if (str.equals("google") || str.equals("gtalk")) {
            var_ret = "Google Talk";
        } else if (str.equals("icq")) {
            var_ret = "ICQ";
        } else if (str.equals("xmpp")) {
            var_ret = "Jabber";
        } else if (str.equals("msn") || str.equals("live")) {
            var_ret = "MSN";
        } else if (str.equals("nimbuzz")) {
            var_ret = "Nimbuzz";
        } else if (str.equals("yahoo")) {
            var_ret = "Yahoo";
        } else if (str.equals("skype")) {
            var_ret = "Skype";
        } else if (str.equals("hyves")) {
            var_ret = "Hyves";
        } else if (str.equals("studivz")) {
            var_ret = "StudiVZ";
        } else if (str.equals("gadugadu")) {
            var_ret = "Gadu-Gadu";
        } else {
            var_ret = str;
        }
        return var_ret;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ChatMessage getPrimaryResource() {
        return primaryResource;
    }

    public Vector getResources() {
        return resources;
    }

    public void initPrimaryResource() {
        primaryResource = new ChatMessage(this);
    }

    public void setResource(String str) {
        resource = str;
    }

    /**
     * str is a full jid. With no resource part, or a resource not in the list, the text goes to
     * the contact-level statusMessage instead of a session.
     */
    public void setResourceStatus(String str, String str2) {
        ChatMessage session = findResource(extractResource(str));
        if (session == null) {
            statusMessage = str2;
        } else {
            session.dateText = str2;
        }
    }

    /**
     * Only a known resource is cleared; statusMessage is left as it is.
     */
    public void clearResourceStatus(String str) {
        String resourceName = extractResource(str);
        ChatMessage session = findResource(resourceName);
        if (session != null) {
            session.dateText = "";
        }

    }

    /**
     * Gateway jids such as "ann%mail.org@icq.<domain>" are labelled with the part before '%',
     * giving "ann". Other jids use the local part, or the whole jid when there is no '@'.
     */
    private void updateLabel() {
        int percentIndex = jid.indexOf("%");
        if (percentIndex != -1 && jid.endsWith(new StringBuffer().append(".").append(MainController.getDomain()).toString())) {
            label = jid.substring(0, percentIndex);
        } else {
            int atIndex = jid.indexOf("@");
            if (atIndex != -1) {
                label = jid.substring(0, atIndex);
            } else {
                label = jid;
            }
        }
    }

    /**
     * Fallback order is displayName, nick, the cached label, and last a label rebuilt from the
     * jid.
     */
    public String getLabel() {
        String var_result = displayName;
        if (ChatMessage.isBlank(var_result)) {
            var_result = nick;
        }
        if (ChatMessage.isBlank(var_result)) {
            var_result = label;
        }
        if (ChatMessage.isBlank(var_result)) {
            updateLabel();
            var_result = label;
        }
        return var_result;
    }

    /**
     * A non-empty display name takes precedence, so the label follows the nick only while
     * displayName is empty.
     */
    public void setNick(String str) {
        nick = str;
        if (displayName == null || displayName.length() == 0) {
            label = nick;
        }
    }

    /**
     * Clearing the display name falls back to the nick, or to the jid-derived label when there is
     * no nick.
     */
    public void setDisplayName(String str) {
        displayName = str;
        if (str == null || str.length() <= 0) {
            if (nick == null) {
                updateLabel();
            } else {
                label = nick;
            }
        } else {
			label = str;
		}
    }

    /**
     * Appends "/resource" only when one is set, e.g. "ann@host/phone"; otherwise gives the bare
     * jid.
     */
    public String getFullJid() {
        String var_result;
        if (resource != null && resource.length() > 0) {
            var_result = new StringBuffer().append(jid).append("/").append(resource).toString();
        } else {
            var_result = jid;
        }
        return var_result;
    }

    // Display category derived from subscription, presence type and show value
    public int getCategory() {
        int var_return = 0;
        // Only subscriptions 1 and 3 ("to" and "both" in subscriptionToString) give a non-zero
        // category. For type 2 or 7, showCode 2 or 3 gives 2, showCode 4 gives 4 and anything else
        // 1. Type 3, the field default, gives 5.
        if (subscription == 3 || subscription == 1) {
            if (type == 2 || type == 7) {
                if (showCode == 2 || showCode == 3) {
                    var_return = 2;
                } else if (showCode == 4) {
                    var_return = 4;
                } else {
                    var_return = 1;
                }
            } else if (type == 3) {
                var_return = 5;
            }
        }
        return var_return;
    }

    /**
     * Any contact with a protocol qualifies, but nimbuzz-family contacts only while their category
     * is 0.
     */
    public boolean isRequestable() {
        boolean var_ret = false;
        // protocol is checked first because isNimbuzzFamily dereferences it.
        if (protocol != null && (!isNimbuzzFamily() || getCategory() == 0)) {
            var_ret = true;
        }
        return var_ret;
    }

    /**
     * Needs type 2 and a match for one of the two feature strings, as decided by
     * hasResourceMatching.
     */
    public boolean hasVoiceFeature() {
        boolean var_ret = false;
        if (type == 2 && (hasResourceMatching(ChatMessage.voiceFeatureV1) ||
                hasResourceMatching(ChatMessage.voiceRpFeature))) {
            var_ret = true;
        }
        return var_ret;
    }

    /**
     * True only for contacts outside the nimbuzz family whose bare jid does not end with the
     * account domain.
     */
    public boolean isUserJid() {
        boolean var_ret = false;
        String var_bareJid = extractBareJid(jid);
        if (var_bareJid != null) {
            if (!isNimbuzzFamily()) {
                if (!var_bareJid.endsWith(MainController.getDomain())) {
                    var_ret = true;
                }
            }
        }
        return var_ret;
    }

    public boolean isRemoteContact() {
        boolean var_ret = false;
        if (protocol != null && !isNimbuzzFamily() && !isUserJid()) {
            var_ret = true;
        }
        return var_ret;
    }

    /**
     * True for protocol "nimbuzz" with a non-zero category.
     */
    public boolean isNimbuzzActive() {
        boolean var_ret = false;
        if (protocol.equals("nimbuzz") && getCategory() != 0) {
            var_ret = true;
        }
        return var_ret;
    }

    /**
     * True for protocol "nimbuzz" with a non-zero category.
     */
    public boolean isNimbuzzConnected() {
        boolean var_ret = false;
        if (protocol.equals("nimbuzz") && getCategory() != 0) {
            var_ret = true;
        }
        return var_ret;
    }

    /**
     * Throws on a null protocol; the constructor always sets one.
     */
    public boolean isNimbuzzFamily() {
        boolean var_ret = false;
        if (protocol.equals("nimbuzz") || protocol.equals("buzzaa") ||
                protocol.equals("buzznim")) {
            var_ret = true;
        }
        return var_ret;
    }

    public boolean isNimbuzzAccepted() {
        boolean var_ret = false;
        if (protocol.equals("nimbuzz") && (subscription == 1 || subscription == 3) && (getCategory() == 5 || getCategory() == 2)) {
            var_ret = true;
        }
        return var_ret;
    }

    /**
     * Nimbuzz contacts count once their category is non-zero. Other protocols except "widget" need
     * type 2 and must fail isUserJid.
     */
    public boolean isFullContact() {
        boolean var_ret = false;
        if ((protocol.equals("nimbuzz") && getCategory() != 0) || (!protocol.equals("nimbuzz") && !protocol.equals("widget") && (type == 2) && !isUserJid())) {
            var_ret = true;
        }
        return var_ret;
    }

    /**
     * Returns false only when none of the listed cases holds; z alone forces true.
     */
    public boolean isReachable(boolean z) {
        boolean var_ret = true;
        if (type == 2 || z || protocol.equals("skype") || protocol.equals("icq") || (protocol.equals("widget") && getCategory() != 1)) {
            // reachable: keep the default
        } else {
            var_ret = false;
        }
        return var_ret;
    }

    /**
     * Type 2 is the available presence type, the same test the groups use for online contacts.
     */
    public boolean isOnline() {
        return type == 2;
    }

    /**
     * The service contacts of the buzz family (buzzaa, buzznim) are protected: they cannot be
     * deleted from the roster.
     */
    public boolean isProtected() {
        return protocol.equals("buzzaa") || protocol.equals("buzznim");
    }

    /**
     * A contact that is not subscribed to our presence (subscription none or to) does not see us,
     * so it counts as blocked.
     */
    public boolean isBlocked() {
        return subscription != 2 && subscription != 3;
    }

    /**
     * Show values match case-insensitively, with "a" and "d" as short forms. A missing show gives
     * 0, and any unrecognised value, such as "chat", gives 1.
     */
    private int parsePresenceShow(String str) {
        int var_ret = 1;

        if (str != null) {
            if (str.toLowerCase().equals("away") ||
                    str.toLowerCase().equals("a")) {
                var_ret = 2;
            } else if (str.toLowerCase().equals("xa")) {
                var_ret = 3;
            } else if (str.toLowerCase().equals("dnd") ||
                    str.toLowerCase().equals("d")) {
                var_ret = 4;
            }
        } else {
            var_ret = 0;
        }
        return var_ret;
    }

    /**
     * Inverse of the ask parsing in the constructor, and z picks the one-letter form. 0 gives an
     * empty string, and other unknown codes give null.
     */
    public static String subscriptionAction(int action, boolean z) {
        String var_result = null;
        if (z) {
            switch (action) {
                case 0:
                    var_result = "";
                    break;
                case 1:
                    var_result = "s";
                    break;
                case 2:
                    var_result = "u";
                    break;
                default:
                    break;
            }
        } else {
            switch (action) {
                case 0:
                    var_result = "";
                    break;
                case 1:
                    var_result = "subscribe";
                    break;
                case 2:
                    var_result = "unsubscribe";
                    break;
                default:
                    break;
            }
        }
        return var_result;
    }

    /**
     * Inverse of the subscription parsing in the constructor, and z picks the one-letter form.
     * Codes outside 0 to 4 give null.
     */
    public static String subscriptionToString(int subscription, boolean z) {
        String var_result = null;
        if (z) {
            switch (subscription) {
                case 0:
                    var_result = "n";
                    break;
                case 1:
                    var_result = "t";
                    break;
                case 2:
                    var_result = "f";
                    break;
                case 3:
                    var_result = "b";
                    break;
                case 4:
                    var_result = "r";
                    break;
                default:
                    break;
            }
        } else {
            switch (subscription) {
                case 0:
                    var_result = "none";
                    break;
                case 1:
                    var_result = "to";
                    break;
                case 2:
                    var_result = "from";
                    break;
                case 3:
                    var_result = "both";
                    break;
                case 4:
                    var_result = "remove";
                    break;
                default:
                    break;
            }
        }
        return var_result;
    }

    /**
     * Several contacts are represented by a new type 8 contact with jid "group", and a single one
     * is returned as is. An empty array throws ArrayIndexOutOfBoundsException.
     */
    public static RosterItem combineContacts(RosterItem[] contactArr) {
        RosterItem var_result;
        if (contactArr.length > 1) {
			var_result = new RosterItem("group", ChatMessage.getText(RosterScreen.SEVERAL_CONTACTS), null, null, 8, null);
        } else {
            var_result = contactArr[0];
        }
        return var_result;
    }

    /**
     * Everything after the first '/', so "a@b/c/d" gives "c/d"; null when there is no '/'.
     */
    public static String extractResource(String str) {
        String var_ret = (String) null;
        int var_index = str.indexOf("/");
        if (var_index != -1) {
            var_ret = str.substring(var_index + 1);
        }
        return var_ret;
    }

    /**
     * Everything before the first '/', or the input unchanged.
     */
    public static String extractBareJid(String str) {
        String var_bareJid = str;
        int index = var_bareJid.indexOf("/");
        if (index != -1) {
            var_bareJid = var_bareJid.substring(0, index);
        }
        return var_bareJid;
    }

    /**
     * Case-insensitive, and any resource on str is dropped first; jid itself is already bare.
     */
    public boolean matchesJid(String str) {
        int index = str.indexOf("/");
        if (index != -1) {
            str = str.substring(0, index);
        }
        return jid.toLowerCase().equals(str.toLowerCase());
    }

    /**
     * Same comparison as matchesJid, applied to the other contact's jid.
     */
    public boolean isSameContact(RosterItem contact2) {
        String var_str1 = contact2.jid;
        int var_index = var_str1.indexOf("/");
        if (var_index != -1) {
            var_str1 = var_str1.substring(0, var_index);
        }
        return jid.toLowerCase().equals(var_str1.toLowerCase());
    }

    /**
     * First resource whose textOrName equals resourceName exactly. A null name never matches.
     */
    public ChatMessage findResource(String resourceName) {
        ChatMessage resource = null;
        int size;
        if(resources != null) {
            size= resources.size();
        if (size > 0) {
            for (int i= 0; i < size; i++) {
                ChatMessage jsession = (ChatMessage) resources.elementAt(i);
                if (jsession.textOrName.equals(resourceName)) {
                    resource = jsession;
                    break;
                }
            }
        }
        }
        return resource;
    }

    /**
     * Resources with recordId 3 are skipped. The contact-level statusMessage is searched only when
     * there are no resources at all.
     */
    public boolean hasResourceMatching(String str) {
        boolean final_ret = false;
        int size;
        if (resources != null && resources.size() > 0) {
            size = resources.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    ChatMessage jsession = (ChatMessage) resources.elementAt(i);
                    if (jsession.recordId != 3 && jsession.containsSearchText(str)) {
                        final_ret = true;
                        break;
                    }
                }
            }
        } else if (statusMessage != null &&
                statusMessage.indexOf(str) != -1) {
            final_ret = true;
        }
        return final_ret;
    }

    // With a resource, the contact state becomes: any available resource, else any busy one, else the highest priority one
    public void updateFromPresence(String str, int newType, String str2, int priority) {
        // A null address is ignored. A bare address sets the contact state directly and leaves
        // resources untouched.
        if (str != null) {
            int index = str.indexOf("/");
            if (index == -1) {
                type = newType;
                showCode = parsePresenceShow(str2);

            } else {
                // Reuses the resource matched by matchesResource, else adds one, so repeated
                // presence from one resource does not grow the vector.
                ChatMessage var_jsession = null;
                String var_resource = str.substring(index + 1);
                int var_size = this.resources.size();
                for (int j = 0; j < var_size; j++) {
                    var_jsession = (ChatMessage) this.resources.elementAt(j);
                    if (var_jsession.matchesResource(var_resource)) {
                        break;
                    }
                    var_jsession = null;
                }
                if (var_jsession == null) {
                    var_jsession = new ChatMessage(this, var_resource);
                    this.resources.addElement(var_jsession);
                }
                // recordId holds the type, bytesReceived the parsed show and requestId the
                // priority; the loop below reads them back under these names.
                var_jsession.recordId = newType;
                var_jsession.bytesReceived = parsePresenceShow(str2);
                var_jsession.requestId = priority;
                int var_size2 = this.resources.size();
                // Starts below every priority and compares with >=, so one resource is always
                // picked, even when all priorities are negative, and a later resource wins a tie.
                int mostActiveResourcePriority = Integer.MIN_VALUE;
                ChatMessage mostActiveResource = null;
                boolean available = false;
                boolean busy = false;
                for (int i = 0; i < var_size2; i++) {
                    ChatMessage resource = (ChatMessage) resources.elementAt(i);
                    if (resource.requestId >= mostActiveResourcePriority) {
                        mostActiveResourcePriority = resource.requestId;
                        mostActiveResource = resource;
                    }
                    // A type 2 resource with show 0 or 1 counts as available; one with show 4
                    // counts as busy.
                    if (resource.recordId == 2 && (resource.bytesReceived == 1 || resource.bytesReceived == 0)) {
                        available = true;
                    }
                    if (resource.recordId == 2 && resource.bytesReceived == 4) {
                        busy = true;
                    }
                }
                // Example: A with type 2, show 2, priority 5 and B with type 2, show 4, priority 1
                // give type 2, showCode 4, even though A has the higher priority.
                if (!available) {
                    if (!busy) {
                        this.type = mostActiveResource.recordId;
                        this.showCode = mostActiveResource.bytesReceived;
                    } else {
                        this.type = 2;
                        this.showCode = 4;
                    }
                } else {
                    this.type = 2;
                    this.showCode = 1;
                }
            }
        }
    }

    /**
     * str is a jid with an optional resource, which becomes the first entry in resources. str3 and
     * str4 accept the long or one-letter subscription and ask forms, and contactType 0 keeps the
     * default type 3.
     */
    public RosterItem(String str, String str2, String str3, String str4,
            int contactType, String[] strArr) {
        String var_resourceId;
        int var_resSepIndex;
        if (str != null) {
            var_resSepIndex = str.indexOf("/");
            if (var_resSepIndex != -1) {
                var_resourceId = str.substring(var_resSepIndex + 1);
                resources.addElement(new ChatMessage(this, var_resourceId));
                jid = str.substring(0, var_resSepIndex).toLowerCase();
            } else {
                jid = str.toLowerCase();
            }
        }
        if (str2 != null && str2.length() > 0) {
            displayName = str2;
            label = str2;
        } else {
            // Runs after jid is set. With a null str the jid stays "", and so does the label.
            updateLabel();
        }
        // The protocol comes from the jid. "@<domain>" means nimbuzz, a widget jid on the domain
        // means widget, and the listed Google mail domains mean gtalk. "user%host@proto.<domain>"
        // gives proto, with jidAlias "user@host", and anything else stays "xmpp".
        if (!jid.endsWith(new StringBuffer().append("@").append(MainController.getDomain()).toString())) {
            if (jid.toLowerCase().indexOf("@widget") != -1 && jid.endsWith(MainController.getDomain())) {
                protocol = "widget";
            } else if (jid.endsWith("@gmail.com") ||
                    jid.endsWith("@gtalk.com") ||
                    jid.endsWith("@googlemail.com")) {
                protocol = "gtalk";
            } else {
                String var_alias = null;
                if (jid.indexOf("@") > -1 && jid.endsWith(new StringBuffer().append(".").append(MainController.getDomain()).toString())) {
                    var_resSepIndex = jid.indexOf("@") + 1;
                    if (var_resSepIndex > -1) {
                        int var_pri = jid.indexOf(".", var_resSepIndex);
                        if (var_pri > var_resSepIndex) {
                            protocol = jid.substring(var_resSepIndex, var_pri);
                            var_alias = jid.substring(0,
                                    jid.indexOf("@"));
                        }
                    }
                    if (protocol.equals("live")) {
                        protocol = "msn";
                    }
                }
                if (var_alias != null) {
                    jidAlias = var_alias.replace('%', '@');
                }
            }
        } else {
            protocol = "nimbuzz";
        }
        // Set only after the "live" to "msn" rewrite, so the name matches the final key.
        protocolName = protocolLabel(protocol);
        if (str3 != null) {
            if (str3.equals("none") || str3.equals("n")) {
                subscription = 0;
            } else if (str3.equals("from") || str3.equals("f")) {
                subscription = 2;
            } else if (str3.equals("to") || str3.equals("t")) {
                subscription = 1;
            } else if (str3.equals("both") || str3.equals("b")) {
                subscription = 3;
            } else if (str3.equals("remove") || str3.equals("r")) {
                subscription = 4;
            }
        }
        if (str4 != null) {
            if (str4.equals("subscribe") || str4.equals("s")) {
                subscribeRequest = 1;
            } else if (str4.equals("unsubscribe") || str4.equals("u")) {
                subscribeRequest = 2;
            }
        }
        if (contactType != 0) {
            type = contactType;
        }
        if (strArr != null) {
            groups = strArr;
        }
    }
}
