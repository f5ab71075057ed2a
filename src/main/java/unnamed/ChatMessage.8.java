package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Instances of this class fill several roles. One is an HTTP-binding session that queues request
 * bodies in items and tracks rid and sid. Another is a text or image segment built by
 * parseKeywords and wrapText. A third is a search result.
 */
public class ChatMessage implements XmlListener, Runnable, PlayerListener, StateListener, ActionListener, ErrorListener
{
    private static Hashtable attributeCache;
    private static Player player;
    public static final int[] barColors;
    public static final int[] displayHeights;
    public static final Font largeFont;
    public static final Font smallFont;
    public static final Font boldFont;

    public static final Font largeFont2;
    public static final Font smallFont2;

    private static String[] emoticonNames;
    private static Vector keywords;
    private static int[] charCodes;
    private static boolean initialized;
    private static int connectionState = 1;

    private XmlElement currentElement; // current parsing node
    private ChatMessage parent;
    public int bytesReceived;
    private XmppConnection transport;
    private XmlListener owner;
    private QueueWorker backoff;
    private boolean aborted;
    private ChatMessage delegate;
    public String address;
    public String password2;
    public String nickname;
    public String sessionId;
    private XmppConnection activeTransport;
    private boolean closing;
    public Vector items;
    public static String mobileClientName;
    /**
     * For a session this is the rid. For a segment it holds the kind: 1 for text, 2 for image.
     */
    public int requestId;
    public String displayName;
    public String password;
    public int duration; // polling interval in milliseconds
    /**
     * True until a session response carrying an authid has been handled.
     */
    public boolean busy;
    public String body;
    public static final char[] base64Alphabet;

    public static int counter;

    public static int barHeight;
    public static String defaultLocale;


    public void closeSession()
    {

        // A requestId of 1 means only the constructor's session-creation request has been
        // numbered. In that case the transport is disconnected directly instead of queueing a
        // terminate body on the parent.
        if (requestId != 1) {
            if(parent!=null){
                
                // The parent's rid is incremented inside the lock on parent.items. This keeps rid
                // order and queue order the same for every writer that takes this lock.
                synchronized(parent.items) 
                {
                    parent.addItem(new StringBuffer()
                    .append("<body rid=\"").append(++parent.requestId).append("\" ")
                    .append("sid=\"").append(parent.sessionId).append("\" ")
                    .append("type=\"terminate\" ").append("xmlns=\"")
                    .append("http://jabber.org/protocol/httpbind").append("\">")
                    .append("<presence type=\"unavailable\" xmlns=\"jabber:client\" />") 
                    .append("</body>")
                    .toString());
                }
                
            }
        }
        else {
            if (activeTransport != null) {
                activeTransport.disconnect();
            }
        }

    }

    public ChatMessage(String displayName, String password, ChatMessage m)
    {
        this.displayName = displayName;
        this.password = password;
        items = new Vector();
        backoff = new QueueWorker();
        if (m != null) {
            delegate = m;
            backoff.setListener(m);
        }
        owner = this;
        aborted = true;
        new SessionWatcher(this);
        sessionId = null;
        busy = true;
        synchronized(items) {
            // The first request opens the session with rid 1, because requestId starts at 0. It
            // uses wait 0 and hold 0.
            addItem(new StringBuffer().append("<body content=\"text/xml; ")
            .append("charset=utf-8\" to=\"").append(this.displayName)
            .append("\" ").append("xml:lang=\"en\" wait=\"")
            .append("0").append("\" hold=\"0\" ").append("xmlns=\"")
            .append("http://jabber.org/protocol/httpbind").append("\" ")
            .append("rid=\"").append(String.valueOf(++requestId)).append("\" ")
            .append("/>").toString());
        }
        
    }

