/*
 * Holds one contact's roster state and derives its display and protocol facts from a few fields.
 * The constructor splits the jid into a bare jid and an optional first resource. It then picks
 * protocol from the jid's domain suffix and maps subscription and ask text to the numeric codes.
 * updateFromPresence keeps one ChatMessage per resource in resources and folds them into the
 * contact-level type and showCode. getCategory reads those fields, and most of the boolean tests
 * combine it with protocol. getLabel resolves a name from displayName, nick, the cached label and
 * finally the jid.
 */
package unnamed;

import java.util.Vector;

/**
 * One roster entry. jid is kept bare and lowercase, each known resource is a ChatMessage in
 * resources, and type, showCode and subscription hold the numeric codes the methods below test.
 */
public class RosterItem {
    public String jid = "";
    /**
     * Appended to jid by getFullJid, and only when it is non-empty; setResource is its only setter
     * here.
     */
    public String resource;
    public String jidAlias = "";
    /**
     * 0 none, 1 to, 2 from, 3 both, 4 remove, the same codes subscriptionToString prints.
     */
    public int subscription;
    /**
     * 1 after ask "subscribe", 2 after "unsubscribe", and 0 otherwise.
     */
    public int subscribeRequest;
    public String[] groups;
    public String nick;
    public String displayName = "";
    public int type = Presence.TYPE_UNAVAILABLE;
    /**
     * 0 for no show, 1 for plain or unknown show, 2 away, 3 xa, 4 dnd, as parsePresenceShow
     * assigns them.
     */
    public int showCode;
    /**
     * Starts with room for 2 entries and grows by 1. updateFromPresence only ever adds to it.
     */
    private Vector resources = new Vector(2, 1);
    /**
     * Takes the status text when no resource session matches. hasResourceMatching searches it only
     * while resources is empty.
     */
    private String statusMessage;
    /**
     * Null until initPrimaryResource is called.
     */
    private ChatMessage primaryResource;
    /**
     * The constructor overwrites this from the jid's domain, so the default remains only for jids
     * that match no rule.
     */
    public String protocol = "xmpp";
    public String protocolName = "Jabber";
    public boolean sendsChatStates = false;
    /**
     * Cached fallback name. It is recomputed from jid only when getLabel finds displayName, nick
     * and label all blank.
     */
    public String label;

