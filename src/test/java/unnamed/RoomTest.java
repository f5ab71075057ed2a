package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * Group chats, chat rooms and room moderation, run through the controller, the chat-room screen
 * and the chat screen against the server from stubs/ (rooms on conference.localhost), with raw
 * XMPP peers as the other members.
 */
public class RoomTest {

	static Object get(Object owner, Class type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The text of the rows the chat screen holds for a chat. */
	static String rows(Object chat) throws Exception {
		ChatPanel panel = (ChatPanel) get(MainController.getInstance().getChatsScreen(), ChatsScreen.class,
				"itemList");
		int index = panel.getChats().indexOf(chat);
		if (index == -1) {
			return "";
		}
		Vector lines = (Vector) ((Vector) get(panel, ChatPanel.class, "chatLines")).elementAt(index);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			// A row wrapped over several lines: each piece without its tag ("\tGROUP\t").
			text.append(((ChatMessage) lines.elementAt(i)).textOrName.replaceFirst("^\t[A-Z]+\t", "")).append(' ');
		}
		return text.toString();
	}

	static void waitForRow(final Object chat, final String text) throws Exception {
		try {
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() throws Exception {
					return rows(chat).indexOf(text) != -1;
				}
			}, 10000);
		} catch (AssertionError e) {
			throw new AssertionError("no row " + text + " in: " + rows(chat));
		}
	}

	static void waitForScreen(final Class type) throws Exception {
		final MainController app = MainController.getInstance();
		try {
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() {
					return type.isInstance(app.getCurrentScreen());
				}
			}, 10000);
		} catch (AssertionError e) {
			throw new AssertionError("screen is " + app.getCurrentScreen() + ", not " + type.getName());
		}
	}

	static void waitForState(final ChatRoomScreen screen, final int state) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return ((Integer) get(screen, ChatRoomScreen.class, "state")).intValue() == state
						&& MainController.getInstance().getCurrentScreen() == screen;
			}
		}, 10000);
	}

	/** A new room name. */
	static String newRoomName() {
		return "r" + Phone.newUserName();
	}

	/** Creates a room from the chat-room screen (state 2, or 3 with a password) and waits for its chat. */
	static ChatRoom createRoom(final String name, String password) throws Exception {
		final MainController app = MainController.getInstance();
		app.openRoomScreen(password == null ? 2 : 3);
		ChatRoomScreen screen = (ChatRoomScreen) app.getCurrentScreen();
		((TextInputField) get(screen, ChatRoomScreen.class, "nameField")).setText(name);
		screen.onLeftSoftKey();
		if (password != null) {
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() throws Exception {
					return app.getCurrentScreen() instanceof ChatRoomScreen
							&& ((Integer) get(app.getCurrentScreen(), ChatRoomScreen.class, "state")).intValue() == 4;
				}
			}, 10000);
			((TextInputField) get(screen, ChatRoomScreen.class, "roomPasswordField")).setText(password);
			((TextInputField) get(screen, ChatRoomScreen.class, "confirmField")).setText(password);
			screen.onLeftSoftKey();
		}
		waitForScreen(ChatsScreen.class);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				Object room = app.getChatsScreen().findItemByName(name);
				return room instanceof ChatRoom && ((ChatRoom) room).roomConfigured;
			}
		}, 10000);
		return (ChatRoom) app.getChatsScreen().findItemByName(name);
	}

	/** The peer enters the room with its user name as nickname, with a password if given. */
	static void join(Peer peer, String room, String password) throws Exception {
		peer.clear();
		peer.send("<presence to='" + room + "@conference.localhost/" + peer.user + "'><x xmlns='http://jabber.org/protocol/muc'>"
				+ (password == null ? "" : "<password>" + password + "</password>") + "</x></presence>");
		// The user's own presence in the room carries status 110.
		peer.waitFor("code='110'");
	}

	/**
	 * Job 1: the group menu's "Group chat" on a group with an available contact makes a room and
	 * invites the contact; the contact accepts by entering the room (with another nick: the chat
	 * knows it by its address and the group stays as it is), and messages go both ways. Invite
	 * offers the online contacts outside the group in the contact picker and invites each one
	 * checked (in one message, which the server splits); Group members lists the group until
	 * Back; the contact leaving is shown. The other way round, the user is invited by a contact:
	 * the group chat opens with the invite noted, and refusing it (Leave group) leaves the room.
	 */
	/**
	 * Options > All friends > Group chat acts on the Friends group as the group's own row does:
	 * the menu keeps the group for its entries, and the group's available contacts are invited.
	 */
	@Test
	public void allFriendsGroupChatInvitesTheFriends() throws Exception {
		MainController app = Phone.start();
		Peer bob = ContactListTest.signInWithFriend(ChatMessage.getText(RosterScreen.TEXT_10004));
		app.getContactListScreen().onOptionChosen(new MenuItem(6, "All friends"));
		app.getContactListScreen().onSelect(new MenuItem(12, "Group chat"));
		bob.waitFor("<invite from='" + app.getBareJid());
		assertTrue(app.getCurrentScreen() == app.getChatsScreen());
		bob.close();
	}

	@Test
	public void groupChatWithContacts() throws Exception {
		String teamName = "T" + Phone.newUserName();
		Peer bob = ContactListTest.signInWithFriend(teamName);
		Peer carol = new Peer(Phone.newUserName(), "secret", true);
		Peer dave = new Peer(Phone.newUserName(), "secret", true);
		ContactListTest.befriend(carol, "Carol", "Club");
		ContactListTest.befriend(dave, "Dave", "Club");
		MainController app = MainController.getInstance();
		BuddyGroup group = app.findGroup(teamName);
		app.getContactListScreen().setPayload(group);
		ContactActionRunner.setMode(1);
		app.getContactActionRunner().perform();
		ChatsScreen chats = app.getChatsScreen();
		assertTrue(app.getCurrentScreen() == chats);
		String room = group.name.toLowerCase();
		bob.waitFor("<invite from='" + app.getBareJid());
		bob.send("<presence to='" + room + "@conference.localhost/Bobby'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
		waitForRow(group, "Bob joined the group chat.");
		assertEquals(1, group.getContacts().size());
		chats.onTextEntered("hello team");
		bob.waitFor("<body>hello team</body>");
		bob.send("<message to='" + room + "@conference.localhost' type='groupchat'><body>hi all</body></message>");
		waitForRow(group, "hi all");

		chats.onOptionChosen(new MenuItem(4, "Invite"));
		ContactListPage picker = (ContactListPage) app.getCurrentScreen();
		CheckableMenu list = (CheckableMenu) get(picker, ContactListPage.class, "list");
		assertEquals(2, list.getChecked().length);
		list.setChecked(0, true);
		list.setChecked(1, true);
		picker.onLeftSoftKey();
		carol.waitFor("<invite from='" + app.getBareJid());
		dave.waitFor("<invite from='" + app.getBareJid());
		assertTrue(app.getCurrentScreen() == chats);
		chats.onOptionChosen(new MenuItem(5, "Group members"));
		StatusDialog members = (StatusDialog) app.getCurrentScreen();
		assertEquals("Bob\n", members.message);
		assertEquals("Group members", get(get(members, StatusDialog.class, "dialog"), DialogBody.class, "title"));
		Thread.sleep(2500);
		assertTrue(app.getCurrentScreen() == members);
		members.onLeftSoftKey();
		assertTrue(app.getCurrentScreen() == chats);
		bob.send("<presence to='" + room + "@conference.localhost/Bobby' type='unavailable'/>");
		waitForRow(group, "Bob left the group chat.");
		assertEquals(1, group.getContacts().size());
		carol.close();
		dave.close();

		// bob's own room, to which he invites the user.
		String bobRoom = newRoomName();
		bob.clear();
		join(bob, bobRoom, null);
		bob.send("<iq type='set' id='cfg' to='" + bobRoom + "@conference.localhost'><query xmlns='http://jabber.org/protocol/muc#owner'>"
				+ "<x xmlns='jabber:x:data' type='submit'/></query></iq>");
		bob.waitFor("id='cfg'");
		bob.send("<message to='" + bobRoom + "@conference.localhost'><x xmlns='http://jabber.org/protocol/muc#user'>"
				+ "<invite to='" + app.getBareJid() + "'/></x></message>");
		String me = app.getSession().nickname;
		bob.waitFor("from='" + bobRoom + "@conference.localhost/" + me + "'");
		Object invited = chats.findItemByName(bobRoom);
		assertTrue(invited instanceof BuddyGroup);
		waitForRow(invited, "Bob joined");
		chats.setSelectedItem(invited);
		bob.clear();
		chats.removeSelected(false);
		assertTrue(bob.waitFor("from='" + bobRoom + "@conference.localhost/" + me + "'").indexOf("unavailable") != -1);
		bob.close();
	}

	/**
	 * Job 2: a room created with the chat-room screen's form (configured, with a password) is
	 * found by the room-name search with its users, size and lock; another user entering it is
	 * asked for the password, then joins; the room's user list shows both, messages go both ways,
	 * and leaving the room is seen by the other.
	 */
	@Test
	public void chatRooms() throws Exception {
		final Peer carol = new Peer(Phone.newUserName(), "secret", true);
		Phone.signIn(Phone.newUserName(), "secret", true, 2);
		final MainController app = MainController.getInstance();
		final String name = newRoomName();
		ChatRoom room = createRoom(name, "pw");
		assertEquals("moderator", room.ownRole);
		assertEquals("owner", room.ownAffiliation);
		ChatsScreen chats = app.getChatsScreen();
		// Leaving the room, the last chat, goes back to the contact list, not to the form.
		while (chats.getItems().size() > 1) {
			chats.setSelectedItem(chats.getItems().elementAt(chats.getItems().elementAt(0) == room ? 1 : 0));
			chats.removeSelected(true);
		}
		chats.setSelectedItem(room);
		chats.removeSelected(false);
		waitForScreen(RosterScreen.class);
		// carol is refused without the password, and enters with it.
		carol.send("<presence to='" + name + "@conference.localhost/" + carol.user + "'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
		carol.waitFor("not-authorized");
		join(carol, name, "pw");

		app.openRoomScreen(5);
		final ChatRoomScreen search = (ChatRoomScreen) app.getCurrentScreen();
		((TextInputField) get(search, ChatRoomScreen.class, "searchTextField")).setText(name.substring(1));
		search.onLeftSoftKey();
		waitForState(search, 7);
		assertEquals(name, ((String[]) get(search, ChatRoomScreen.class, "roomNames"))[0]);
		assertEquals("1", ((String[]) get(search, ChatRoomScreen.class, "userCounts"))[0]);
		assertEquals("25", ((String[]) get(search, ChatRoomScreen.class, "maxUsers"))[0]);
		assertEquals("true", ((String[]) get(search, ChatRoomScreen.class, "lockFlags"))[0]);
		// Joining from the list asks for the password.
		carol.clear();
		search.onMenuRequested();
		waitForState(search, 8);
		((TextInputField) get(search, ChatRoomScreen.class, "roomPasswordField")).setText("pw");
		search.onLeftSoftKey();
		carol.waitFor("from='" + name + "@conference.localhost/" + app.getSession().nickname + "'");
		waitForScreen(ChatsScreen.class);
		room = (ChatRoom) chats.findItemByName(name);
		final ChatRoom joined = room;
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return "owner".equals(joined.ownAffiliation) && "moderator".equals(joined.ownRole);
			}
		}, 5000);

		// The room's users.
		chats.setSelectedItem(room);
		app.showScreen(chats);
		chats.onOptionChosen(new MenuItem(5, "users"));
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return ((Integer) get(app.getChatsScreen(), ChatsScreen.class, "mode")).intValue() == 2
						&& app.getCurrentScreen() == app.getChatsScreen();
			}
		}, 10000);
		String users = java.util.Arrays.asList((String[]) get(chats, ChatsScreen.class, "serviceNames")).toString();
		assertTrue(users, users.indexOf(carol.user) != -1 && users.indexOf(app.getSession().nickname) != -1);
		chats.onRightSoftKey();

		chats.setSelectedItem(room);
		chats.onTextEntered("hello room");
		carol.waitFor("<body>hello room</body>");
		carol.send("<message to='" + name + "@conference.localhost' type='groupchat'><body>hi owner</body></message>");
		waitForRow(room, "hi owner");
		carol.clear();
		chats.setSelectedItem(room);
		chats.removeSelected(false);
		assertTrue(carol.waitFor("from='" + name + "@conference.localhost/" + app.getSession().nickname + "'").indexOf("unavailable") != -1);
		carol.close();
	}

	/** Opens a moderation list (action 15-18) of the selected room and picks the user named. */
	static void pick(final ChatsScreen chats, int action, String user) throws Exception {
		chats.onOptionChosen(new MenuItem(action, "moderation"));
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return ((Integer) get(chats, ChatsScreen.class, "mode")).intValue() == 3
						&& MainController.getInstance().getCurrentScreen() == chats;
			}
		}, 10000);
		java.util.List names = java.util.Arrays.asList((String[]) get(chats, ChatsScreen.class, "serviceNames"));
		assertTrue(names + " lacks " + user, names.indexOf(user) != -1);
		Object list = get(chats, ChatsScreen.class, "optionList");
		Field index = CheckableMenu.class.getDeclaredField("selectedIndex");
		index.setAccessible(true);
		index.setInt(list, names.indexOf(user));
		chats.onLeftSoftKey();
	}

	/**
	 * Job 3: the owner of a room, from its moderation menu, kicks a user, bans another, unbans
	 * him so that he can enter again, and makes a user moderator; the users see it happen.
	 */
	@Test
	public void roomModeration() throws Exception {
		Peer carol = new Peer(Phone.newUserName(), "secret", true);
		Peer dave = new Peer(Phone.newUserName(), "secret", true);
		Phone.signIn(Phone.newUserName(), "secret", true, 2);
		String name = newRoomName();
		ChatRoom room = createRoom(name, null);
		join(carol, name, null);
		join(dave, name, null);
		ChatsScreen chats = MainController.getInstance().getChatsScreen();
		chats.setSelectedItem(room);
		waitForRow(room, dave.user);
		String jid = name + "@conference.localhost/";

		carol.clear();
		pick(chats, 15, carol.user);
		assertTrue(carol.waitFor("from='" + jid + carol.user + "'").indexOf("code='307'") != -1);
		waitForRow(room, "removed from the room");

		dave.clear();
		pick(chats, 16, dave.user);
		assertTrue(dave.waitFor("from='" + jid + dave.user + "'").indexOf("code='301'") != -1);
		dave.clear();
		dave.send("<presence to='" + jid + dave.user + "'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
		dave.waitFor("forbidden");
		pick(chats, 17, dave.user);
		Thread.sleep(1000); // the unban is on its way to the room
		dave.clear();
		join(dave, name, null);

		carol.clear();
		join(carol, name, null);
		carol.clear();
		pick(chats, 18, carol.user);
		assertTrue(carol.waitFor("role='moderator'").indexOf("from='" + jid + carol.user + "'") != -1);
		waitForRow(room, carol.user + " is now a");
		carol.close();
		dave.close();
	}

	/**
	 * Job 2, visited rooms: a room entered is kept in its record store; at the next sign-in the
	 * contact list's chat-room entry offers it again, and fire on its row joins the room.
	 */
	@Test
	public void visitedRoomsOfferedAgain() throws Exception {
		Peer erin = new Peer(Phone.newUserName(), "secret", true);
		Phone.signIn(Phone.newUserName(), "secret", true, 1);
		MainController app = MainController.getInstance();
		String name = newRoomName();
		ChatRoom room = createRoom(name, null);
		join(erin, name, null);
		ChatsScreen chats = app.getChatsScreen();
		chats.setSelectedItem(room);
		chats.removeSelected(false);
		// As after a restart: only the record store knows the room.
		app.getChatroomEntry().clear();
		Phone.signIn(Phone.newUserName(), "secret", true, 1);
		assertTrue(app.getChatroomEntry().findByName(name) != null);
		// The entry's menu offers to collapse it and to clear the history (the last entry).
		app.getContactListScreen().buildStatusMenu();
		MenuItem[] menu = (MenuItem[]) get(app.getContactListScreen().popupStack.pop(), Menu.class, "options");
		assertEquals(83, menu[0].id);
		assertTrue(menu[menu.length - 1].id == 32 && menu[menu.length - 1].enabled);
		erin.clear();
		fireKeptRoom(name);
		erin.waitFor("from='" + name + "@conference.localhost/" + app.getSession().nickname + "'");
		waitForScreen(ChatsScreen.class);
		assertTrue(chats.findItemByName(name) instanceof ChatRoom);
		erin.close();
	}

	/** Fire on the row of the kept room named, under the contact list's chat-room entry. */
	static void fireKeptRoom(String name) throws Exception {
		MainController app = MainController.getInstance();
		app.getChatroomEntry().expanded = true;
		FileTransferTest.focus(app, app.getChatroomEntry().findByName(name));
		ContactListModel list = (ContactListModel) get(app.getContactListScreen(), RosterScreen.class, "listModel");
		assertTrue(list.handleKey(0, javax.microedition.lcdui.Canvas.FIRE));
	}

	/**
	 * Job 2, a kept room with a password after a restart: fire on its row asks for the password
	 * though no chat-room form led there, Cancel goes back to the contact list, and the password
	 * given joins the room.
	 */
	@Test
	public void keptPasswordRoomAsksForThePassword() throws Exception {
		Peer erin = new Peer(Phone.newUserName(), "secret", true);
		Phone.signIn(Phone.newUserName(), "secret", true, 1);
		MainController app = MainController.getInstance();
		String name = newRoomName();
		createRoom(name, "pw");
		join(erin, name, "pw");
		// The room is left and no other chat stays open (the prompt is not stacked on one).
		ChatsScreen chats = app.getChatsScreen();
		while (chats.getItems().size() > 0) {
			chats.setSelectedItem(chats.getItems().elementAt(0));
			chats.removeSelected(false);
		}
		app.getChatroomEntry().clear();
		Phone.signIn(Phone.newUserName(), "secret", true, 1);
		fireKeptRoom(name);
		waitForScreen(ChatRoomScreen.class);
		ChatRoomScreen prompt = (ChatRoomScreen) app.getCurrentScreen();
		waitForState(prompt, 8);
		prompt.onRightSoftKey();
		assertTrue(app.getCurrentScreen() == app.getContactListScreen());
		fireKeptRoom(name);
		waitForScreen(ChatRoomScreen.class);
		prompt = (ChatRoomScreen) app.getCurrentScreen();
		waitForState(prompt, 8);
		erin.clear();
		((TextInputField) get(prompt, ChatRoomScreen.class, "roomPasswordField")).setText("pw");
		prompt.onLeftSoftKey();
		erin.waitFor("from='" + name + "@conference.localhost/" + app.getSession().nickname + "'");
		waitForScreen(ChatsScreen.class);
		erin.close();
	}

	/**
	 * Job 2, the room-name search: its field takes a text of two lines from the text box; with
	 * more rooms than a page, More shows the next page of the same search in the same list, and
	 * Back there returns to the room-name form.
	 */
	@Test
	public void roomNameSearchPagesOn() throws Exception {
		Peer erin = new Peer(Phone.newUserName(), "secret", true);
		String name = newRoomName();
		for (int i = 10; i <= 20; i++) {
			erin.send("<presence to='" + name + i + "@conference.localhost/" + erin.user + "'><x xmlns='http://jabber.org/protocol/muc'/></presence>"
					+ "<iq type='set' id='pub" + i + "' to='" + name + i + "@conference.localhost'><query xmlns='http://jabber.org/protocol/muc#owner'>"
					+ "<x xmlns='jabber:x:data' type='submit'><field var='FORM_TYPE'><value>http://jabber.org/protocol/muc#roomconfig</value></field>"
					+ "<field var='muc#roomconfig_publicroom'><value>1</value></field></x></query></iq>");
			erin.waitFor("id='pub" + i + "'");
		}
		Phone.signIn(Phone.newUserName(), "secret", true, 1);
		MainController app = MainController.getInstance();
		app.openRoomScreen(5);
		final ChatRoomScreen search = (ChatRoomScreen) app.getCurrentScreen();
		TextInputField field = (TextInputField) get(search, ChatRoomScreen.class, "searchTextField");
		search.setFocusIndex(field.getIndex());
		search.keyPressed(-5, javax.microedition.lcdui.Canvas.FIRE);
		Phone.enterText("ab\ncd");
		assertEquals("ab\ncd", field.getText());
		field.setText(name);
		search.onLeftSoftKey();
		waitForState(search, 7);
		search.onLeftSoftKey();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return ((String[]) get(search, ChatRoomScreen.class, "roomNames")).length == 1
						&& MainController.getInstance().getCurrentScreen() == search;
			}
		}, 10000);
		assertEquals(name + "20", ((String[]) get(search, ChatRoomScreen.class, "roomNames"))[0]);
		assertEquals(7, ((Integer) get(search, ChatRoomScreen.class, "state")).intValue());
		search.onRightSoftKey();
		assertEquals(5, ((Integer) get(search, ChatRoomScreen.class, "state")).intValue());
		search.onRightSoftKey();
		erin.close();
	}
}