    public void onTagStart(String name, Hashtable attrs)
    {
        if (name.equals("body") && attrs != null) {
            // While busy, each body response is read as part of session setup. The polling value
            // must be present and numeric. It is given in seconds and stored in milliseconds, so
            // "5" becomes 5000.
            if (busy) {
                sessionId = (String) attrs.get("sid");
                duration = Integer.valueOf((String) attrs.get("polling")).intValue()*1000;
                String authid = (String) attrs.get("authid");
                // Without an authid the setup is not finished, so another request body is queued.
                if (authid == null) {
                    synchronized(items) {
                        addItem(buildBody());
                    }
                } else {
                    // An authid ends setup. After this, body wrappers in the HTTP-binding
                    // namespace are skipped, so only their stanzas become elements.
                    busy = false;
                    closing = true;
                    backoff.deliverResponse(attrs);
                }
                return;
            } else {
                String xmlns = (String) attrs.get("xmlns");
                if (xmlns != null) {
                    if (xmlns.equals("http://jabber.org/protocol/httpbind")) {
                        return;
                    }
                }
            }
        }

        if (!name.equals("message")) {
            if (!name.equals("iq")) {
                if (name.equals("presence")) {
                    // Each new element takes the current element as its parent, which builds the
                    // tree as tags open.
                    currentElement = new Presence(currentElement, attrs);
                } else {
                    currentElement = new XmlElement(name, currentElement, attrs);
                }
            } else {
                currentElement = new IqPacket(currentElement, attrs);
            }
        } else {
            currentElement = new Message(currentElement, attrs);
        }

    }


    /**
     * Returns null when items is null, and an empty Vector when nothing matches.
     */
    public Vector findEntries(String key)
    {
        if(items != null) {
            Vector foundNodes = new Vector();
            for (int i = 0; i < items.size(); i++) {
                StoredRecord cg = (StoredRecord)items.elementAt(i);
                // Keys are compared case-insensitively, and a null key is handled by
                // toLowerNullSafe.
                if (toLowerNullSafe(cg.key).equals(toLowerNullSafe(key))) {
                    try{
                        // If randomInt throws, the record's index is used as its position instead.
                        cg.position = randomInt(100, (i+1)*12*System.currentTimeMillis()/1000+i);
                        
                    }catch(java.lang.Exception e){
                        cg.position = i;
                        
                    }
                    foundNodes.addElement(cg);
                }
            }
            try{
                Vector orderedNodes = new Vector();
                for(int i = 0; i < foundNodes.size(); i++) {
                    boolean addedBefore = false;
                    int lastPassedPos = 0;

                    StoredRecord cg1 = (StoredRecord)foundNodes.elementAt(i);
                    for( int j = 0; j < orderedNodes.size(); j++ )
                    {
                        // This is an insertion sort, ascending by position. The comparison is
                        // strict, so a record goes after existing records with an equal position.
                        // If sorting throws, the matches are returned in list order.
                        if (cg1.position < (((StoredRecord)orderedNodes.elementAt(j)).position)) {
                            lastPassedPos = j; addedBefore = true; break;
                        }
                        lastPassedPos = j;
                    }
                    if (addedBefore) {
                        orderedNodes.insertElementAt(cg1, lastPassedPos);
                    } else {
                        orderedNodes.addElement(cg1);
                    }
                }
                return orderedNodes;
            } catch (java.lang.Exception e) {
                return foundNodes;
            }
        }
        else return null;
    }

