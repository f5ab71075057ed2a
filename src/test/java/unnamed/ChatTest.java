package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import com.nimbuzz.Nimbuzz;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

public class ChatTest {

	/**
	 * A chat opened from the contact list (contact menu "Chat", ContactActionRunner mode 1) sends what is
	 * typed in the text box to the contact; the contact's typing notice shows, and its answer shows
	 * in the chat panel under its name. A message from someone else opens a second chat in the
	 * strip and a notice in the chat on screen.
	 */
	@Test
	public void chatsWithAContact() throws Exception {
		final MainController app = Phone.start();
		Peer bob = new Peer(Phone.newUserName(), "secret", true);
		Peer carol = new Peer(Phone.newUserName(), "secret", true);
		final RosterItem contact = friend(Phone.signIn(Phone.newUserName(), "secret", true, 1), bob, "Bob");
		app.getContactActionRunner().setItem(contact);
		ContactActionRunner.setMode(1);
		app.getContactActionRunner().perform();
		ChatsScreen chats = app.getChatsScreen();
		assertTrue(app.getCurrentScreen() == chats);
		// The chat has no rows yet: its scroll thumb's place divided by a content height of 0.
		chats.getThumbPosition();
		chats.onTextEntered("hello bob");
		bob.waitFor("<body>hello bob</body>");
		bob.send("<message to='" + app.getBareJid() + "' type='chat'>"
				+ "<composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
		waitForRow(contact, "Bob is typing");
		bob.send("<message to='" + app.getBareJid() + "' type='chat'><body>hi there</body>"
				+ "<active xmlns='http://jabber.org/protocol/chatstates'/></message>");
		waitForRow(contact, "\tFROM:Bob\t\tTIME:");
		String rows = rows(contact);
		assertTrue(rows, rows.indexOf("hi there") > rows.indexOf("\tFROM:Bob\t") && rows.indexOf("typing") == -1);
		// Bob now sends chat states, so the text box opening sends him "composing".
		bob.clear();
		chats.onRefresh();
		chats.onRightSoftKey();
		bob.waitFor("<composing xmlns='http://jabber.org/protocol/chatstates'/>");
		// The text box comes back empty: bob is told that the user no longer writes.
		chats.onTextEntered("");
		bob.waitFor("<active xmlns='http://jabber.org/protocol/chatstates'/>");
		app.updateDisplay();
		carol.send("<message to='" + app.getBareJid() + "' type='chat'><body>carol here</body></message>");
		waitForRow(contact, "\tOTHER\t");
		boolean carolsChat = false;
		for (int i = 0; i < chats.getItems().size(); i++) {
			Object chat = chats.getItems().elementAt(i);
			carolsChat |= chat instanceof RosterItem && ((RosterItem) chat).matchesJid(carol.jid);
		}
		assertTrue(carolsChat);
		bob.close();
		carol.close();
	}

	/**
	 * The smiley picker (MenuScreen 25, opened from the text box's smiley command) inserts the
	 * smiley at the caret, and the chat panel shows a smiley in a message as an image, starting a
	 * new row only where it does not fit after text that wrapped.
	 */
	@Test
	public void insertsAndShowsEmoticons() throws Exception {
		final MainController app = Phone.start();
		Peer bob = new Peer(Phone.newUserName(), "secret", true);
		RosterItem contact = friend(Phone.signIn(Phone.newUserName(), "secret", true, 1), bob, "Bob");
		MessageBox box = openTextBox(app, contact);
		box.setString("yo ");
		box.commandAction(command(box, "emoticonCommand"), box);
		assertTrue(app.getCurrentScreen() instanceof MenuScreen);
		MenuScreen smileys = (MenuScreen) app.getCurrentScreen();
		smileys.setFocusIndex(1);
		smileys.onMenuRequested();
		String wink = (String) ChatMessage.getSmileys(false).elementAt(1);
		assertEquals("yo " + wink, box.getString());
		box.commandAction(command(box, "sendCommand"), box);
		bob.waitFor("<body>yo " + wink + "</body>");
		ChatMessage line = lastRow(contact);
		assertTrue(line.items != null && line.isEmoticonAt(1) && line.getEmoticonImage(1) != null);
		// Text that wraps between smileys: a smiley starts a new row only where it does not fit.
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 30; i++) {
			text.append(wink).append(" one two three ");
		}
		bob.send("<message to='" + app.getBareJid() + "' type='chat'><body>" + text + "</body></message>");
		waitForRow(contact, "\tFROM:Bob\t");
		Thread.sleep(500);
		Object panel = field(ChatsScreen.class, "itemList").get(app.getChatsScreen());
		javax.microedition.lcdui.Font font = (javax.microedition.lcdui.Font) field(ChatPanel.class, "plainFont").get(panel);
		int paperWidth = field(ChatPanel.class, "wrapWidth").getInt(panel);
		Vector rows = lines(contact);
		for (int i = 1; i < rows.size(); i++) {
			ChatMessage row = (ChatMessage) rows.elementAt(i - 1), next = (ChatMessage) rows.elementAt(i);
			if (row.requestId == 2 && next.requestId == 2 && next.isEmoticonAt(0)) {
				int width = 2;
				for (int j = 0; j < row.items.size(); j++) {
					ChatMessage piece = (ChatMessage) row.items.elementAt(j);
					width += piece.requestId == 2 ? ChatMessage.getImageWidth() : font.stringWidth(piece.nickname);
				}
				assertTrue("row " + i, width + ChatMessage.getImageWidth() >= paperWidth);
			}
		}
		// The chat is not kept behind itself: Close all chats leaves it at the first press.
		app.getChatsScreen().onOptionChosen(new MenuItem(3, "close all"));
		assertTrue(app.getCurrentScreen() == app.getContactListScreen());
		// As after a sign-out, the next session signs in with the contact list off screen.
		app.showChatrooms();
		bob.close();
	}

