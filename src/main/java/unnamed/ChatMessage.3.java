package unnamed;

import com.nimbuzz.Nimbuzz;
import javax.microedition.lcdui.Font;
import javax.microedition.media.PlayerListener;

/**
 * Builds the client's outgoing XMPP stanzas (iq, message, presence) and hands each to sendPacket;
 * most iq ids are fixed strings that replies are matched against.
 */
public class ChatMessage implements XmlListener, Runnable, PlayerListener, StateListener, ActionListener, ErrorListener {

    public static final int[] barColors;
    public static final Font defaultFont;
    public static final int[] displayHeights;
    public static final Font boldFont;
    public static final Font smallFont;
    private static MainController session;
    private static int messageIndex;
    private static boolean startTimers;
    private static int currentIndex;
    private static int lastIndex;
    private static int itemCount;
    // mode 2 uses the abbreviated roster tag names
    private static int connectionState = 1;
    private static int retryCount;
    public static int displayWidth;
    public static int displayHeight;
    public static String currentJid;
    public static String currentResource;
    public long timestamp;
    public String body;

    public void sendVersionCheck() {
        String vmi = Nimbuzz.getVersion();
        if (vmi == null || vmi.length() == 0) {
            vmi = "0.0.0";
        }

        String vmbrand = Nimbuzz.getBrand();
        String vmmodel = Nimbuzz.getModel();
        IqPacket data = new IqPacket();
        data.setAttribute("to", "update." + MainController.getDomain());
        data.setAttribute("type", "get");
        data.setAttribute("id", "Nimbuzz_VM");
        XmlElement xml = new XmlElement("vm", null, null);
        xml.setAttribute("xmlns", "http://nimbuzz.com/protocol/versionmanagement");
        xml.setAttribute("type", "short");
        data.addChild(xml);
        // vm keeps the root so that version can later be attached beside variant; parent moves
        // down as each level is filled. The result is vm > variant > (branch, brand, model) and vm
        // > version > (major, minor, build).
        XmlElement vm = xml;
        XmlElement parent = xml;
        xml = new XmlElement("variant", null, null);
        parent.addChild(xml);
        parent = xml;
        xml = new XmlElement("branch", null, null);
        xml.appendText("J2ME");
        parent.addChild(xml);
        xml = new XmlElement("brand", null, null);
        xml.appendText(vmbrand);
        parent.addChild(xml);
        xml = new XmlElement("model", null, null);
        xml.appendText(vmmodel);
        parent.addChild(xml);
        xml = new XmlElement("version", null, null);
        vm.addChild(xml);
        parent = xml;
        // major, minor and build read ver[0..2], so the version must split into at least three
        // parts; the "0.0.0" fallback above gives exactly three for a null or empty version.
        String[] ver = splitString(vmi, '.');
        xml = new XmlElement("major", null, null);
        xml.appendText(ver[0]);
        parent.addChild(xml);
        xml = new XmlElement("minor", null, null);
        xml.appendText(ver[1]);
        parent.addChild(xml);
        xml = new XmlElement("build", null, null);
        xml.appendText(ver[2]);
        parent.addChild(xml);
        sendPacket(data);
    }

    public void registerTransport(String transport, String username, String password) {
        IqPacket data = new IqPacket();
        data.setAttribute("to", transport);
        data.setAttribute("type", "set");
        data.setAttribute("id", "Nimbuzz_TransportRegistration");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        data.addChild(query);
        String usernameVarname, passwordVarname;
        // The MSN transport expects user/pass element names; every other transport gets
        // username/password.
        if (!transport.equals("msn." + MainController.getDomain())) {
            usernameVarname = "username";
            passwordVarname = "password";
        } else {
            usernameVarname = "user";
            passwordVarname = "pass";
        }
        XmlElement xml = new XmlElement(usernameVarname, null, null);
        xml.appendText(escapeXml(username));
        query.addChild(xml);
        xml = new XmlElement(passwordVarname, null, null);
        xml.appendText(escapeXml(password));
        query.addChild(xml);
        sendPacket(data);
    }