    public ChatMessage[] wrapText(Font font, int paperWidth)
    {
        ChatMessage entryList[] = null;
        Vector lines = new Vector();

        // This consumes items: each entry is removed as it is placed, so items is empty
        // afterwards. Entries with requestId 2 are measured as images, and all others as text from
        // nickname. Each line starts 2 pixels in.
        if(items!=null) {
            int lineWidth=2;
            Vector line = new Vector();
            while(!items.isEmpty()) {
                ChatMessage entry = (ChatMessage)items.elementAt(0);
                if (entry.requestId != 2) {
                    String text = entry.nickname;
                    // Overlong text is split so that the first piece fits the space left and later
                    // pieces fit a full line. Every piece except the last closes a line. If
                    // splitText returns no pieces, the text is dropped.
                    if ((lineWidth + font.stringWidth(text)) >= paperWidth) {
                        String textPieces[] = splitText(text, font,
                                                            (paperWidth-lineWidth), paperWidth, true);
                        if (textPieces.length > 0) {
                            for (int i = 0; i < textPieces.length; i++) {
                                if (i != (textPieces.length-1)) {
                                    line.addElement(new ChatMessage(1, textPieces[i],
                                                                          -1, -1));
                                    lines.addElement(new ChatMessage(line));
                                    line = new Vector();
                                } else {
                                    line.addElement(new ChatMessage(1, textPieces[i],
                                                                          -1, -1));
                                    lineWidth+=font.stringWidth(textPieces[i]);
                                }
                            }
                        }
                    } else {
                        line.addElement(entry);
                        lineWidth+=font.stringWidth(text);
                    }
                }
                else {
                    // An image that does not fit closes the current line and starts a new one at
                    // width 2 plus the image width.
                    if( (lineWidth+getImageWidth()) >=  paperWidth){
                        lines.addElement(new ChatMessage(line));
                        line = new Vector();
                        line.addElement(entry);
                        lineWidth=2+getImageWidth();
                    }
                    else {
                        line.addElement(entry);
                        lineWidth+=getImageWidth();
                    }
                }
                items.removeElementAt(0);
            }
            if (line.size()>0) {
                lines.addElement(new ChatMessage(line));
            }
            entryList = new ChatMessage[lines.size()];
            lines.copyInto(entryList);
        }
        return entryList;
    }