	/**
	 * A quick message is stored in the template store from the picker (openPicker), picked there
	 * and inserted into the message being written.
	 */
	@Test
	public void storesPicksAndInsertsTemplates() throws Exception {
		final MainController app = Phone.start();
		Peer bob = new Peer(Phone.newUserName(), "secret", true);
		RosterItem contact = friend(Phone.signIn(Phone.newUserName(), "secret", true, 1), bob, "Bob");
		MessageBox box = openTextBox(app, contact);
		box.setString("note: ");
		box.commandAction(command(box, "attachCommand"), box);
		RecordListScreen picker = (RecordListScreen) app.getCurrentScreen();
		String text = "template " + Phone.newUserName();
		picker.onTextEntered(text);
		Vector templates = ChatMessage.loadTemplates();
		int index = -1;
		for (int i = 0; templates != null && i < templates.size(); i++) {
			if (text.equals(((ChatMessage) templates.elementAt(i)).sessionId)) {
				index = i;
			}
		}
		assertTrue(index != -1);
		picker.setFocusIndex(index);
		picker.onMenuRequested();
		assertEquals("note: " + text, box.getString());
		assertTrue(app.getCurrentScreen() == app.getChatsScreen());
		ChatMessage.deleteTemplate((ChatMessage) templates.elementAt(index));
		bob.close();
	}