    /**
     * Only the first two name/value pairs of attributes are used, so it needs at least two; the
     * reason, when given, is nested inside item rather than beside it.
     */
    private static IqPacket buildMucAdminItem(String room, String id, String[][] attributes, String reason) {
        IqPacket data = new IqPacket();
        // The room name is lowercased and escaped before the conference host is appended, e.g.
        // "Lobby" becomes lobby@conference. plus the domain.
        data.setAttribute("to", escapeXml(room.toLowerCase()) + "@" + "conference." + MainController.getDomain());
        data.setAttribute("id", id);
        data.setAttribute("type", "set");

        XmlElement xml = new XmlElement("query", null, null);
        xml.setAttribute("xmlns", "http://jabber.org/protocol/muc#admin");
        data.addChild(xml);
        XmlElement parent = xml;
        xml = new XmlElement("item", null, null);
        xml.setAttribute(attributes[0][0], attributes[0][1]);
        xml.setAttribute(attributes[1][0], attributes[1][1]);
        parent.addChild(xml);
        if (reason != null) {
            parent = xml;
            xml = new XmlElement("reason", null, null);
            xml.appendText(reason);
            parent.addChild(xml);
        }

        return data;
    }

    /**
     * The item carries one filter attribute, for example affiliation with a value, which selects
     * the matching occupants.
     */
    public static IqPacket buildMucItemQuery(String room, String id, String filterType, String filterValue) {
        IqPacket data = new IqPacket();
        data.setAttribute("to", escapeXml(room.toLowerCase()) + "@" + "conference." + MainController.getDomain());
        data.setAttribute("id", id);
        data.setAttribute("type", "get");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "http://jabber.org/protocol/muc#admin");
        data.addChild(query);
        XmlElement xml = new XmlElement("item", null, null);
        xml.setAttribute(filterType, filterValue);
        query.addChild(xml);
        return data;
    }

    /**
     * An empty submitted data form asks the room service to create the room with its default
     * configuration.
     */
    public void createInstantRoom(String room) {
        IqPacket data = new IqPacket();
        data.setAttribute("to", escapeXml(room.toLowerCase()) + "@" + "conference." + MainController.getDomain());
        data.setAttribute("id", "Nimbuzz_InstantRoom");
        data.setAttribute("type", "set");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");
        data.addChild(query);
        XmlElement xml = new XmlElement("x", null, null);
        xml.setAttribute("xmlns", "jabber:x:data");
        xml.setAttribute("type", "submit");
        query.addChild(xml);
        sendPacket(data);
    }

    public void requestRoomConfig(String room) {
        IqPacket data = new IqPacket();
        data.setAttribute("to", escapeXml(room.toLowerCase()) + "@" + "conference." + MainController.getDomain());
        data.setAttribute("id", "Nimbuzz_RequestRoomConfigForm");
        data.setAttribute("type", "get");
        XmlElement xml = new XmlElement("query", null, null);
        xml.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");
        data.addChild(xml);
        sendPacket(data);
    }

    public void discoverRoomUsers(String roomid) {
        IqPacket data = new IqPacket();
        data.setAttribute("to", roomid.toLowerCase() + "@conference." + MainController.getDomain());
        data.setAttribute("id", "Nimbuzz_DiscoverRoomUsers");
        data.setAttribute("type", "get");
        XmlElement xml = new XmlElement("query", null, null);
        xml.setAttribute("xmlns", "http://jabber.org/protocol/disco#items");
        data.addChild(xml);
        sendPacket(data);
    }

    public void downloadPhonebook() {
        IqPacket data = new IqPacket();
        data.setAttribute("to", "phonebook." + MainController.getDomain());
        data.setAttribute("id", "Nimbuzz_PL_Download");
        data.setAttribute("type", "get");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "nimbuzz:phonebook");
        data.addChild(query);
        XmlElement xml = new XmlElement("phonebook", null, null);
        xml.setAttribute("name", "phone book");
        query.addChild(xml);
        sendPacket(data);
    }

    public void deletePhonebook() {
        IqPacket data = new IqPacket();
        data.setAttribute("to", "phonebook." + MainController.getDomain());
        data.setAttribute("id", "Nimbuzz_PL_Delete");
        data.setAttribute("type", "set");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "nimbuzz:phonebook");
        data.addChild(query);
        XmlElement xml = new XmlElement("phonebook", null, null);
        xml.setAttribute("name", "phone book");
        query.addChild(xml);
        sendPacket(data);
    }

    public void requestMaxConference() {
        IqPacket data = new IqPacket();
        data.setAttribute("to", "rp." + MainController.getDomain());
        data.setAttribute("type", "get");
        data.setAttribute("id", "Nimbuzz_MaxConference");
        XmlElement xml = new XmlElement("rp", null, null);
        xml.setAttribute("xmlns", "http://nimbuzz.com/protocol/rp");
        data.addChild(xml);
        // The empty child names the single value being requested.
        xml.addChild(new XmlElement("maxConferenceParticipants", null, null));
        sendPacket(data);
    }

    public void requestIpLocation(String countryCode, String number) {
        IqPacket data = new IqPacket();
        data.setAttribute("to", "iplocation." + MainController.getDomain());
        data.setAttribute("type", "get");
        data.setAttribute("id", "Nimbuzz_IPLocation");
        XmlElement correct = new XmlElement("correct", null, null);
        correct.setAttribute("xmlns", "http://nimbuzz.com/protocol/correct");
        data.addChild(correct);
        // The number goes in as text with the country code as the cc attribute.
        XmlElement xml = new XmlElement("n", null, null);
        xml.setAttribute("cc", countryCode);
        xml.appendText(number);
        correct.addChild(xml);
        sendPacket(data);
    }

    public void requestFileList(String type) {
        IqPacket data = new IqPacket();
        data.setAttribute("type", "get");
        data.setAttribute("id", "Nimbuzz_FT_StoreFileList");
        data.setAttribute("to", "saf." + MainController.getDomain());
        XmlElement list = new XmlElement("list", null, null);
        list.setAttribute("xmlns", "nimbuzz:filestore");
        data.addChild(list);
        XmlElement xml = new XmlElement("type", null, null);
        // The type name selects which stored-file list the service returns.
        xml.setAttribute("name", type);
        list.addChild(xml);
        sendPacket(data);
    }

    public void acceptFileTransfer(String id) {
        IqPacket data = new IqPacket();
        data.setAttribute("type", "result");
        data.setAttribute("to", "saf." + MainController.getDomain());
        data.setAttribute("id", id);
        XmlElement si = new XmlElement("si", null, null);
        si.setAttribute("xmlns", "http://jabber.org/protocol/si");
        data.addChild(si);
        XmlElement feature = new XmlElement("feature", null, null);
        feature.setAttribute("xmlns", "http://jabber.org/protocol/feature-neg");
        si.addChild(feature);
        XmlElement x = new XmlElement("x", null, null);
        x.setAttribute("xmlns", "jabber:x:data");
        x.setAttribute("type", "submit");
        feature.addChild(x);
        XmlElement field = new XmlElement("field", null, null);
        field.setAttribute("var", "stream-method");
        x.addChild(field);
        XmlElement xml = new XmlElement("value", null, null);
        xml.appendText("http://jabber.org/protocol/ibb");
        field.addChild(xml);
        sendPacket(data);
    }

    public void forwardFiles(Contact3[] contact, String id) {
        IqPacket data = new IqPacket();
        data.setAttribute("id", "Nimbuzz_FT_Forward");
        data.setAttribute("type", "set");
        data.setAttribute("to", "saf." + MainController.getDomain());
        XmlElement forward = new XmlElement("forward", null, null);
        forward.setAttribute("xmlns", "nimbuzz:filestore");
        forward.setAttribute("name", id);
        data.addChild(forward);
        // One to element per contact; an empty array sends a forward with no recipients.
        for (int i = 0; i < contact.length; i++) {
            XmlElement xml = new XmlElement("to", null, null);
            xml.appendText(contact[i].jid);
            forward.addChild(xml);
        }

        sendPacket(data);
    }

    public void inviteToRoom(String room, String[] friendIds) {
        Message data = new Message();
        data.setAttribute("to", escapeXml(room) + "@" + "conference."
                + MainController.getDomain());
        XmlElement x = new XmlElement("x", null, null);
        x.setAttribute("xmlns", "http://jabber.org/protocol/muc#user");
        data.addChild(x);

        // One invite per friend id inside a single muc#user element; an empty array sends the
        // element with no invites.
        for (int i = 0; i < friendIds.length; i++) {
            XmlElement xml = new XmlElement("invite", null, null);
            xml.setAttribute("to", friendIds[i]);
            x.addChild(xml);
        }

        sendPacket(data);
    }

    public void sendRosterX(Contact3[] friends, Contact3 friend) {
        Message data = new Message();
        data.setAttribute("to", friend.jid);

        XmlElement x = new XmlElement("x", null, null);
        data.addChild(x);

        x.setAttribute("xmlns", "http://jabber.org/protocol/rosterx");

        // Each contact becomes an add item with its display name escaped; an empty array sends an
        // empty rosterx element.
        for (int i = 0; i < friends.length; i++) {
            XmlElement xml = new XmlElement("item", null, null);
            x.addChild(xml);
            xml.setAttribute("action", "add");
            xml.setAttribute("jid", friends[i].jid);
            xml.setAttribute("name", escapeXml(friends[i].getDisplayName()));
        }

        sendPacket(data);
    }

    public void enterRoom(String room, String nickname, boolean fixed, String password) {
        Presence data = new Presence();
        // The nickname is appended as the resource after the slash.
        data.setAttribute("to", escapeXml(room.toLowerCase()) + "@" + "conference." + MainController.getDomain() + "/" + nickname);
        // fixed false yields the reserved-room id and true the instant-room id, so callers must
        // pass the flag that matches the reply they expect.
        data.setAttribute("id", (!fixed ? "Nimbuzz_EnterReservedRoom" : "Nimbuzz_EnterInstantRoom"));

        XmlElement x = new XmlElement("x", null, null);
        x.setAttribute("xmlns", "http://jabber.org/protocol/muc");
        data.addChild(x);

        // A null or empty password omits the password element entirely.
        if (password != null && password.length() > 0) {
            XmlElement xml = new XmlElement("password", null, null);
            xml.appendText(password);
            x.addChild(xml);
        }

        sendPacket(data);
    }

    public void validatePhoneNumber(String type, String id, String recoveryEmail, String countryCode) {
        IqPacket data = new IqPacket();
        data.setAttribute("to", "validate." + MainController.getDomain());
        // The caller's type becomes the iq type, so one method serves both get and set.
        data.setAttribute("type", type);
        data.setAttribute("id", "Nimbuzz_PhoneNrValidation");

        XmlElement validate = new XmlElement("validate", null, null);
        validate.setAttribute("xmlns", "http://nimbuzz.com/protocol/validate");
        data.addChild(validate);

        // Without an id the validate element is sent empty; cc is added only for a non-empty
        // country code.
        if (id != null) {
            XmlElement xml = new XmlElement("p", null, null);
            xml.appendText(id);
            if (countryCode != null && countryCode.length() > 0) {
                xml.setAttribute("cc", countryCode);
            }
            validate.addChild(xml);
        }
        sendPacket(data);
    }

    public static IqPacket buildRpResponse(String[] ids, String proposer, String proposerType, String requestType, String action, String[] idTypes) {
        IqPacket data = new IqPacket();
        data.setAttribute("id", requestType);
        data.setAttribute("to", "rp." + MainController.getDomain());
        data.setAttribute("type", "result");
        XmlElement rp = new XmlElement("rp", null, null);
        rp.setAttribute("xmlns", "http://nimbuzz.com/protocol/rp");
        rp.setAttribute("response", action);
        XmlElement x = new XmlElement("initiator", null, null);
        x.setAttribute("type", proposerType);
        x.appendText(escapeXml(proposer));
        rp.addChild(x);

        // idTypes is read at the same index as ids, so it must be at least as long as ids.
        for (int i = 0; i < ids.length; i++) {
            x = new XmlElement("recipient", null, null);
            x.setAttribute("type", idTypes[i]);
            x.appendText(escapeXml(ids[i]));
            rp.addChild(x);
        }
        // rp is attached after its children are built; the id attribute carries requestType.
        data.addChild(rp);
        return data;
    }

    public void updateRosterItem(String jid, String displayName, int subscription, String[] groups) {
        IqPacket data = new IqPacket();
        data.setAttribute("id", "Nimbuzz_RosterUpdate");
        data.setAttribute("type", "set");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:roster");
        data.addChild(query);
        String itemTag, jidAttr, nameAttr, subscriptionAttr, groupTag;

        // Both name sets must stay in step with the tag names the roster parser reads for the same
        // connectionState.
        if (connectionState != 2) {
            itemTag = "item";
            groupTag = "group";
            jidAttr = "jid";
            nameAttr = "name";
            subscriptionAttr = "subscription";
        } else {
            itemTag = "i";
            groupTag = "g";
            jidAttr = "j";
            nameAttr = "n";
            subscriptionAttr = "s";
        }
        XmlElement xml = new XmlElement(itemTag, null, null);
        xml.setAttribute(jidAttr, jid);
        // Null or empty names are left out rather than sent as an empty attribute.
        if (displayName != null && displayName.length() > 0) {
            xml.setAttribute(nameAttr, escapeXml(displayName));
        }
        // Subscription 0 means no subscription attribute is sent; other values are converted in
        // the short form when connectionState is 2.
        if (subscription != 0) {
            xml.setAttribute(subscriptionAttr, Contact3.subscriptionToString(subscription, (connectionState == 2)));
        }
        // A null groups array adds no group children; each group name is escaped.
        if (groups != null) {
            for (int i = 0; i < groups.length; i++) {
                XmlElement group = new XmlElement(groupTag, null, null);
                group.appendText(escapeXml(groups[i]));
                xml.addChild(group);
            }
        }
        query.addChild(xml);
        sendPacket(data);
    }

    public void updateRosterItems(String[] jids, String[] displayNames, String[][] groups) {
        IqPacket data = new IqPacket();
        data.setAttribute("id", "Nimbuzz_RosterUpdate");
        data.setAttribute("type", "set");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:roster");
        data.addChild(query);
        String itemTag, jidAttr, nameAttr, groupTag;

        if (connectionState != 2) {
            itemTag = "item";
            groupTag = "group";
            jidAttr = "jid";
            nameAttr = "name";
        } else {
            itemTag = "i";
            groupTag = "g";
            jidAttr = "j";
            nameAttr = "n";
        }
        // displayNames and groups are parallel to jids and must be at least as long; a null entry
        // in either just drops that item's name or groups.
        for (int i = 0; i < jids.length; i++) {
            XmlElement xml = new XmlElement(itemTag, null, null);
            xml.setAttribute(jidAttr, jids[i]);
            String displayName = displayNames[i];
            if (displayName != null && displayName.length() > 0) {
                xml.setAttribute(nameAttr, escapeXml(displayName));
            }
            if (groups[i] != null) {
                for (int j = 0; j < groups[i].length; j++) {
                    XmlElement group = new XmlElement(groupTag, null, null);
                    group.appendText(escapeXml(groups[i][j]));
                    xml.addChild(group);
                }
            }
            query.addChild(xml);
        }
        sendPacket(data);
    }

    public void sendLogin(String username, String password) {
        IqPacket data = new IqPacket();
        data.setAttribute("id", "Nimbuzz_Login");
        data.setAttribute("type", "set");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:auth");
        data.addChild(query);
        XmlElement xml;
        // A null username or password omits that element; the resource element is always added
        // with a fixed value.
        if (username != null) {
            xml = new XmlElement("username", null, null);
            xml.appendText(username);
            query.addChild(xml);
        }
        if (password != null) {
            xml = new XmlElement("password", null, null);
            xml.appendText(escapeXml(password));
            query.addChild(xml);
        }
        xml = new XmlElement("resource", null, null);
        xml.appendText("Nimbuzz_MIDP");
        query.addChild(xml);
        sendPacket(data);
    }

    public void sendRegister(String username, String password, String recoveryEmail) {
        IqPacket data = new IqPacket();
        data.setAttribute("id", "Nimbuzz_Register");
        data.setAttribute("type", "set");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        data.addChild(query);
        XmlElement xml;
        if (username != null) {
            xml = new XmlElement("username", null, null);
            xml.appendText(username);
            query.addChild(xml);
        }
        if (password != null) {
            xml = new XmlElement("password", null, null);
            xml.appendText(escapeXml(password));
            query.addChild(xml);
        }
        // The email element is sent only for a non-null, non-empty address.
        if (recoveryEmail != null && !recoveryEmail.equals("")) {
            xml = new XmlElement("email", null, null);
            xml.appendText(recoveryEmail);
            query.addChild(xml);
        }
        sendPacket(data);
    }

    public void requestProfile(String jid, int command) {
        String bareJid = session.getBareJid();
        if (jid == null) {
            jid = bareJid;
        }
        // Identity comparison, not equals(): it is true only when jid is the very object returned
        // by getBareJid(), which a null argument guarantees; an equal but separate string takes
        // the other-profile branch.
        boolean onMyOwnProfile = (jid == bareJid);
        IqPacket data = new IqPacket();
        if (!onMyOwnProfile) {
            // Commands 2, 3 and 4 pick a tagged id; every other value falls back to the plain
            // other-profile id.
            switch (command) {
                case 2:
                    data.setAttribute("id", "Nimbuzz_OtherProfileFromSearch");
                    break;
                case 3:
                    data.setAttribute("id", "Nimbuzz_OtherProfileFromRequest");
                    break;
                case 4:
                    data.setAttribute("id", "Nimbuzz_OtherProfileFromChatRoom");
                    break;
                default:
                    data.setAttribute("id", "Nimbuzz_OtherProfile");
                    break;
            }
        } else {
            // For the own profile only commands 5, 6 and 7 set an id; any other command sends the
            // request with no id attribute.
            switch (command) {
                case 5:
                    data.setAttribute("id", "Nimbuzz_Profile_Get");
                    break;
                case 6:
                    data.setAttribute("id", "Nimbuzz_ProfileSettings_Get");
                    break;
                case 7:
                    data.setAttribute("id", "Nimbuzz_ProfileWizard_Get");
                    break;
            }
        }
        data.setAttribute("type", "get");
        data.setAttribute("to", jid);
        XmlElement xml = new XmlElement("profile", null, null);
        xml.setAttribute("xmlns", "http://jabber.org/protocol/profile");
        data.addChild(xml);
        sendPacket(data);
    }

    public void sendCustomContentRequest(int[] contRanges) {
        // Any exception, such as a short contRanges array, skips sendPacket, so nothing at all
        // goes out.
        try {
            // The ncc host is built from this message's body, not from MainController.getDomain(),
            // so body must hold the domain before this is called.
            String domain = body;
            // contRanges needs at least two entries: [0] becomes lastset and [1] becomes lastcont,
            // crossed relative to their order in the array.
            int startContentRange = contRanges[0];
            int startCatalogRange = contRanges[1];
            int screenWidth = session.getScreenWidth();
            int screenHeight = session.getScreenHeight();
            IqPacket data = new IqPacket();
            data.setAttribute("type", "get");
            data.setAttribute("to", "ncc." + domain);
            data.setAttribute("id", "Nimbuzz_CustomContent");
            XmlElement ncc = new XmlElement("ncc", null, null);
            ncc.setAttribute("xmlns", "http://nimbuzz.com/protocol/ncc");
            String language = Nimbuzz.getLanguage();
            XmlElement xml = new XmlElement("request", null, null);
            xml.setAttribute("lastcont", "" + startCatalogRange);
            xml.setAttribute("lastset", "" + startContentRange);
            xml.setAttribute("sheight", "" + screenHeight);
            xml.setAttribute("swidth", "" + screenWidth);
            xml.setAttribute("language", language);
            xml.setAttribute("branch", "MIDP");
            xml.setAttribute("brand", Nimbuzz.getBrand());
            xml.setAttribute("model", Nimbuzz.getModel());
            ncc.addChild(xml);
            data.addChild(ncc);
            sendPacket(data);
        } catch (Exception e) {
            // failures are ignored
        }
    }

    public void requestInviteLang(int lang) {
        IqPacket data = new IqPacket();
        data.setAttribute("type", "get");
        data.setAttribute("to", "invite." + MainController.getDomain());
        // Only 12 and 14 map to ids; any other value sends the query without an id.
        switch (lang) {
            case 12:
                data.setAttribute("id", "Nimbuzz_Invite_Lang");
                break;
            case 14:
                data.setAttribute("id", "Nimbuzz_Invite_Lang_PL");
                break;
        }
        XmlElement xml = new XmlElement("query", null, null);
        xml.setAttribute("xmlns", "http://nimbuzz.com/protocol/inviteafriend");
        data.addChild(xml);
        sendPacket(data);
    }

    public void requestRosterHash() {
        IqPacket data = new IqPacket();
        // Post-increment then modulo keeps the suffix in 1..999999 while messageIndex is
        // non-negative: index 0 gives rh-1, 999998 gives rh-999999 and 999999 wraps to rh-1.
        data.setAttribute("id", "rh-" + ((messageIndex++) % 999999 + 1));
        data.setAttribute("type", "get");
        data.setAttribute("to", MainController.getDomain());
        XmlElement xml = new XmlElement("query", null, null);
        xml.setAttribute("xmlns", "http://nimbuzz.com/protocols/rosterhash");
        data.addChild(xml);
        sendPacket(data);
    }

    public void requestServiceDiscovery() {
        IqPacket data = new IqPacket();
        data.setAttribute("type", "get");
        data.setAttribute("to", MainController.getDomain());
        data.setAttribute("id", "Nimbuzz_ServiceDiscovery");
        XmlElement xml = new XmlElement("query", null, null);
        xml.setAttribute("xmlns", "http://jabber.org/protocol/disco#items");
        data.addChild(xml);
        sendPacket(data);
    }

}