    public static ChatMessage parseKeywords(String s)
    {
        // When getImageHeight returns 0, no keyword splitting is done.
        if(getImageHeight()!=0)
    	{
        Vector lines = new Vector();
        Vector foundNodes = new Vector();
        if(keywords==null) {
            // The keyword list is loaded once and kept in a static field.
            keywords = getSmileys(true);
        }
        for (int i = 0; i<keywords.size(); i++) {

            int start = 0, end = 0;
            String keyword = (String)keywords.elementAt(i);
            // Every occurrence of each keyword is scanned. A match is dropped if the one character
            // before it plus the keyword, or the keyword plus the one character after it, is
            // itself emoticon text. For example, if "ab" is a keyword and "xab" is also emoticon
            // text, the "ab" inside "xab" is not split out. Only one character on each side is
            // checked.
            while ((end = s.indexOf(keyword, start))!=-1) {
                boolean ok = false;
                if(end > 0){
                    String tmp = s.substring(end-1, end);
                    tmp += keyword;
                    ok = isEmoticonText(tmp);
                }
                end+=keyword.length();
                if((!ok)&&(end<s.length())){
                    String tmp = keyword;
                    tmp +=s.substring(end, end+1);
                    ok = isEmoticonText(tmp);
                }

                if(!ok)foundNodes.addElement(new ChatMessage(2,
                                                   s.substring(end-keyword.length(), end), i, end-keyword.length()));
                start=end;
            }
        }

        int keywordCount = foundNodes.size();

        // If two accepted matches overlap, a later substring gets an end before its start. The
        // resulting exception is caught here, and the whole text is returned as a single unsplit
        // message.
        try{
            if(keywordCount>0){
                ChatMessage orderedNodes[] = new ChatMessage[foundNodes.size()];
                foundNodes.copyInto(orderedNodes);
                // order the matches by their position in the text
                for(int i=0; i<foundNodes.size()-1; i++) {
                    ChatMessage lowestFoundNode = orderedNodes[i];
                    int iLwIn=i;
                    for(int j=i+1; j<orderedNodes.length; j++) {

                        ChatMessage cg = orderedNodes[j];
                        String stringLine=lowestFoundNode.body;
                        boolean orderObsolete = cg.bytesReceived<=lowestFoundNode.bytesReceived;
                        if (orderObsolete) {
                            lowestFoundNode = orderedNodes[j];
                            iLwIn=j;
                        }
                    }
                    ChatMessage tmpMsg = orderedNodes[i];
                    orderedNodes[i]=orderedNodes[iLwIn];
                    orderedNodes[iLwIn]=tmpMsg;
                }
                foundNodes.removeAllElements();
                for (int i = 0; i < orderedNodes.length; i++) {
                    foundNodes.addElement(orderedNodes[i]);
                }
                // The text is rebuilt as: text before the first match, then each match followed by
                // the text up to the next match, then the text after the last match. The match
                // text is read from nickname.
                for(int i=0; i<keywordCount; i++) {
                    ChatMessage node = (ChatMessage)foundNodes.elementAt(i);
                    int startIndex = node.bytesReceived;
                    int keywordEnd = startIndex+node.nickname.length();
                    String leftOver;
                    if (i==0) {
                        leftOver = s.substring(0, startIndex);
                        addVectorEntry(lines, leftOver);
                    }
                    lines.addElement(node);
                    node.nickname.length();
                    if (i!=(keywordCount - 1)) {
                        leftOver = s.substring (keywordEnd,
                                (((ChatMessage)foundNodes.elementAt(i+1)).bytesReceived));
                        addVectorEntry(lines, leftOver);
                    } else {
                        leftOver = s.substring(keywordEnd);
                        addVectorEntry(lines, leftOver);
                    }
                    leftOver = null;
                }
            }
            else
            {
                return new ChatMessage(s);
            }
        } catch (Exception e) {
            return new ChatMessage(s);
        }

        return new ChatMessage(lines);
    }
	else return new ChatMessage(s);
    }

    
    /**
     * Returns null for empty input or when no node has the given action. Entries are built with
     * type 8, no subscription and no ask. Groups stay null when there are no group children.
     */
    public static Contact3[] filterByAction(Vector nodes, String action)
    {
        if (nodes.size()>0) {
            Vector items = new Vector();    // list of items
            int nodeCount = nodes.size();
            for (int i=0; i < nodeCount; i++) {
                XmlElement node = (XmlElement)nodes.elementAt(i);
                if (node.getAttribute("action").equals(action)) {
                    String jid = node.getAttribute("jid");
                    String name = node.getAttribute("name");
                    String groups[] = null;
                    Vector groupList = node.getChildrenNamed("group");
                    if (groupList != null) {
                        groups = new String[groupList.size()];
                        for (int k = 0; k < groups.length; k++) {
                            XmlElement group = (XmlElement)groupList.elementAt(k);
                            groups[k] = group.getText();
                        }
                    }
                    Contact3 entry = new Contact3(jid, name,
                                  null, null, 8, groups);
                    items.addElement(entry);
                }
            }
            if(items.size()>0) {
                Contact3[] rosterNodes = new Contact3[items.size()];
                items.copyInto(rosterNodes);
                return rosterNodes;
            }
        }
        return null;
    }

    
    public static Contact3[] parseRosterItems(IqPacket iq)
    {

        XmlElement query = iq.getQuery();
        Contact3[] rosterNodes = null;
        if (query != null) {
            Vector nodeList = query.getChildren();
            if (nodeList != null) {
                int iCount = nodeList.size();
                // Every child of the query becomes an entry, whatever its element name. The array
                // stays null when the query or its child list is absent.
                rosterNodes = new Contact3[iCount];

                // attribute names are shortened in connection state 2
                String attrName, attrUserId, attrSubscription, attrGroup, attrAsk;
                // When connectionState is 2, the single-letter attribute names are read.
                if(connectionState == 2) {
                    attrName = "n";
                    attrUserId = "j";
                    attrSubscription = "s";
                    attrGroup = "g";
                    attrAsk = "a";
                } else {
                    attrName = "name";
                    attrUserId = "jid";
                    attrSubscription = "subscription";
                    attrGroup = "group";
                    attrAsk = "ask";
                }
                for (int i=0; i < iCount; i++) {
                    String groups[] = null;
                    XmlElement childNode = (XmlElement)nodeList.elementAt(i);
                    String nickname = childNode.getAttribute(attrName);
                    String jid = childNode.getAttribute(attrUserId);
                    String subscription = childNode.getAttribute(attrSubscription);
                    String ask = childNode.getAttribute(attrAsk);
                    Vector groupList = childNode.getChildrenNamed(attrGroup);
                    if (groupList != null) {
                        groups = new String[groupList.size()];
                        for (int k = 0; k < groups.length; k++) {
                            XmlElement group = (XmlElement)groupList.elementAt(k);
                            groups[k] = group.getText();
                        }
                    }

                    Contact3 entry = new Contact3(jid, nickname, subscription, ask, 0, groups);
                    rosterNodes[i] = entry;
                }
            }
        }
        return rosterNodes;
    }


    
    public static Contact[] parsePhonebook(IqPacket packet)
    {
        Vector items = new Vector();

        XmlElement eleQuery = packet.getQuery();
        if (eleQuery != null) {
            XmlElement elePhonebook = eleQuery.getChild("phonebook");
            if (elePhonebook != null) {
                Vector vtEntry = elePhonebook.getChildrenNamed("entry");
                if (vtEntry != null) {
                    int iEntryCount = vtEntry.size();
                    for (int i=0; i < iEntryCount; i++) {
                        String givenName = null;

                        XmlElement bookEntry = (XmlElement)vtEntry.elementAt(i);
                        XmlElement eleGivenName = null;
                        String numberList[] = null;
                        String familyName = null;
                        int typeList[] = null;


                        eleGivenName = bookEntry.getChild("givenname");
                        if (eleGivenName != null) {
                            givenName = eleGivenName.getText();
                            // Names are unescaped, but numbers are used as given.
                            givenName = unescapeXml(givenName);
                        }
                        XmlElement eleFamilyName = bookEntry.getChild("familyname");
                        if (eleFamilyName != null) {
                            familyName = eleFamilyName.getText();
                            familyName = unescapeXml(familyName);
                        }

                        Vector vtNumber = bookEntry.getChildrenNamed("number");

                        if (vtNumber != null) {
                            int iNumberCount = vtNumber.size();
                            numberList = new String[iNumberCount];
                            typeList = new int[iNumberCount];
                            for (int j = 0; j < iNumberCount; j++) {
                                XmlElement eleNumber = (XmlElement)vtNumber
                                        .elementAt(j);
                                numberList[j] = eleNumber.getText();

                                String numType = eleNumber.getAttribute("type");
                                if ( numType != null && numType.length() > 0 ) {
                                    // A non-numeric type throws NumberFormatException out of this
                                    // method. A missing or empty type gives 0.
                                    typeList[j] = Integer.parseInt(numType);
                                } else {
                                    typeList[j] = 0;
                                }
                            }
                        }

                        // An entry is kept only if it has number elements and a given name or a
                        // family name.
                        if(numberList!=null && (givenName !=null || familyName!=null)) {
                            Contact entry = new Contact(givenName, familyName,numberList ,typeList);
                            items.addElement(entry);
                        }
                    }
                }
            }
        }

        int iCount = items.size();
        if (iCount > 0) {
            Contact[] users = new Contact[iCount];
            items.copyInto(users);
            return users;
        } else {
            // Returns null rather than an empty array.
            return null;
        }
    }