	/**
	 * A message kept by the server while the user was offline is stored in the inbox with the time
	 * it was sent, raises the message notification, opens from the notification in its details
	 * page, is forwarded to another contact and deleted.
	 */
	@Test
	public void notifiesKeepsForwardsAndDeletesMessages() throws Exception {
		final MainController app = Phone.start();
		Peer bob = new Peer(Phone.newUserName(), "secret", true);
		Peer carol = new Peer(Phone.newUserName(), "secret", true);
		String user = Phone.newUserName();
		ChatMessage session = Phone.signIn(user, "secret", true, 1);
		friend(session, bob, "Bob");
		friend(session, carol, "Carol");
		nothingUnread();
		session.endSession();
		waitUntilOffline(bob, user + "@" + MainController.getDomain() + "/Nimbuzz_MIDP");
		bob.send("<message to='" + user + "@" + MainController.getDomain() + "'><body>kept for you</body></message>");
		Thread.sleep(1500);
		// As after a sign-out, the contact list is not on screen when the new session signs in.
		app.showChatrooms();
		Phone.signIn(user, "secret", false, 1);
		waitForNotice(1);
		ChatMessage record = record(bob.jid);
		assertTrue(record != null && !record.busy);
		// The time shown is the server's stamp of when it was kept, not the time it arrived.
		assertTrue(record.nickname, record.nickname.length() == 17 && record.nickname.charAt(8) == 'T');
		app.getContactListScreen().onRightSoftKey();
		assertTrue(app.getCurrentScreen() instanceof ContactListPage);
		assertTrue(record(bob.jid).busy);
		ContactListPage page = (ContactListPage) app.getCurrentScreen();
		page.onOptionChosen(new MenuItem(2, "forward"));
		CheckableMenu list = (CheckableMenu) field(ContactListPage.class, "list").get(page);
		Vector contacts = (Vector) field(ContactListPage.class, "contacts").get(page);
		int index = -1;
		for (int i = 0; i < contacts.size(); i++) {
			assertTrue(!((RosterItem) contacts.elementAt(i)).matchesJid(bob.jid));
			if (((RosterItem) contacts.elementAt(i)).matchesJid(carol.jid)) {
				index = i;
			}
		}
		list.setChecked(index, true);
		page.onLeftSoftKey();
		carol.waitFor("<body>kept for you</body>");
		// Opened from the inbox and deleted, it goes back to that inbox; Back there leads to the
		// contact list, where the read and deleted message no longer counts.
		app.goHome();
		app.openInbox(8);
		ListScreen inbox = app.getCurrentScreen();
		app.showRecord(1, record, false);
		((ContactListPage) app.getCurrentScreen()).onOptionChosen(new MenuItem(3, "delete"));
		app.getActiveDialog().onLeftSoftKey();
		assertTrue(record(bob.jid) == null);
		assertTrue(app.getCurrentScreen() == inbox);
		inbox.onRightSoftKey();
		assertTrue(app.getCurrentScreen() == app.getContactListScreen());
		assertEquals(0, MainController.getUnreadTotal());
		assertEquals(-1, MainController.lastNotification);
		bob.close();
		carol.close();
	}

