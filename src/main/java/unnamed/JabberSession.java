package unnamed;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Besides its listener roles, this class builds IQ stanzas and hands them to sendPacket. Each
 * request goes to a service subdomain of MainController.getDomain(), for example "saf." plus the
 * domain. Every request of one kind carries the same fixed id, so replies to repeated calls cannot
 * be told apart by id.
 */
public class JabberSession
	implements XmlListener, Runnable, PlayerListener, StateListener, ActionListener, ErrorListener
{
	// Light and dark variants of the same six theme colours
	public static final int[] ACCENT_COLORS;
	public static final char[] BASE64_ALPHABET;
	public static final Font DEFAULT_FONT;
	public static final Font LARGE_BOLD_FONT;
	public static final int[] DARK_ACCENT_COLORS;
	public static final Font BOLD_FONT;
	public static final Font SMALL_FONT;
	public static final Font SMALL_BOLD_FONT;
	public static final Font LARGE_FONT;
	private XmppConnection connection;
	private static AppState sharedState;
	private static StringBuffer textBuffer;
	private static MainController session;
	private static Hashtable attributeCache;
	private static Player player;
	private static String[] stringTable;
	private static int[] charWidths;
	private static int screenWidth;
	private static boolean initialized;
	private static int screenHeight;
	private static int selectedIndex;
	private static Vector pendingStanzas;
	private static boolean loggedIn;
	private static int[] lineOffsets;
	private static int[] lineWidths;
	private static boolean reconnecting;
	private static int[] charOffsets;
	private static boolean playing;
	private static int scrollStep;
	/**
	 * Pages are counted from 1.
	 */
	private static int currentPage = 1;
	private static int messageCount;
	private static int unreadCount;
	public static boolean[] featureFlags;
	public static int smallFontBaseline;
	public static String webClientName;
	public static String midpCapabilities;
	public static int connectionState;
	public static String midpClientName;
	public static int largeFontBaseline;
	public static int boldFontBaseline;
	public static String windowsClientName;
	public static int smallBoldFontBaseline;
	public static String pcClientName;
	public static String wapClientName;
	public static int defaultFontBaseline;
	public static String mobileClientName;
	public static String voiceFeature = "voice-v1";
	public static String voiceRpFeature;
	public static String groupChatFeature;
	public static int largeBoldFontBaseline;
	private Timer pollTimer;
	private XmlElement currentElement;
	private JabberSession delegate;
	private Image avatar;
	private IqPacket currentStanza;
	private XmlListener owner;
	private SelectionListener selectionListener;
	private ProgressListener progressListener;
	private RosterListener account;
	private QueueWorker queueWorker;
	private boolean closing;
	private JabberSession parent;
	private XmppConnection backupConnection;
	private boolean paused;
	public boolean busy;
	public long timestamp;
	public int recordId;
	public Vector items;
	public String userName;
	public String password;
	public String resource;
	public String statusMessage;
	public boolean connected;
	public int status;
	public String serverHost;
	public int port;
	public String displayName;
	public String language;
	public int presenceMode;
	public String lastError;

	static
	{
		wapClientName = "nimbuzz-wap";
		windowsClientName = "nimbuzz-windows";
		midpClientName = "nimbuzz-midp";
		groupChatFeature = "groupchat-v1";
		voiceRpFeature = "voice-rp-v1";
		webClientName = "nimbuzz-web";
		pcClientName = "nimbuzz-pc";
		mobileClientName = "nimbuzz-mobile";
		midpCapabilities = "nimbuzz-midp groupchat-v1";
		// These are the 64 base64 symbols, in order, so that a 6-bit value indexes its character
		// directly.
		BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
		sharedState = new AppState();
		DEFAULT_FONT = Font.getDefaultFont();
		// Style 1 is Font.STYLE_BOLD. Sizes 8 and 16 below are Font.SIZE_SMALL and
		// Font.SIZE_LARGE.
		BOLD_FONT = Font.getFont(DEFAULT_FONT.getFace(), 1, DEFAULT_FONT.getSize());
		SMALL_FONT = Font.getFont(DEFAULT_FONT.getFace(), DEFAULT_FONT.getStyle(), 8);
		SMALL_BOLD_FONT = Font.getFont(DEFAULT_FONT.getFace(), 1, 8);
		LARGE_FONT = Font.getFont(DEFAULT_FONT.getFace(), DEFAULT_FONT.getStyle(), 16);
		LARGE_BOLD_FONT = Font.getFont(DEFAULT_FONT.getFace(), 1, 16);
		charOffsets = null;
		lineOffsets = null;
		lineWidths = null;
		charWidths = null;
		// Baselines are read once, when the class loads, and cached for drawing.
		defaultFontBaseline = DEFAULT_FONT.getBaselinePosition();
		boldFontBaseline = BOLD_FONT.getBaselinePosition();
		smallFontBaseline = SMALL_FONT.getBaselinePosition();
		smallBoldFontBaseline = SMALL_BOLD_FONT.getBaselinePosition();
		largeFontBaseline = LARGE_FONT.getBaselinePosition();
		largeBoldFontBaseline = LARGE_BOLD_FONT.getBaselinePosition();
		scrollStep = 10;
		// -1 lies below every valid index, so nothing starts selected.
		selectedIndex = -1;
		ACCENT_COLORS = new int[]{3368601, 6723840, 10066329, 26367, 10040217, 6736896};
		DARK_ACCENT_COLORS = new int[]{13158, 3368448, 3355443, 13260, 6697830, 3381504};
	}

	/**
	 * When flag is true this builds an error stanza, otherwise a result stanza. Both are sent from
	 * the session JID.
	 */
	public void sendDirectStanza(String s, boolean flag)
	{
		String from = session.getJid();
		IqPacket iqToSend;
		if(flag)
			iqToSend = buildErrorStanza(from, s);
		else
			iqToSend = buildResultStanza(from, s);
		
		sendPacket(iqToSend);
	}
	public void sendRoomStanza(String s, boolean flag)
	{
		String from = session.getJid();
		IqPacket iqToSend;
		if(flag)
			iqToSend = buildErrorStanza(from, s);
		else
			iqToSend = buildResultStanza(from, s);		
		sendPacket(iqToSend);
	}
	/**
	 * The branches are swapped compared with the two methods above, but the outcome is the same:
	 * true gives an error stanza.
	 */
	public void sendPresenceStanza(String s, boolean flag)
	{
		String from = session.getJid();
		IqPacket iqToSend;
		if(!flag)
			iqToSend = buildResultStanza(from, s);
		else
			iqToSend = buildErrorStanza(from, s);
		
		sendPacket(iqToSend);
	}
	/**
	 * as holds the recipient ids and as1 their network types, paired by index.
	 */
	public void sendRpRequest(String as[], String as1[])
	{
		String s = session.getJid();
		// This rewrites the caller's as1 array in place, so the caller sees the replaced alias
		// afterwards. The comparison ignores case, but the replacement is always lower case.
		for (int i = 0; i < as1.length; i++)
			if (as1[i].toLowerCase().equals("gtalk"))
				as1[i] = "google";

		IqPacket iqpacket = new IqPacket();
		iqpacket.setAttribute("id", "Nimbuzz_RP");
		iqpacket.setAttribute("to", (new StringBuffer("rp.")).append(MainController.getDomain()).toString());
		iqpacket.setAttribute("type", "set");
		XmlElement xmlelement = new XmlElement("rp", null, null);
		xmlelement.setAttribute("xmlns", "http://nimbuzz.com/protocol/rp");
		XmlElement xmlelement1 = new XmlElement("initiator", null, null);
		xmlelement1.setAttribute("type", "nimbuzz");
		xmlelement1.appendText(JabberSession.escapeXml(s));
		xmlelement.addChild(xmlelement1);
		// This loop is bounded by as but indexes as1, so as1 must be at least as long as as.
		// Entries of as1 beyond that length are ignored.
		for (int j = 0; j < as.length; j++)
		{
			XmlElement xmlelement2 = new XmlElement("recipient", null, null);
			xmlelement2.setAttribute("type", as1[j].toLowerCase());
			xmlelement2.appendText(JabberSession.escapeXml(as[j]));
			xmlelement.addChild(xmlelement2);
		}

		iqpacket.addChild(xmlelement);
		sendPacket(iqpacket);
	}

	/**
	 * The single-recipient form of sendRpRequest. Unlike that method, it does not change any
	 * caller array.
	 */
	public void sendRpToRecipient(String s, String s1)
	{
		String s2 = session.getJid();
		if (s1.toLowerCase().equals("gtalk"))
			s1 = "google";
		IqPacket iqpacket = new IqPacket();
		iqpacket.setAttribute("id", "Nimbuzz_RP");
		iqpacket.setAttribute("to", (new StringBuffer("rp.")).append(MainController.getDomain()).toString());
		iqpacket.setAttribute("type", "set");
		XmlElement xmlelement = new XmlElement("rp", null, null);
		xmlelement.setAttribute("xmlns", "http://nimbuzz.com/protocol/rp");
		XmlElement xmlelement1 = new XmlElement("initiator", null, null);
		xmlelement1.setAttribute("type", "nimbuzz");
		xmlelement1.appendText(JabberSession.escapeXml(s2));
		xmlelement.addChild(xmlelement1);
		XmlElement xmlelement2 = new XmlElement("recipient", null, null);
		xmlelement2.setAttribute("type", s1.toLowerCase());
		xmlelement2.appendText(JabberSession.escapeXml(s));
		xmlelement.addChild(xmlelement2);
		iqpacket.addChild(xmlelement);
		sendPacket(iqpacket);
	}

	/**
	 * s is the recipient, s1 the message text and s2 the buzz type. The type is set as an
	 * attribute without escaping.
	 */
	public void sendBuzz(String s, String s1, String s2)
	{
		IqPacket iqpacket = new IqPacket();
		iqpacket.setAttribute("id", "Nimbuzz_BUZZ");
		iqpacket.setAttribute("to", (new StringBuffer("buzz.")).append(MainController.getDomain()).toString());
		iqpacket.setAttribute("type", "set");
		XmlElement buzz = new XmlElement("buzz", null, null);
		buzz.setAttribute("xmlns", "http://nimbuzz.com/protocol/buzz");
		buzz.setAttribute("type", s2);
		XmlElement xmlelement2 = new XmlElement("recipient", null, null);
		xmlelement2.appendText(JabberSession.escapeXml(s));
		buzz.addChild(xmlelement2);
		XmlElement xmlelement3 = new XmlElement("message", null, null);
		xmlelement3.appendText(JabberSession.escapeXml(s1));
		buzz.addChild(xmlelement3);
		iqpacket.addChild(buzz);
		sendPacket(iqpacket);
	}

	/**
	 * s is the id of the buzz that is marked read.
	 */
	public void markBuzzRead(String s)
	{
		IqPacket iqpacket = new IqPacket();
		iqpacket.setAttribute("id", "Nimbuzz_BUZZRead");
		iqpacket.setAttribute("to", (new StringBuffer("buzz.")).append(MainController.getDomain()).toString());
		iqpacket.setAttribute("type", "set");
		XmlElement xmlelement = new XmlElement("buzz", null, null);
		xmlelement.setAttribute("xmlns", "http://nimbuzz.com/protocol/buzz-status");
		xmlelement.setAttribute("id", s);
		xmlelement.setAttribute("status", "read");
		iqpacket.addChild(xmlelement);
		sendPacket(iqpacket);
	}

	public void requestUnreadBuzz()
	{
		IqPacket iqpacket = new IqPacket();
		iqpacket.setAttribute("id", "Nimbuzz_UnreadBUZZ");
		iqpacket.setAttribute("to", (new StringBuffer("buzz.")).append(MainController.getDomain()).toString());
		iqpacket.setAttribute("type", "get");
		XmlElement xmlelement = new XmlElement("buzz", null, null);
		xmlelement.setAttribute("xmlns", "http://nimbuzz.com/protocol/buzz-unread-retrieval");
		iqpacket.addChild(xmlelement);
		sendPacket(iqpacket);
	}

	public void requestCountryList(String as)
	{
		IqPacket iqpacket = new IqPacket();
		iqpacket.setAttribute("to", (new StringBuffer("iplocation.")).append(MainController.getDomain()).toString());
		iqpacket.setAttribute("type", "get");
		iqpacket.setAttribute("id", "Nimbuzz_IPLocation");
		XmlElement xmlelement = new XmlElement("countrylist", null, null);
		xmlelement.setAttribute("xmlns", "http://nimbuzz.com/protocol/countrylist");
		xmlelement.setAttribute("continent", as);
		iqpacket.addChild(xmlelement);
		sendPacket(iqpacket);
	}

	/**
	 * Here the filestore namespace is placed on the iq itself, while the getfile child has none.
	 * The methods below put it on the child instead.
	 */
	public void requestFileDownload(String s)
	{
		IqPacket iqpacket = new IqPacket();
		iqpacket.setAttribute("type", "get");
		iqpacket.setAttribute("to", (new StringBuffer("saf.")).append(MainController.getDomain()).toString());
		iqpacket.setAttribute("xmlns", "nimbuzz:filestore");
		iqpacket.setAttribute("id", "Nimbuzz_FT_GetIBBFile");
		XmlElement xmlelement = new XmlElement("getfile", null, null);
		xmlelement.setAttribute("name", s);
		iqpacket.addChild(xmlelement);
		sendPacket(iqpacket);
	}
	public void requestFileLink(String s)
	  {
	    IqPacket iqpacket = new IqPacket();
	    iqpacket.setAttribute("type", "get");
	    iqpacket.setAttribute("id", "Nimbuzz_FT_GetFileLink");
	    iqpacket.setAttribute("to", (new StringBuffer("saf.")).append(MainController.getDomain()).toString());
	    XmlElement xmlelement = new XmlElement("get", null, null);
	    xmlelement.setAttribute("xmlns", "nimbuzz:filestore");
	    xmlelement.setAttribute("name", s);
	    iqpacket.addChild(xmlelement);
	    sendPacket(iqpacket);
	  }
	 public void deleteFile(String s)
	  {
	    IqPacket iqpacket = new IqPacket();
	    iqpacket.setAttribute("type", "set");
	    iqpacket.setAttribute("id", "Nimbuzz_FT_DeleteFile");
	    iqpacket.setAttribute("to", (new StringBuffer("saf.")).append(MainController.getDomain()).toString());
	    XmlElement xmlelement = new XmlElement("delete", null, null);
	    xmlelement.setAttribute("xmlns", "nimbuzz:filestore");
	    xmlelement.setAttribute("name", s);
	    iqpacket.addChild(xmlelement);
	    sendPacket(iqpacket);
	  }
	 public void closeIbbStream(String sid)
	  {
	    // This local shadows the resource field and holds the session JID, not the field's value.
	    String resource = session.getJid();
	    IqPacket iqpacket = new IqPacket();
	    iqpacket.setAttribute("type", "set");
	    iqpacket.setAttribute("to", (new StringBuffer("saf.")).append(MainController.getDomain()).toString());
	    iqpacket.setAttribute("from", resource);
	    // The stream id is appended to the stanza id, so "abc" gives "Nimbuzz_FT_CloseIBB_abc" and
	    // each stream's replies can be matched.
	    iqpacket.setAttribute("id", (new StringBuffer("Nimbuzz_FT_CloseIBB_")).append(sid).toString());
	    XmlElement xmlelement = new XmlElement("close", null, null);
	    xmlelement.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
	    xmlelement.setAttribute("sid", sid);
	    iqpacket.addChild(xmlelement);
	    sendPacket(iqpacket);
	  }

	 public void openIbbStream(String s)
	  {
	    String s1 = session.getJid();
	    IqPacket iqpacket = new IqPacket();
	    iqpacket.setAttribute("type", "set");
	    iqpacket.setAttribute("to", (new StringBuffer("saf.")).append(MainController.getDomain()).toString());
	    iqpacket.setAttribute("from", s1);
	    iqpacket.setAttribute("id", (new StringBuffer("Nimbuzz_FT_InitIBB_")).append(s).toString());
	    XmlElement xmlelement = new XmlElement("open", null, null);
	    xmlelement.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
	    // The block size is given in bytes. Chunks passed to sendIbbData should not exceed it once
	    // decoded.
	    xmlelement.setAttribute("block-size", "4096");
	    xmlelement.setAttribute("sid", s);
	    iqpacket.addChild(xmlelement);
	    sendPacket(iqpacket);
	  }

	  /**
	   * s is the chunk, i its sequence number and s1 the stream id from openIbbStream.
	   */
	  public void sendIbbData(String s, int i, String s1)
	{
		String s2 = session.getJid();
		IqPacket iqpacket = new IqPacket();
		iqpacket.setAttribute("from", s2);
		iqpacket.setAttribute("id", (new StringBuffer("Nimbuzz_FT_PacketData_")).append(s1).toString());
		iqpacket.setAttribute("type", "set");
		iqpacket.setAttribute("to", (new StringBuffer("saf.")).append(MainController.getDomain()).toString());
		XmlElement xmlelement = new XmlElement("data", null, null);
		xmlelement.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
		xmlelement.setAttribute("sid", (new StringBuffer("")).append(s1).toString());
		// seq is the caller's chunk counter and is sent as a decimal string.
		xmlelement.setAttribute("seq", (new StringBuffer("")).append(i).toString());
		// The chunk goes in as is, without escapeXml, so it must already be XML-safe text.
		xmlelement.appendText(s);
		iqpacket.addChild(xmlelement);
		sendPacket(iqpacket);
	}

	public void searchContacts(String s, int page, String s2)
	{
		IqPacket iqpacket = new IqPacket();
		iqpacket.setAttribute("type", "set");
		iqpacket.setAttribute("to", (new StringBuffer("search.")).append(MainController.getDomain()).toString());
		iqpacket.setAttribute("id", "Nimbuzz_SearchContacts");
		XmlElement xmlelement = new XmlElement("query", null, null);
		xmlelement.setAttribute("xmlns", "jabber:iq:search");
		iqpacket.addChild(xmlelement);
		XmlElement xmlelement1 = new XmlElement("set", null, null);
		xmlelement1.setAttribute("xmlns", "http://jabber.org/protocol/rsm");
		xmlelement.addChild(xmlelement1);
		XmlElement xmlelement2 = new XmlElement("max", null, null);
		// The server returns at most 20 results per page.
		xmlelement2.appendText("20");
		xmlelement1.addChild(xmlelement2);
		// page 1 pages forward, page 2 pages backward from the given marker
		switch (page)
		{
		case 1:
			XmlElement xmlelement4 = new XmlElement("after", null, null);
			xmlelement4.appendText(s2);
			xmlelement1.addChild(xmlelement4);
			break;

		case 2:
			XmlElement xmlelement5 = new XmlElement("before", null, null);
			xmlelement5.appendText(s2);
			xmlelement1.addChild(xmlelement5);
			break;

		// Any other page value sends neither marker, which requests the first page.
		default:
			break;
		}
		XmlElement xmlelement3 = new XmlElement("x", null, null);
		xmlelement3.setAttribute("xmlns", "jabber:x:data");
		xmlelement3.setAttribute("type", "get");
		xmlelement.addChild(xmlelement3);
		appendLabeledField(xmlelement3, null, "FORM_TYPE", "jabber:iq:search", "hidden");
		appendLabeledField(xmlelement3, "Search", "search", s, "text-single");
		// The same term fills both the search field and the username field.
		appendLabeledField(xmlelement3, "Nimbuzz Username", "username", s, "text-single");
		appendLabeledField(xmlelement3, "Name of the user", "name", "", "text-single");
		appendLabeledField(xmlelement3, "Email", "email", "", "text-single");
		XmlElement xmlelement6 = xmlelement3;
		XmlElement xmlelement7;
		boolean buddies = false;
		xmlelement7 = new XmlElement("field", null, null);
		xmlelement7.setAttribute("var", "Username");
		xmlelement7.setAttribute("label", "Username");
		xmlelement7.setAttribute("type", "boolean");
		xmlelement6.addChild(xmlelement7);
		xmlelement6 = new XmlElement("value", null, null);
		if (buddies)
			xmlelement6.appendText("0");
		else
			xmlelement6.appendText("1");
		xmlelement7.addChild(xmlelement6);
		sendPacket(iqpacket);
	}

	public void sendSmsInvite(String[] nimbuzzContact1, String nimbuzzContact2, String nimbuzzContact3)
	{
		IqPacket iq = new IqPacket();
		iq.setAttribute("type", "set");
		iq.setAttribute("to", (new StringBuffer("invite.")).append(MainController.getDomain()).toString());
		iq.setAttribute("id", "Nimbuzz_Invite_SendSMS");
		XmlElement queryElement = new XmlElement("query", null, null);
		queryElement.setAttribute("xmlns", "http://nimbuzz.com/protocol/inviteafriend");
		queryElement.setAttribute("type", "sms");
		queryElement.setAttribute("iso_639_3_code", nimbuzzContact3);
		queryElement.setAttribute("fromName", nimbuzzContact2);
		// A null or empty array still sends the query, just with no phoneNumber children.
		if (nimbuzzContact1 != null && nimbuzzContact1.length > 0)
		{
			for (int i = 0; i < nimbuzzContact1.length; i++)
			{
				XmlElement xmlelement3 = new XmlElement("phoneNumber", null, null);
				xmlelement3.appendText(nimbuzzContact1[i]);
				queryElement.addChild(xmlelement3);
			}

		}
		iq.addChild(queryElement);
		sendPacket(iq);
	}

	public void uploadPhoneBook(Contact[] as)
	{
		IqPacket iqpacket = new IqPacket();
		iqpacket.setAttribute("to", (new StringBuffer("phonebook.")).append(MainController.getDomain()).toString());
		iqpacket.setAttribute("id", "Nimbuzz_PL_Upload");
		iqpacket.setAttribute("type", "set");
		XmlElement xmlelement = new XmlElement("query", null, null);
		xmlelement.setAttribute("xmlns", "nimbuzz:phonebook");
		iqpacket.addChild(xmlelement);
		XmlElement xmlelement1 = new XmlElement("phonebook", null, null);
		xmlelement1.setAttribute("name", "phone book");
		xmlelement.addChild(xmlelement1);
		for (int i = 0; i < as.length; i++)
		{
			Contact nfo = as[i];
			XmlElement xmlelement3 = new XmlElement("entry", null, null);
			// Entry ids are 1-based, so the first contact is "1".
			xmlelement3.setAttribute("id", String.valueOf(i + 1));
			String s2 = nfo.getFirstName();
			String s3 = nfo.getLastName();
			// Null or empty names are left out rather than sent as empty elements.
			if (s2 != null && s2.length() > 0)
			{
				XmlElement xmlelement5 = new XmlElement("givenname", null, null);
				xmlelement5.appendText(JabberSession.escapeXml(s2));
				xmlelement3.addChild(xmlelement5);
			}
			if (s3 != null && s3.length() > 0)
			{
				XmlElement xmlelement6 = new XmlElement("familyname", null, null);
				xmlelement6.appendText(JabberSession.escapeXml(s3));
				xmlelement3.addChild(xmlelement6);
			}
			String as1[] = nfo.getAliases();
			int ai[] = nfo.getKeyCodes();
			// Aliases drive this loop, so getKeyCodes() must return at least as many entries as
			// getAliases().
			for (int j = 0; j < as1.length; j++)
			{
				XmlElement xmlelement7 = new XmlElement("number", null, null);
				// A key code of 0 leaves the number without a type attribute.
				if (ai[j] != 0)
					xmlelement7.setAttribute("type", String.valueOf(ai[j]));
				xmlelement7.appendText(as1[j]);
				xmlelement3.addChild(xmlelement7);
			}

			xmlelement1.addChild(xmlelement3);
		}

		sendPacket(iqpacket);
	}

	public void searchRooms(String s, int i, int j, boolean flag)
	{
		IqPacket iqpacket = new IqPacket();
		iqpacket.setAttribute("to", (new StringBuffer("conference.")).append(MainController.getDomain()).toString());
		iqpacket.setAttribute("id", "Nimbuzz_SearchRooms");
		iqpacket.setAttribute("type", "set");
		XmlElement xmlelement = new XmlElement("query", null, null);
		xmlelement.setAttribute("xmlns", "jabber:iq:search");
		iqpacket.addChild(xmlelement);
		XmlElement xmlelement1 = new XmlElement("set", null, null);
		xmlelement1.setAttribute("xmlns", "http://jabber.org/protocol/rsm");
		xmlelement.addChild(xmlelement1);
		// index is the start offset j, and max is the page size i.
		XmlElement xmlelement2 = new XmlElement("index", null, null);
		xmlelement2.appendText(String.valueOf(j));
		xmlelement1.addChild(xmlelement2);
		XmlElement xmlelement3 = new XmlElement("max", null, null);
		xmlelement3.appendText(String.valueOf(i));
		xmlelement1.addChild(xmlelement3);
		XmlElement xmlelement5 = new XmlElement("x", null, null);
		xmlelement5.setAttribute("xmlns", "jabber:x:data");
		xmlelement5.setAttribute("type", "get");
		xmlelement.addChild(xmlelement5);
		appendField(xmlelement5, "var", "name", s);
		// When flag is true, the field is sent as "false", so true excludes password-protected
		// rooms.
		appendField(xmlelement5, "var", "include_password_protected", flag ? "false" : "true");
		sendPacket(iqpacket);
	}

	public void requestRoomInfo(Contact2[] cotact)
	{
		// A null array or a null entry throws before anything is sent.
		String rooms[] = new String[cotact.length];
		{	
			for (int i = 0; i < rooms.length; i++)
			{
				rooms[i] = cotact[i].name;
			}
		}
		IqPacket iqpacket = new IqPacket();
		iqpacket.setAttribute("to", (new StringBuffer("conference.")).append(MainController.getDomain()).toString());
		iqpacket.setAttribute("id", "Nimbuzz_RoomInfo");
		iqpacket.setAttribute("type", "set");
		XmlElement xmlelement = new XmlElement("query", null, null);
		xmlelement.setAttribute("xmlns", "jabber:iq:search");
		iqpacket.addChild(xmlelement);
		XmlElement xmlelement2 = new XmlElement("x", null, null);
		xmlelement2.setAttribute("xmlns", "jabber:x:data");
		xmlelement2.setAttribute("type", "get");
		xmlelement.addChild(xmlelement2);
		for (int i = 0; i < rooms.length; i++)
		{
			// One name field is added per room, and all are sent in a single request.
			appendField(xmlelement2, "var", "name", rooms[i]);
		}

		// This field asks for exact name matches instead of partial ones.
		appendField(xmlelement2, "var", "name_is_exact_match", "1");
		sendPacket(iqpacket);
	}
	public void submitRoomConfig(String s, String s1)
	{
		IqPacket iqpacket = new IqPacket();
		// The room JID uses the escaped, lower-cased name, so "MyRoom" is addressed as
		// "myroom@conference.<domain>". The roomname field below keeps the caller's original
		// spelling.
		iqpacket.setAttribute("to", (new StringBuffer(String.valueOf(JabberSession.escapeXml(s.toLowerCase())))).append("@").append("conference.").append(MainController.getDomain()).toString());
		iqpacket.setAttribute("id", "Nimbuzz_SubmitRoomConfigForm");
		iqpacket.setAttribute("type", "set");
		XmlElement xmlelement = new XmlElement("query", null, null);
		xmlelement.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");
		iqpacket.addChild(xmlelement);
		XmlElement xmlelement1 = new XmlElement("x", null, null);
		xmlelement1.setAttribute("xmlns", "jabber:x:data");
		xmlelement1.setAttribute("type", "submit");
		xmlelement.addChild(xmlelement1);
		appendField(xmlelement1, "var", "FORM_TYPE", "http://jabber.org/protocol/muc#roomconfig");
		appendField(xmlelement1, "var", "muc#roomconfig_roomname", s);
		appendField(xmlelement1, "var", "muc#roomconfig_maxusers", "25");
		appendField(xmlelement1, "var", "muc#roomconfig_publicroom", "1");
		appendField(xmlelement1, "var", "muc#roomconfig_persistentroom", "1");
		appendField(xmlelement1, "var", "muc#roomconfig_membersonly", "0");
		appendField(xmlelement1, "var", "muc#roomconfig_whois", "anyone");
		// The password fields are only added for a non-empty secret. Otherwise the room is created
		// without a password.
		if (s1 != null && s1.length() > 0)
		{
			appendField(xmlelement1, "var", "muc#roomconfig_passwordprotectedroom", "1");
			appendField(xmlelement1, "var", "muc#roomconfig_roomsecret", s1);
		}
		sendPacket(iqpacket);
	}

	public void sendProfileUpdate(Feedback feedback, int formType)
	{
		IqPacket iq = new IqPacket();
		// A formType outside 5 to 7 sends the stanza with no id attribute.
		switch(formType)
		{
		case 5:
			iq.setAttribute("id", "Nimbuzz_GetProfile_Set");
			break;
		case 6:
			iq.setAttribute("id", "Nimbuzz_GetProfileSettings_Set");
			break;
		case 7:
			iq.setAttribute("id", "Nimbuzz_GetProfileWizard_Set");
			break;
		default:
			break;
		}
		iq.setAttribute("type", "set");
		iq.setAttribute("to", "uprofile." + MainController.getDomain());
		
		XmlElement gProfile = new XmlElement("profile", null, null);
		gProfile.setAttribute("xmlns", "http://jabber.org/protocol/profile");
		iq.addChild(gProfile);
		
		XmlElement gxData = new XmlElement("x", null, null);
		gxData.setAttribute("xmlns", "jabber:x:data");
		gxData.setAttribute("type", "submit");
		gProfile.addChild(gxData);
		
		XmlElement gfield = new XmlElement("field", null, null);
		gfield.setAttribute("var", "FORM_TYPE");
		gfield.setAttribute("type", "hidden");
		gxData.addChild(gfield);
		
		XmlElement gvalue = new XmlElement("value", null, null);
		gvalue.appendText("http://jabber.org/protocol/profile");
		gfield.addChild(gvalue);
		
		// only the profile fields that were filled in are submitted
		if(!isBlank(feedback.birthDay))
		{
			appendField(gxData, "var", "birth_dayofmonth", feedback.birthDay);
		}
		if(!isBlank(feedback.birthMonth))
		{
			appendField(gxData, "var", "birth_month", feedback.birthMonth);
		}
		if(!isBlank(feedback.birthYear))
		{
			appendField(gxData, "var", "birth_year", feedback.birthYear);
		}
		if(!isBlank(feedback.gender))
		{
			appendField(gxData, "var", "gender", feedback.gender);
		}
		if(!isBlank(feedback.country))
		{
			appendField(gxData, "var", "country", feedback.country);
		}
		if(!isBlank(feedback.region))
		{
			appendField(gxData, "var", "region", feedback.region);
		}
		if(!isBlank(feedback.locality))
		{
			appendField(gxData, "var", "locality", feedback.locality);
		}
		sendPacket(iq);
	}
}