    public static Vector parseSearchResults(IqPacket response)
    {
        XmlElement topNodes[] = null;
        Vector foundId;
        topNodes = getItems(response, true);
        if (topNodes!=null) {
            foundId = new Vector();
            String username = "", fullname = "", email="";

            for (int i = 0; i<topNodes.length; i++) {
                XmlElement child = topNodes[i];
                Vector fields = child.getChildrenNamed("field");
                if (fields!=null) {
                    for (int j = 0; j<fields.size(); j++) {
                        XmlElement fIdEntry = (XmlElement)fields.elementAt(j);
                        // Field names are compared case-insensitively. An item with no field
                        // children adds no result.
                        if (fIdEntry.getAttribute("var").
                                toLowerCase().equals("username")) {
                            username = fIdEntry.getChild("value").getText();
                        } else if (fIdEntry.getAttribute("var").toLowerCase().equals("name")) {
                            fullname = fIdEntry.getChild("value").getText();
                        } else if(fIdEntry.getAttribute("var").toLowerCase().equals("jid")) {
                            email = fIdEntry.getChild("value").getText();
                        }
                    }
                    foundId.addElement
                    (new ChatMessage(username, fullname,
                                           email));
                }
            }
            return foundId;
        } else {
            return null;
        }
    }

    
    public static String[] getPagingStatus(IqPacket packet,
            int informationType)
    {
        XmlElement topNodes[] = null;
        topNodes = getItems(packet, true);

        String[] items = null;
        if (topNodes!=null) {
            // Result slots line up with topNodes. A slot stays null when its field or value is
            // missing. The first matching field is used.
            items = new String[topNodes.length];
            String k = null;
            // An informationType outside 1 to 4 leaves k null, so no field matches and every slot
            // stays null.
            if (informationType==1) {
                k = "name";
            } else if (informationType==2) {
                k = "num_users";
            } else if (informationType==3) {
                k = "num_max_users";
            } else if (informationType==4) {
                k = "is_password_protected";
            }
            
            for (int i = 0; i<topNodes.length; i++) {
                XmlElement child = topNodes[i];
                Vector fields = child.getChildren();
                if (fields!=null) {
                    for (int j = 0, max = fields.size(); j < max; j++) {
                        XmlElement fIdEntry = (XmlElement)fields.elementAt(j);
                        
                        if (fIdEntry.getAttribute("var").equals(k)) {
                            XmlElement value = fIdEntry.getChild("value");
                            if (value!=null) {
                                items[i] = value.getText();
                            }
                            break;
                        }
                    }
                }
            }
        } else {
            return null;
        }
        return items;
    }
    