    /**
     * Maps a protocol key to its display name, and unknown keys come back unchanged. Aliases share
     * a name, so "google" and "gtalk" both give "Google Talk". protocolKey must not be null.
     */
    public static String protocolLabel(String protocolKey) {
        String protocolTitle = null;
        if (protocolKey.equals("aim")) {
            protocolTitle = "AIM";
        } else if (protocolKey.equals("buzzaa")) {
            protocolTitle = "Buzzaa";
        } else if (protocolKey.equals("buzznim")) {
            protocolTitle = "Buzznim";
        } else if (protocolKey.equals("google") || protocolKey.equals("gtalk")) {
            protocolTitle = "Google Talk";
        } else if (protocolKey.equals("icq")) {
            protocolTitle = "ICQ";
        } else if (protocolKey.equals("xmpp")) {
            protocolTitle = "Jabber";
        } else if (protocolKey.equals("msn") || protocolKey.equals("live")) {
            protocolTitle = "MSN";
        } else if (protocolKey.equals("nimbuzz")) {
            protocolTitle = "Nimbuzz";
        } else if (protocolKey.equals("yahoo")) {
            protocolTitle = "Yahoo";
        } else if (protocolKey.equals("skype")) {
            protocolTitle = "Skype";
        } else if (protocolKey.equals("hyves")) {
            protocolTitle = "Hyves";
        } else if (protocolKey.equals("studivz")) {
            protocolTitle = "StudiVZ";
        } else if (protocolKey.equals("gadugadu")) {
            protocolTitle = "Gadu-Gadu";
        } else {
            // Keys without a title pass through unchanged, so "widget" stays "widget".
            protocolTitle = protocolKey;
        }
        return protocolTitle;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ChatMessage getPrimaryResource() {
        return primaryResource;
    }

    /**
     * Hands out the live Vector itself, so a caller's changes are seen by findResource and
     * updateFromPresence.
     */
    public Vector getResources() {
        return resources;
    }

    public void initPrimaryResource() {
        // Each call replaces any earlier primary resource with a new ChatMessage.
        primaryResource = new ChatMessage(this);
    }

    public void setResource(String newResource) {
        resource = newResource;
    }

    /**
     * fromJid is a full jid. With no resource part, or a resource not in the list, the text goes to
     * the contact-level statusMessage instead of a session.
     */
    public void setResourceStatus(String fromJid, String newStatus) {
        ChatMessage session = findResource(extractResource(fromJid));
        if (session == null) {
            statusMessage = newStatus;
        } else {
            session.dateText = newStatus;
        }
    }

    public void clearResourceStatus(String fromJid) {
        // Unlike setResourceStatus, an unmatched or missing resource changes nothing, and
        // statusMessage keeps its text.
        String resourceName = extractResource(fromJid);
        ChatMessage session = findResource(resourceName);
        if (session != null) {
            session.dateText = "";
        }

    }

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

    public String getLabel() {
        // Takes the first of displayName, nick and label that isBlank accepts as non-blank, and
        // only then derives the label from jid.
        String labelText = displayName;
        if (ChatMessage.isBlank(labelText)) {
            labelText = nick;
        }
        if (ChatMessage.isBlank(labelText)) {
            labelText = label;
        }
        if (ChatMessage.isBlank(labelText)) {
            updateLabel();
            labelText = label;
        }
        return labelText;
    }

    public void setNick(String newNick) {
        nick = newNick;
        // The label follows the nick only while there is no display name, so a set display name
        // keeps priority.
        if (displayName == null || displayName.length() == 0) {
            label = nick;
        }
    }

    public void setDisplayName(String newDisplayName) {
        displayName = newDisplayName;
        // An empty or null name falls back to the nick, or to the jid-derived label when nick is
        // null.
        if (newDisplayName == null || newDisplayName.length() <= 0) {
            if (nick == null) {
                updateLabel();
            } else {
                label = nick;
            }
        } else {
			label = newDisplayName;
		}
    }

    public String getFullJid() {
        String fullJid;
        // jid "ann@x" with resource "phone" gives "ann@x/phone". A null or empty resource gives
        // the bare jid.
        if (resource != null && resource.length() > 0) {
            fullJid = new StringBuffer().append(jid).append("/").append(resource).toString();
        } else {
            fullJid = jid;
        }
        return fullJid;
    }

    // Display category derived from subscription, presence type and show value
    public int getCategory() {
        int categoryCode = 0;
        // Only subscriptions 1 and 3 ("to" and "both" in subscriptionToString) give a non-zero
        // category. For type 2 or 7, showCode 2 or 3 gives 2, showCode 4 gives 4 and anything else
        // 1. Type 3, the field default, gives 5.
        if (subscription == 3 || subscription == 1) {
            if (type == Presence.TYPE_AVAILABLE || type == Presence.TYPE_INVISIBLE) {
                if (showCode == 2 || showCode == 3) {
                    categoryCode = 2;
                } else if (showCode == 4) {
                    categoryCode = 4;
                } else {
                    categoryCode = 1;
                }
            } else if (type == Presence.TYPE_UNAVAILABLE) {
                categoryCode = 5;
            }
        }
        return categoryCode;
    }

    public boolean isRequestable() {
        boolean requestable = false;
        // Any non-null protocol outside the nimbuzz/buzzaa/buzznim family is requestable. Family
        // contacts are requestable only while getCategory is 0.
        if (protocol != null && (!isNimbuzzFamily() || getCategory() == 0)) {
            requestable = true;
        }
        return requestable;
    }

    public boolean hasVoiceFeature() {
        boolean voiceCapable = false;
        // Needs available presence and a feature string found by hasResourceMatching, which also
        // checks statusMessage when no resources are known.
        if (type == Presence.TYPE_AVAILABLE && (hasResourceMatching(ChatMessage.voiceFeatureV1) ||
                hasResourceMatching(ChatMessage.voiceRpFeature))) {
            voiceCapable = true;
        }
        return voiceCapable;
    }

    public boolean isUserJid() {
        boolean outsideDomain = false;
        // True only for protocols outside the family whose bare jid does not end with the app's
        // domain, such as a "gtalk" contact at "@gmail.com".
        String contactBareJid = extractBareJid(jid);
        if (contactBareJid != null) {
            if (!isNimbuzzFamily()) {
                if (!contactBareJid.endsWith(MainController.getDomain())) {
                    outsideDomain = true;
                }
            }
        }
        return outsideDomain;
    }

    public boolean isRemoteContact() {
        boolean remote = false;
        if (protocol != null && !isNimbuzzFamily() && !isUserJid()) {
            remote = true;
        }
        return remote;
    }

    public boolean isNimbuzzActive() {
        boolean ownNetworkActive = false;
        if (protocol.equals("nimbuzz") && getCategory() != 0) {
            ownNetworkActive = true;
        }
        return ownNetworkActive;
    }

    public boolean isNimbuzzConnected() {
        boolean ownNetworkConnected = false;
        // Uses the same test as isNimbuzzActive: protocol "nimbuzz" and a non-zero category.
        if (protocol.equals("nimbuzz") && getCategory() != 0) {
            ownNetworkConnected = true;
        }
        return ownNetworkConnected;
    }

    public boolean isNimbuzzFamily() {
        boolean inOwnNetworkFamily = false;
        if (protocol.equals("nimbuzz") || protocol.equals("buzzaa") ||
                protocol.equals("buzznim")) {
            inOwnNetworkFamily = true;
        }
        return inOwnNetworkFamily;
    }

    public boolean isNimbuzzAccepted() {
        boolean ownNetworkAccepted = false;
        // Only categories 5 (unavailable) and 2 (away or xa) pass. Type 2 with showCode 1 gives
        // category 1, so such a contact is not accepted.
        if (protocol.equals("nimbuzz") && (subscription == 1 || subscription == 3) && (getCategory() == 5 || getCategory() == 2)) {
            ownNetworkAccepted = true;
        }
        return ownNetworkAccepted;
    }

    public boolean isFullContact() {
        boolean fullEntry = false;
        // Nimbuzz contacts need any non-zero category. Other protocols, except widget, need
        // available presence and isUserJid false.
        if ((protocol.equals("nimbuzz") && getCategory() != 0) || (!protocol.equals("nimbuzz") && !protocol.equals("widget") && (type == Presence.TYPE_AVAILABLE) && !isUserJid())) {
            fullEntry = true;
        }
        return fullEntry;
    }

    public boolean isReachable(boolean z) {
        boolean canReach = true;
        // Passing z true forces true. Skype and ICQ contacts are always reachable, and widget
        // contacts are reachable unless their category is 1.
        if (type == Presence.TYPE_AVAILABLE || z || protocol.equals("skype") || protocol.equals("icq") || (protocol.equals("widget") && getCategory() != 1)) {
            // reachable: keep the default
        } else {
            canReach = false;
        }
        return canReach;
    }

    /**
     * Type 2 is the available presence type, the same test the groups use for online contacts.
     */
    public boolean isOnline() {
        return type == Presence.TYPE_AVAILABLE;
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

    private int parsePresenceShow(String showText) {
        // Matching ignores case, so "DND" and "d" both give 4. A null show gives 0, and any other
        // text, such as "chat", gives 1.
        int parsedShow = 1;

        if (showText != null) {
            if (showText.toLowerCase().equals("away") ||
                    showText.toLowerCase().equals("a")) {
                parsedShow = 2;
            } else if (showText.toLowerCase().equals("xa")) {
                parsedShow = 3;
            } else if (showText.toLowerCase().equals("dnd") ||
                    showText.toLowerCase().equals("d")) {
                parsedShow = 4;
            }
        } else {
            parsedShow = 0;
        }
        return parsedShow;
    }

    /**
     * Turns an ask code into text the constructor parses back. z selects the one-letter form, and
     * codes outside 0 to 2 give null.
     */
    public static String subscriptionAction(int action, boolean z) {
        String askText = null;
        if (z) {
            switch (action) {
                case 0:
                    askText = "";
                    break;
                case 1:
                    askText = "s";
                    break;
                case 2:
                    askText = "u";
                    break;
                default:
                    break;
            }
        } else {
            switch (action) {
                case 0:
                    askText = "";
                    break;
                case 1:
                    askText = "subscribe";
                    break;
                case 2:
                    askText = "unsubscribe";
                    break;
                default:
                    break;
            }
        }
        return askText;
    }

    /**
     * The inverse of the constructor's subscription parsing. z selects the one-letter form, and
     * codes outside 0 to 4 give null.
     */
    public static String subscriptionToString(int subscription, boolean z) {
        String subscriptionText = null;
        if (z) {
            switch (subscription) {
                case 0:
                    subscriptionText = "n";
                    break;
                case 1:
                    subscriptionText = "t";
                    break;
                case 2:
                    subscriptionText = "f";
                    break;
                case 3:
                    subscriptionText = "b";
                    break;
                case 4:
                    subscriptionText = "r";
                    break;
                default:
                    break;
            }
        } else {
            switch (subscription) {
                case 0:
                    subscriptionText = "none";
                    break;
                case 1:
                    subscriptionText = "to";
                    break;
                case 2:
                    subscriptionText = "from";
                    break;
                case 3:
                    subscriptionText = "both";
                    break;
                case 4:
                    subscriptionText = "remove";
                    break;
                default:
                    break;
            }
        }
        return subscriptionText;
    }

    public static RosterItem combineContacts(RosterItem[] pickedContacts) {
        RosterItem combined;
        // Several contacts become one placeholder item. Traced through the constructor, jid
        // "group" gives protocol "xmpp", subscription 0 and type 8.
        if (pickedContacts.length > 1) {
			combined = new RosterItem("group", ChatMessage.getText(RosterScreen.SEVERAL_CONTACTS), null, null, 8, null);
        } else {
            // Reads index 0, so the array must hold at least one contact.
            combined = pickedContacts[0];
        }
        return combined;
    }

    public static String extractResource(String jidText) {
        String resourcePart = null;
        // Splits at the first slash, so "a@b/c/d" gives "c/d". Without a slash the result is null.
        int slashIndex = jidText.indexOf("/");
        if (slashIndex != -1) {
            resourcePart = jidText.substring(slashIndex + 1);
        }
        return resourcePart;
    }

    public static String extractBareJid(String jidText) {
        String bareJidPart = jidText;
        // Without a slash the input string itself is returned.
        int index = bareJidPart.indexOf("/");
        if (index != -1) {
            bareJidPart = bareJidPart.substring(0, index);
        }
        return bareJidPart;
    }

    /**
     * Case-insensitive, and any resource on otherJid is dropped first; jid itself is already bare.
     */
    public boolean matchesJid(String otherJid) {
        int index = otherJid.indexOf("/");
        if (index != -1) {
            otherJid = otherJid.substring(0, index);
        }
        return jid.toLowerCase().equals(otherJid.toLowerCase());
    }

    public boolean isSameContact(RosterItem otherContact) {
        // Drops any resource from the other item's jid, then compares the two without regard to
        // case.
        String otherBareJid = otherContact.jid;
        int slashIndex = otherBareJid.indexOf("/");
        if (slashIndex != -1) {
            otherBareJid = otherBareJid.substring(0, slashIndex);
        }
        return jid.toLowerCase().equals(otherBareJid.toLowerCase());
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
                ChatMessage candidate = (ChatMessage) resources.elementAt(i);
                if (candidate.textOrName.equals(resourceName)) {
                    resource = candidate;
                    break;
                }
            }
        }
        }
        return resource;
    }

    /**
     * Resources whose recordId (their presence type) is 3 are skipped, so only resources that are
     * not unavailable can supply a feature.
     */
    public boolean hasResourceMatching(String featureName) {
        boolean featureFound = false;
        int size;
        if (resources != null && resources.size() > 0) {
            size = resources.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    ChatMessage candidate = (ChatMessage) resources.elementAt(i);
                    if (candidate.recordId != 3 && candidate.containsSearchText(featureName)) {
                        featureFound = true;
                        break;
                    }
                }
            }
        } else if (statusMessage != null &&
                statusMessage.indexOf(featureName) != -1) {
            featureFound = true;
        }
        return featureFound;
    }

    // With a resource, the contact state becomes: any available resource, else any busy one, else the highest priority one
    public void updateFromPresence(String fromJid, int newType, String showText, int priority) {
        if (fromJid != null) {
            int index = fromJid.indexOf("/");
            // A bare sender sets the contact fields directly and leaves resources untouched.
            if (index == -1) {
                type = newType;
                showCode = parsePresenceShow(showText);

            } else {
                ChatMessage matchedResource = null;
                String presenceResource = fromJid.substring(index + 1);
                int resourceCount = this.resources.size();
                for (int j = 0; j < resourceCount; j++) {
                    matchedResource = (ChatMessage) this.resources.elementAt(j);
                    if (matchedResource.matchesResource(presenceResource)) {
                        break;
                    }
                    // Cleared on each miss, so after the loop it is non-null only for a resource
                    // that matched.
                    matchedResource = null;
                }
                if (matchedResource == null) {
                    // A resource seen for the first time is appended and then updated like a known
                    // one.
                    matchedResource = new ChatMessage(this, presenceResource);
                    this.resources.addElement(matchedResource);
                }
                // A resource keeps its presence type in recordId, its show code in bytesReceived
                // and its priority in requestId.
                matchedResource.recordId = newType;
                matchedResource.bytesReceived = parsePresenceShow(showText);
                matchedResource.requestId = priority;
                int updatedCount = this.resources.size();
                // Starts below every priority and compares with >=, so one resource is always
                // picked, even when all priorities are negative, and a later resource wins a tie.
                int mostActiveResourcePriority = Integer.MIN_VALUE;
                ChatMessage mostActiveResource = null;
                boolean available = false;
                boolean busy = false;
                for (int i = 0; i < updatedCount; i++) {
                    ChatMessage resource = (ChatMessage) resources.elementAt(i);
                    if (resource.requestId >= mostActiveResourcePriority) {
                        mostActiveResourcePriority = resource.requestId;
                        mostActiveResource = resource;
                    }
                    // Show 0 or 1 counts as available, so away and xa resources do not.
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
                    // With no available or dnd resource, the highest-priority resource supplies
                    // both type and show.
                    if (!busy) {
                        this.type = mostActiveResource.recordId;
                        this.showCode = mostActiveResource.bytesReceived;
                    } else {
                        this.type = Presence.TYPE_AVAILABLE;
                        this.showCode = 4;
                    }
                } else {
                    this.type = Presence.TYPE_AVAILABLE;
                    this.showCode = 1;
                }
            }
        }
    }

    /**
     * jidText is a jid with an optional resource, which becomes the first entry in resources. subscriptionText and
     * askText accept the long or one-letter subscription and ask forms, and contactType 0 keeps the
     * default type 3.
     */
    public RosterItem(String jidText, String nameText, String subscriptionText, String askText,
            int contactType, String[] groupNames) {
        String resourcePart;
        int sepIndex;
        if (jidText != null) {
            sepIndex = jidText.indexOf("/");
            if (sepIndex != -1) {
                resourcePart = jidText.substring(sepIndex + 1);
                // The resource from the jid text becomes the first session, before any presence
                // arrives.
                resources.addElement(new ChatMessage(this, resourcePart));
                jid = jidText.substring(0, sepIndex).toLowerCase();
            } else {
                jid = jidText.toLowerCase();
            }
        }
        if (nameText != null && nameText.length() > 0) {
            displayName = nameText;
            label = nameText;
        } else {
            // Runs after jid is set. With a null jidText the jid stays "", and so does the label.
            updateLabel();
        }
        // A jid directly at the app's domain is a nimbuzz contact. Otherwise the widget host, the
        // Google domains and then gateway subdomains are tested in that order.
        if (!jid.endsWith(new StringBuffer().append("@").append(MainController.getDomain()).toString())) {
            if (jid.toLowerCase().indexOf("@widget") != -1 && jid.endsWith(MainController.getDomain())) {
                protocol = "widget";
            } else if (jid.endsWith("@gmail.com") ||
                    jid.endsWith("@gtalk.com") ||
                    jid.endsWith("@googlemail.com")) {
                protocol = "gtalk";
            } else {
                String aliasPart = null;
                if (jid.indexOf("@") > -1 && jid.endsWith(new StringBuffer().append(".").append(MainController.getDomain()).toString())) {
                    sepIndex = jid.indexOf("@") + 1;
                    if (sepIndex > -1) {
                        int dotIndex = jid.indexOf(".", sepIndex);
                        // An empty label, as in "x@.D", leaves the protocol unchanged.
                        if (dotIndex > sepIndex) {
                            protocol = jid.substring(sepIndex, dotIndex);
                            aliasPart = jid.substring(0,
                                    jid.indexOf("@"));
                        }
                    }
                    // "live" gateways share the MSN protocol key.
                    if (protocol.equals("live")) {
                        protocol = "msn";
                    }
                }
                if (aliasPart != null) {
                    jidAlias = aliasPart.replace('%', '@');
                }
            }
        } else {
            protocol = "nimbuzz";
        }
        // Runs after every protocol rule, so protocolName always matches the final protocol.
        protocolName = protocolLabel(protocol);
        if (subscriptionText != null) {
            // Unrecognised subscription text leaves subscription at 0.
            if (subscriptionText.equals("none") || subscriptionText.equals("n")) {
                subscription = 0;
            } else if (subscriptionText.equals("from") || subscriptionText.equals("f")) {
                subscription = 2;
            } else if (subscriptionText.equals("to") || subscriptionText.equals("t")) {
                subscription = 1;
            } else if (subscriptionText.equals("both") || subscriptionText.equals("b")) {
                subscription = 3;
            } else if (subscriptionText.equals("remove") || subscriptionText.equals("r")) {
                subscription = 4;
            }
        }
        if (askText != null) {
            if (askText.equals("subscribe") || askText.equals("s")) {
                subscribeRequest = 1;
            } else if (askText.equals("unsubscribe") || askText.equals("u")) {
                subscribeRequest = 2;
            }
        }
        // 0 stands for "no type given" and keeps the default unavailable type.
        if (contactType != 0) {
            type = contactType;
        }
        if (groupNames != null) {
            groups = groupNames;
        }
    }
}