	/**
	 * A message from the only contact, forwarded: the contact picker has no one to offer, and
	 * Send says that nothing is selected.
	 */
	@Test
	public void forwardingWithNoOtherContactSelectsNothing() throws Exception {
		final MainController app = Phone.start();
		final Peer bob = new Peer(Phone.newUserName(), "secret", true);
		friend(Phone.signIn(Phone.newUserName(), "secret", true, 1), bob, "Bob");
		nothingUnread();
		bob.send("<message to='" + app.getBareJid() + "'><body>for you alone</body></message>");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return record(bob.jid) != null;
			}
		}, 10000);
		app.showRecord(1, record(bob.jid), false);
		ContactListPage page = (ContactListPage) app.getCurrentScreen();
		page.onOptionChosen(new MenuItem(2, "forward"));
		page.onLeftSoftKey();
		assertEquals(ChatMessage.getText(RosterScreen.NOTHING_SELECTED), ServicesTest.waitForDialog(app, 2).message);
		app.goHome();
		bob.close();
	}

	/**
	 * Send text message, from a contact's menu, a group's menu and Options > Messages (the focused
	 * row), asks for the text and sends it as a normal message to the contact or to the group's
	 * available contacts, then says it has been sent; an empty text sends nothing.
	 */
	@Test
	public void sendsTextMessagesToAContactOrAGroup() throws Exception {
		Peer bob = ContactListTest.signInWithFriend("Texts");
		Peer carol = new Peer(Phone.newUserName(), "secret", true);
		ContactListTest.befriend(carol, "Carol", "Texts");
		MainController app = MainController.getInstance();
		RosterScreen contacts = app.getContactListScreen();
		BuddyGroup group = app.findGroup("Texts");
		group.expanded = true;
		// The menus act on the row they were opened for; Options > Messages on the focused row
		// (here Carol's, while the menus' row is still the group).
		Object[] rows = {app.findContact(bob.jid), group, app.findContact(carol.jid)};
		for (int i = 0; i < rows.length; i++) {
			bob.clear();
			carol.clear();
			FileTransferTest.focus(app, rows[i]);
			if (i < 2) {
				contacts.setPayload(rows[i]);
			}
			contacts.onOptionChosen(new MenuItem(i < 2 ? 76 : 104, "Send text message"));
			if (i == 2) {
				Phone.enterText("");
				assertTrue(app.getCurrentScreen() == contacts);
				contacts.onOptionChosen(new MenuItem(104, "Send text message"));
			}
			Phone.enterText("text " + i);
			assertEquals(ChatMessage.getText(RosterScreen.MESSAGES_SENT), ServicesTest.waitForDialog(app, 2).message);
			app.goBack();
			String got = (i < 2 ? bob : carol).waitFor("<body>text " + i + "</body>");
			assertTrue(got, got.indexOf("type='normal'") != -1 && got.indexOf("<message") == got.lastIndexOf("<message"));
			if (i == 1) {
				carol.waitFor("<body>text 1</body>");
			}
		}
		assertTrue(bob.received().indexOf("text 2") == -1);
		bob.close();
		carol.close();
	}

	/**
	 * Each notice opens what it announces: a chat message's the chats, a received file's the
	 * message the inbox keeps for it.
	 */
	@Test
	public void opensWhatEachNoticeAnnounces() throws Exception {
		final MainController app = Phone.start();
		Peer bob = new Peer(Phone.newUserName(), "secret", true);
		friend(Phone.signIn(Phone.newUserName(), "secret", true, 1), bob, "Bob");
		nothingUnread();
		bob.send("<message to='" + app.getBareJid() + "' type='chat'><body>look</body></message>");
		waitForNotice(5);
		app.getContactListScreen().onRightSoftKey();
		assertTrue(app.getCurrentScreen() == app.getChatsScreen());
		FileTransferTest.upload(bob, app.getBareJid(), "f" + Phone.newUserName(), new byte[10], null);
		waitForNotice(1);
		app.goHome();
		app.getContactListScreen().onRightSoftKey();
		assertTrue(app.getCurrentScreen() instanceof ContactListPage && record(bob.jid).busy);
		app.goHome();
		bob.close();
	}

	/**
	 * A chat notice put off by a message notice or an authorization request comes back once the
	 * message is read or the request answered, while the chats are not shown; a lost connection
	 * taken up on the contact list keeps it.
	 */
	@Test
	public void bringsTheChatNoticeBackAfterTheMessage() throws Exception {
		final MainController app = Phone.start();
		Peer bob = new Peer(Phone.newUserName(), "secret", true);
		// As after a sign-out, the contact list is not on screen when the new session signs in.
		app.showChatrooms();
		friend(Phone.signIn(Phone.newUserName(), "secret", true, 1), bob, "Bob");
		nothingUnread();
		bob.send("<message to='" + app.getBareJid() + "' type='chat'><body>waiting</body></message>");
		waitForNotice(5);
		bob.send("<message to='" + app.getBareJid() + "'><body>read me</body></message>");
		waitForNotice(1);
		app.getContactListScreen().onRightSoftKey();
		assertTrue(app.getCurrentScreen() instanceof ContactListPage && record(bob.jid).busy);
		app.goHome();
		assertEquals(5, MainController.lastNotification);
		bob.send("<presence to='" + app.getBareJid() + "' type='subscribe'/>");
		waitForNotice(4);
		app.getContactListScreen().onRightSoftKey();
		app.getActiveDialog().onLeftSoftKey();
		assertEquals(5, MainController.lastNotification);
		// So does a lost connection taken up on the contact list, whose reset drops the notices.
		app.goHome();
		LoginJobsTest.losesTheConnectionAndSignsInAgain(app.getSession());
		waitForNotice(5);
		bob.close();
	}

	/**
	 * A chat message vibrates the phone as long as the chat alert says, while vibrating is on.
	 */
	@Test
	public void vibratesAsTheAlertSettingsSay() throws Exception {
		final MainController app = Phone.start();
		Peer bob = new Peer(Phone.newUserName(), "secret", true);
		RosterItem contact = friend(Phone.signIn(Phone.newUserName(), "secret", true, 1), bob, "Bob");
		final Vector vibrations = new Vector();
		final Device device = DeviceFactory.getDevice();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
				new Class[] {Device.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("vibrate") && ((Integer) args[0]).intValue() > 0) {
							vibrations.addElement(args[0]);
						}
						return method.invoke(device, args);
					}
				}));
		app.getSettings().chatVibration = 400;
		bob.send("<message to='" + app.getBareJid() + "' type='chat'><body>quiet</body></message>");
		waitForRow(contact, "quiet");
		Thread.sleep(300);
		app.getSettings().vibrateEnabled = true;
		bob.send("<message to='" + app.getBareJid() + "' type='chat'><body>buzzing</body></message>");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return vibrations.size() > 0;
			}
		}, 10000);
		DeviceFactory.setDevice(device);
		app.getSettings().vibrateEnabled = false;
		app.getSettings().chatVibration = 0;
		assertEquals("[400]", vibrations.toString());
		bob.close();
	}

	/**
	 * The alert sounds ship with the program: what the session plays for arrivals and the alert
	 * settings' preview on a phone that plays AMR is an AMR file (MicroEmulator's player refuses
	 * AMR, so nothing is heard here).
	 */
	@Test
	public void shipsTheAlertSounds() throws Exception {
		MainController app = Phone.start();
		String type = app.getAudioContentType();
		app.setContentType("audio/amr");
		String[] sounds = {"chat", "call"};
		try {
			for (int i = 0; i < sounds.length; i++) {
				InputStream in = Nimbuzz.getResourceStream("/" + sounds[i] + "." + app.getAudioExtension());
				byte[] head = new byte[6];
				assertTrue(sounds[i], in != null && in.read(head) == 6 && new String(head, "US-ASCII").equals("#!AMR\n"));
				in.close();
			}
		} finally {
			app.setContentType(type);
		}
	}

	/**
	 * The first chat, opened by a message while no chat is open, gets the chat keys (Write) at once.
	 */
	@Test
	public void givesTheFirstChatItsKeys() throws Exception {
		final MainController app = Phone.start();
		Peer bob = new Peer(Phone.newUserName(), "secret", true);
		RosterItem contact = friend(Phone.signIn(Phone.newUserName(), "secret", true, 1), bob, "Bob");
		ChatsScreen chats = app.getChatsScreen();
		while (chats.getItems().size() > 0) {
			chats.removeSelected(true);
		}
		// As after a sign-in: the chats screen is built without chats.
		chats.reset();
		app.goHome();
		bob.send("<message to='" + app.getBareJid() + "' type='chat'><body>first</body></message>");
		waitForRow(contact, "first");
		assertEquals(ChatMessage.getText(RosterScreen.TXT_WRITE), chats.rightText);
		bob.close();
	}

	/**
	 * Earlier tests' messages and buzzes are marked read and their authorization requests
	 * dropped, and their chats count as shown, so that the counts start from nothing unread; a
	 * menu they left open on the contact list is closed (Back), as it puts off the list's
	 * rebuilding and hides its notice.
	 */
	static void nothingUnread() {
		ListScreen list = MainController.getInstance().getContactListScreen();
		if (list.menuOpen || list.altMenuOpen) {
			list.keyPressed(-7, 0);
		}
		MainController.getInstance().recount(true);
		for (int store = 1; store <= 3; store += 2) {
			Vector records = ChatMessage.loadRecords(store, false);
			for (int i = 0; records != null && i < records.size(); i++) {
				ChatMessage.markRecordRead(store, ((ChatMessage) records.elementAt(i)).requestId, true);
			}
		}
		MainController.getAuthRequests().removeAllElements();
	}

	/** The repaints asked of the phone's display in the half second after a key on the screen. */
	static int repaintsAfterKey(ListScreen screen, int keyCode) throws Exception {
		final int[] repaints = {0};
		final Device device = DeviceFactory.getDevice();
		final DeviceDisplay display = device.getDeviceDisplay();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
				new Class[] {Device.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (!method.getName().equals("getDeviceDisplay")) {
							return method.invoke(device, args);
						}
						return Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {DeviceDisplay.class},
								new InvocationHandler() {
									public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
										if (method.getName().equals("repaint")) {
											repaints[0]++;
											return null;
										}
										return method.invoke(display, args);
									}
								});
					}
				}));
		try {
			screen.keyPressed(keyCode, 0);
			Thread.sleep(500);
		} finally {
			DeviceFactory.setDevice(device);
		}
		return repaints[0];
	}

	static void waitForNotice(final int kind) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return MainController.lastNotification == kind;
			}
		}, 10000);
	}

	/** The received message from jid in the inbox store, or null. */
	/** Opens the chat with the contact and its text box, as Write on the chat screen does. */
	static MessageBox openTextBox(MainController app, RosterItem contact) {
		app.getChatsScreen().setSelectedItem(contact);
		app.showScreen(app.getChatsScreen());
		app.getChatsScreen().onRightSoftKey();
		return MainController.getActiveScreen();
	}

	static ChatMessage record(String jid) {
		Vector records = ChatMessage.loadRecords(1, false);
		for (int i = 0; records != null && i < records.size(); i++) {
			if (jid.equals(((ChatMessage) records.elementAt(i)).body)) {
				return (ChatMessage) records.elementAt(i);
			}
		}
		return null;
	}

	/** Waits until the server answers for the full jid that it is not there. */
	static void waitUntilOffline(final Peer peer, final String fullJid) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			int n;

			public boolean holds() throws Exception {
				String received = peer.received();
				int at = received.indexOf("id='gone" + n + "'");
				if (at != -1 && received.indexOf("service-unavailable", at) != -1) {
					return true;
				}
				peer.send("<iq type='get' id='gone" + ++n + "' to='" + fullJid + "'><ping xmlns='urn:xmpp:ping'/></iq>");
				Thread.sleep(300);
				return false;
			}
		}, 10000);
	}

	/** Puts the peer on the roster and waits until the contact list has it. */
	static RosterItem friend(ChatMessage session, final Peer peer, String name) throws Exception {
		final MainController app = MainController.getInstance();
		session.updateRosterItem(peer.jid, name, 0, null);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.findContact(peer.jid) != null;
			}
		}, 10000);
		return app.findContact(peer.jid);
	}

	static void waitForRow(final Object chat, final String text) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return rows(chat).indexOf(text) != -1;
			}
		}, 10000);
	}

	/** The rows the chat panel holds for a chat, one a line (header rows hold sender and time). */
	static String rows(Object chat) throws Exception {
		Vector lines = lines(chat);
		StringBuffer text = new StringBuffer();
		for (int i = 0; lines != null && i < lines.size(); i++) {
			text.append(((ChatMessage) lines.elementAt(i)).textOrName).append('\n');
		}
		return text.toString();
	}

	static ChatMessage lastRow(Object chat) throws Exception {
		Vector lines = lines(chat);
		return (ChatMessage) lines.lastElement();
	}

	static Vector lines(Object chat) throws Exception {
		ChatPanel panel = (ChatPanel) field(ChatsScreen.class, "itemList").get(
				MainController.getInstance().getChatsScreen());
		int index = panel.getChats().indexOf(chat);
		if (index == -1) {
			return null;
		}
		return (Vector) ((Vector) field(ChatPanel.class, "chatLines").get(panel)).elementAt(index);
	}

	static javax.microedition.lcdui.Command command(MessageBox box, String name) throws Exception {
		return (javax.microedition.lcdui.Command) field(MessageBox.class, name).get(box);
	}

	static java.lang.reflect.Field field(Class type, String name) throws Exception {
		java.lang.reflect.Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