    public static ChatMessage createFromEntries() 
    {
        int lastId = 0;
        int lastVersion = 0;
        
        Vector items = loadCustomContent();
        if (items!=null) {
            for(int  i = 0, max = items.size(); i < max; i++) {
                StoredRecord cg = (StoredRecord)items.elementAt(i);
                int currentId = cg.recordId;
                int currentVersion = cg.version;
                // The latest id and version are found over all records, including those dropped
                // below. Both start at 0, and they stay 0 when there are no records.
                if (StoredRecord.isLaterThan
                (currentId, currentVersion, lastId, lastVersion)) {
                    lastId = currentId;
                    lastVersion = currentVersion;
                }
            }
        }
        int[] resource = new int[]
        {
            lastId,  lastVersion
        };
        
        Vector newItems = null;
        if (items!=null) {
            newItems = new Vector();
            for(int i = 0, max = items.size(); i<max; i++) {
                StoredRecord cg = (StoredRecord)items.elementAt(i);
                
                if (cg!=null) {
                    // not empty
                    if (!(cg.label.equals("") && cg.payload== null)) {
                        newItems.addElement(cg);
                    }
                }
            }
        }
        
        ChatMessage dataPaketHandler = new ChatMessage(newItems,
                resource[0], resource[1]);
        return dataPaketHandler;
    }
    
    
    
    public static Vector filterContacts(Vector nodes, 
            boolean useBareJid, String formerIds[], boolean skipSelf)
    {
        Vector foundNodes = new Vector();   // filtered entries
        // The current user is recognised by bare JID, compared case-insensitively against the
        // node's jid.
        String activeBareJid = Contact3.extractBareJid
        ((MainController.getInstance()
        .getJid()));
        
        int count = nodes.size();
        for (int i=0; i < count; i++) {
            Contact3 node = (Contact3)nodes.elementAt(i);    // buddy list entry
            if ((skipSelf &&
                    node.jid.toLowerCase().equals
                    (activeBareJid.toLowerCase())) == false) {
                // Do not include yourself in the list
                boolean selectEntry;
                // With useBareJid set, only type 2 nodes are kept. Otherwise every node except
                // type 2 is kept.
                if (useBareJid) {
                    selectEntry = node.type == 2;
                } else {
                    selectEntry = node.type != 2;
                }
                if (selectEntry) {
                    // A null formerIds applies no resource filter, while an empty array keeps
                    // nothing. Each node is added at most once.
                    if (formerIds != null) {
                        for (int o = 0; o < formerIds.length; o++) {
                            if (node.hasResourceMatching(formerIds[o])) {
                                foundNodes.addElement(node);
                                break;
                            }
                        }
                    } else {
                        foundNodes.addElement(node);
                    }
                }
            }
        }
        return foundNodes;
    }
    
    public static Vector sortNodes(Vector children)
    {

        Vector nodes = null;
        // This local variable shadows the static counter field.
        int counter = 0;
        
        if (children!= null) {
            counter = children.size();
        }
        // Returns null for null or empty input.
        if (children != null && counter > 0) {
            nodes = new Vector(counter);
            Enumeration e = children.elements();
            
            for( int j = 0; j < counter; j++ )
            {
                ChatMessage cg1 = (ChatMessage) e.nextElement();
                if( nodes.size() != 0 )
                {
                    boolean addedBefore = false;
                    
                    for( int i = 0, max = nodes.size(); i < max; i++ )
                    {
                        ChatMessage cg =
                                (ChatMessage)nodes.elementAt(i);
                        // Dates are parsed again on every comparison, from password2 and address.
                        int mesDateTime1[] = parseDateTime(
                                cg1.password2, cg1.address);
                        int mesDateTime2[] = parseDateTime(
                                cg.password2, cg.address);
                        // compare the parsed fields in the order 2, 1, 0, 3, 4
                        int order;
                        if (mesDateTime1!=null && mesDateTime2!=null) {
                            if (mesDateTime1[2]
                            < mesDateTime2[2]) {
                                order = -1;
                            } else if (mesDateTime1[2]
                            > mesDateTime2[2]) {
                                order = 1;
                            } else {
                                if (mesDateTime1[1]
                                < mesDateTime2[1]) {
                                    order = -1;
                                } else if (mesDateTime1[1]
                                > mesDateTime2[1]) {
                                    order = 1;
                                } else {
                                    if (mesDateTime1[0]
                                    < mesDateTime2[0]) {
                                        order = -1;
                                    } else if (mesDateTime1[0]
                                    > mesDateTime2[0]) {
                                        order = 1;
                                    } else {
                                        if (mesDateTime1[3]
                                        < mesDateTime2[3]) {
                                            order = -1;
                                        } else if (mesDateTime1[3]
                                        > mesDateTime2[3]) {
                                            order = 1;
                                        } else {
                                            if (mesDateTime1[4]
                                            < mesDateTime2[4]) {
                                                order = -1;
                                            } else if (mesDateTime1[4]
                                            > mesDateTime2[4]) {
                                                order = 1;
                                            } else {
                                                order = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            order = 0;
                        }
                        // A new node is inserted before the first existing node it does not sort
                        // earlier than. The list therefore ends up newest first, and a new node
                        // goes ahead of equal ones. If either date does not parse, order is 0, so
                        // the node is inserted at that point.
                        if (order>=0) {
                            nodes.insertElementAt(cg1, i);
                            addedBefore = true;
                            break;
                        }
                    }
                    if (!addedBefore) {
                            nodes.addElement(cg1);
                    }

                }
                else
                {
                    nodes.addElement(cg1);
                }
            }
        }
        return nodes;
    }
}
