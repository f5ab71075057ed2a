package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The jobs that use the services of the program's maker, against their stand-ins in
 * stubs/prosody-modules: accounts on other networks, the phone number, buzz and calls.
 */
public class ServicesTest {

	/** The dialog on screen once it is in the mode given. */
	static StatusDialog waitForDialog(final MainController app, final int mode) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				ListScreen screen = app.getCurrentScreen();
				return screen instanceof StatusDialog && StatusDialog.getMode((StatusDialog) screen) == mode;
			}
		}, 10000);
		return (StatusDialog) app.getCurrentScreen();
	}

	static ChatAccountForm waitForForm(final MainController app, final ListScreen not) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.getCurrentScreen() instanceof ChatAccountForm && app.getCurrentScreen() != not;
			}
		}, 10000);
		return (ChatAccountForm) app.getCurrentScreen();
	}

	/**
	 * Accounts list: MSN is not added yet, so choosing it opens its sign-in form in the list's
	 * place; the gateway keeps the account (the list marks it added) and tells that the network
	 * cannot be reached (dialog 61), the next check shows it with its name, No there shows the
	 * list again, Yes removes the account; Close then leaves the one list.
	 */
	@Test
	public void addsChecksAndRemovesAnAccountOnAnotherNetwork() throws Exception {
		Phone.signIn(Phone.newUserName(), "secret", true, 1);
		MainController app = MainController.getInstance();
		app.openForm(19);
		ChatAccountForm list = waitForForm(app, null);
		// The list is sorted by label: AIM, Gadu-Gadu, Google Talk, Hyves, ICQ, Jabber, MSN, ...
		list.focusIndex = 6;
		list.onMenuRequested();
		ChatAccountForm login = waitForForm(app, list);
		((TextInputField) login.items[1]).setText("bob");
		((TextInputField) login.items[2]).setText("pw");
		login.onLeftSoftKey();
		StatusDialog added = waitForDialog(app, 3);
		assertTrue(added.message, added.message.startsWith("Your MSN account has been added."));
		added.onLeftSoftKey();
		assertTrue(app.getRegisteredServices().contains("live"));
		waitForDialog(app, 61).onRightSoftKey();

		ChatAccountForm again = (ChatAccountForm) app.getCurrentScreen();
		again.focusIndex = 6;
		again.onMenuRequested();
		StatusDialog registered = waitForDialog(app, 47);
		assertTrue(registered.message, registered.message.indexOf("\n\nbob\n\n") != -1);
		// No keeps the account and shows the list again.
		registered.onRightSoftKey();
		assertTrue(app.getCurrentScreen() == again);
		again.focusIndex = 6;
		again.onMenuRequested();
		registered = waitForDialog(app, 47);
		registered.onLeftSoftKey();
		StatusDialog removed = waitForDialog(app, 3);
		assertEquals("Your MSN account has been removed.", removed.message);
		assertFalse(app.getRegisteredServices().contains("live"));
		removed.onLeftSoftKey();
		app.getCurrentScreen().onRightSoftKey();
		assertTrue(app.getCurrentScreen() instanceof RosterScreen);
	}

	/** The accounts list marks the networks whose gateway has the account, as the gateways answer. */
	@Test
	public void marksTheAccountsTheGatewaysKeep() throws Exception {
		String user = Phone.newUserName();
		Peer other = new Peer(user, "secret", true);
		other.send("<iq type='set' id='gw' to='icq." + MainController.getDomain() + "'><query"
				+ " xmlns='jabber:iq:register'><username>bob</username><password>pw</password></query></iq>");
		other.waitFor("id='gw'");
		other.close();
		Phone.signIn(user, "secret", false, 1);
		MainController app = MainController.getInstance();
		app.openForm(19);
		waitForForm(app, null).onRightSoftKey();
		assertTrue(app.getRegisteredServices().contains("icq"));
	}

	/**
	 * Buzz settings: turning buzz on without a validated phone number starts the phone set-up;
	 * the country list and the number correction come from iplocation, the validation keeps the
	 * number, buzz is turned on, and "My phone number" then shows the number the server keeps.
	 */
	@Test
	public void setsUpAndValidatesThePhoneNumber() throws Exception {
		Phone.signIn(Phone.newUserName(), "secret", true, 1);
		final MainController app = MainController.getInstance();
		try {
			app.getPresence().phoneVerified = false;
			app.getPresence().allowBuzz = "False";
			app.openForm(1);
			ChatAccountForm form = (ChatAccountForm) app.getCurrentScreen();
			((CheckBoxItem) form.items[1]).setChecked(true);
			form.onLeftSoftKey();
			final ChatAccountForm setup = form;
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() {
					return app.getCurrentScreen() == setup && "Set up".equals(setup.leftText);
				}
			}, 10000);
			form.onLeftSoftKey();
			// Continents: Africa, Antarctica, Asia, Europe, ...
			((CheckableMenu) form.items[0]).setSelectedIndex(3);
			final Item continents = form.items[0];
			form.onLeftSoftKey();
			final ChatAccountForm countries = waitForForm(app, null);
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() {
					return countries.items[0] != continents;
				}
			}, 10000);
			// Austria, Belgium, France, Germany, Italy, Netherlands, ...
			((CheckableMenu) form.items[0]).setSelectedIndex(5);
			form.onLeftSoftKey();
			((TextInputField) form.items[1]).setText("06 1234 5678");
			form.onLeftSoftKey();
			final TextInputField[] confirm = new TextInputField[1];
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() {
					return app.getCurrentScreen() == countries && countries.items[1] instanceof TextInputField
							&& (confirm[0] = (TextInputField) countries.items[1]).getText().startsWith("+");
				}
			}, 10000);
			assertEquals("+31612345678", confirm[0].getText());
			form.onLeftSoftKey();
			StatusDialog registered = waitForDialog(app, 45);
			assertEquals("Your phone number has been registered.", registered.message);
			assertTrue(app.isBuzzEnabled());
			registered.onLeftSoftKey();

			app.getPresence().phoneNumber = "";
			app.getContactListScreen().onOptionChosen(new MenuItem(46, ""));
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() {
					return app.getCurrentScreen() instanceof ChatAccountForm;
				}
			}, 10000);
			assertEquals("+31612345678", app.getPresence().phoneNumber);
		} finally {
			app.getPresence().phoneVerified = false;
			app.getPresence().allowBuzz = "";
		}
	}

	/** The peer allows buzzes: buzz turned on in its account settings and a validated phone. */
	static Peer buzzablePeer() throws Exception {
		Peer peer = new Peer(Phone.newUserName(), "pw", true);
		peer.send("<iq type='set' id='ab'><query xmlns='jabber:iq:private'><nimbuzz"
				+ " xmlns='http://messenger.example/protocol/accountsettings'><allowbuzz>True</allowbuzz></nimbuzz></query></iq>");
		peer.send("<iq type='set' id='vp' to='validate." + MainController.getDomain() + "'><validate"
				+ " xmlns='http://nimbuzz.com/protocol/validate'><p cc='NL'>+31612345678</p></validate></iq>");
		peer.waitFor("id='vp'");
		return peer;
	}

	/**
	 * The contact menu's buzz entry asks for the message and sends it through the buzz service: a
	 * contact that takes buzzes gets it, one that does not is refused with the service's reason.
	 */
	@Test
	public void buzzesAContact() throws Exception {
		Peer bob = buzzablePeer();
		Peer carol = new Peer(Phone.newUserName(), "pw", true);
		Phone.signIn(Phone.newUserName(), "secret", true, 1);
		MainController app = MainController.getInstance();
		ContactActionRunner.setMode(4);
		app.getContactActionRunner().setContact(new RosterItem(carol.jid, "Carol", null, null, 0, null));
		app.getContactActionRunner().perform();
		Phone.enterText("Are you there?");
		StatusDialog refused = waitForDialog(app, 3);
		assertEquals("This contact does not accept buzzes.", refused.message);
		refused.onLeftSoftKey();

		app.getContactActionRunner().setContact(new RosterItem(bob.jid, "Bob", null, null, 0, null));
		app.getContactActionRunner().perform();
		Phone.enterText("Call me");
		assertEquals("Your buzz has been sent.", waitForDialog(app, 2).message);
		String got = bob.waitFor("Call me");
		assertTrue(got, got.indexOf("xmlns='http://nimbuzz.com/protocol/buzz'") != -1);
		app.goBack();
		bob.close();
		carol.close();
	}

	/**
	 * Signs in a new user with buzz allowed and Bob as a contact; Bob buzzes "Ring me" and the
	 * buzz is kept unread. The buzz count before it is returned.
	 */
	static int receiveBuzz(Peer bob) throws Exception {
		String user = Phone.newUserName();
		ChatMessage session = Phone.signIn(user, "secret", true, 1);
		final MainController app = MainController.getInstance();
		session.updateRosterItem(bob.jid, "Bob", 0, null);
		session.setAccountSetting("allowbuzz", "True");
		session.validatePhoneNumber("set", "+31612345678", null, "NL");
		final String jid = user + "@" + MainController.getDomain();
		final String bobJid = bob.jid;
		// The roster push comes after the settings were sent; they reach the services first.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.findContact(bobJid) != null;
			}
		}, 10000);
		Thread.sleep(300);
		ChatTest.nothingUnread();
		final int before = ChatMessage.getCount(3);
		app.clearNotifications();
		bob.send("<iq type='set' id='bz' to='buzz." + MainController.getDomain() + "'><buzz"
				+ " xmlns='http://nimbuzz.com/protocol/buzz' type='5'><recipient>" + jid
				+ "</recipient><message>Ring me</message></buzz></iq>");
		assertTrue(bob.waitFor("id='bz'"), bob.received().indexOf("type='result'") != -1);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return ChatMessage.getCount(3) == before + 1 && MainController.counts[1] == before + 1;
			}
		}, 10000);
		return before;
	}

	/**
	 * A buzz from a contact is kept as an unread buzz record with its text; opening it as the
	 * notification does shows it with the contact (dialog of the buzz's kind) and marks it read
	 * at the service, which tells the sender.
	 */
	@Test
	public void receivesABuzzAndMarksItRead() throws Exception {
		Peer bob = new Peer(Phone.newUserName(), "pw", true);
		final int before = receiveBuzz(bob);
		MainController app = MainController.getInstance();
		app.getContactListScreen().openNotification(false);
		StatusDialog shown = waitForDialog(app, 5);
		assertTrue(shown.message, shown.message.indexOf("Ring me") != -1);
		java.lang.reflect.Field text = DialogBody.class.getDeclaredField("text");
		text.setAccessible(true);
		assertEquals("Bob buzzed you:\n\nRing me", text.get(StatusDialog.getDialog(shown)));
		assertEquals(before, ChatMessage.getCount(3));
		bob.waitFor("xmlns='http://nimbuzz.com/protocol/buzz-status'");
		shown.onRightSoftKey();
		// Read, the buzz no longer counts and its notice is gone: nothing opens it again.
		app.goHome();
		assertEquals(0, MainController.counts[1]);
		assertEquals(-1, MainController.lastNotification);
		app.getContactListScreen().openNotification(false);
		assertTrue(app.getCurrentScreen() == app.getContactListScreen());
		bob.close();
	}

	/** A buzz read from the "Missed calls" list is marked read at the service, as from its notice. */
	@Test
	public void marksABuzzReadFromTheMissedCallsList() throws Exception {
		Peer bob = new Peer(Phone.newUserName(), "pw", true);
		receiveBuzz(bob);
		MainController app = MainController.getInstance();
		app.openRecordList(3, true);
		RecordListScreen list = (RecordListScreen) app.getCurrentScreen();
		java.util.Vector entries = (java.util.Vector) ChatTest.field(RecordListScreen.class, "entries").get(list);
		for (int i = 0; i < entries.size(); i++) {
			if (bob.jid.equals(((ChatMessage) entries.elementAt(i)).body)) {
				list.focusIndex = i;
			}
		}
		list.onMenuRequested();
		bob.waitFor("xmlns='http://nimbuzz.com/protocol/buzz-status'");
		app.goHome();
		bob.close();
	}

	/**
	 * A call request from a contact shows the request over the screen; declining it is answered
	 * with a cancel that takes the request away. Calling the contact then shows the waiting
	 * screen; the call service passes the request on, naming this user as the caller, and, once
	 * the contact has answered, cancels the call (no call can be placed), which shows that the
	 * contact cannot be called.
	 */
	@Test
	public void callsAContactAndAnswersACallRequest() throws Exception {
		Peer bob = new Peer(Phone.newUserName(), "pw", true);
		String user = Phone.newUserName();
		ChatMessage session = Phone.signIn(user, "secret", true, 1);
		final MainController app = MainController.getInstance();
		final String bobJid = bob.jid;
		session.updateRosterItem(bobJid, "Bob", 0, null);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.findContact(bobJid) != null;
			}
		}, 10000);
		bob.send("<iq type='set' id='call' to='rp." + MainController.getDomain() + "'><rp xmlns='http://nimbuzz.com/protocol/rp'>"
				+ "<initiator type='nimbuzz'>" + bobJid + "</initiator><recipient type='nimbuzz'>" + user + "@"
				+ MainController.getDomain() + "</recipient></rp></iq>");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.getRequestHandler() != null;
			}
		}, 10000);
		// The request's decline key: the service answers the decline and the caller with cancels.
		session.onOverlayRightKey(0);
		String answer = bob.waitFor("id='call'");
		assertTrue(answer, answer.indexOf("response='cancel'") != -1);
		// The cancel to this side comes with it; it is handled before the call below.
		Thread.sleep(500);
		assertEquals(null, app.getRequestHandler());

		bob.clear();
		ContactActionRunner.setMode(2);
		app.getContactActionRunner().setContact(new RosterItem(bob.jid, "Bob", null, null, 0, null));
		app.getContactActionRunner().perform();
		assertEquals(59, StatusDialog.getMode((StatusDialog) app.getCurrentScreen()));
		String got = bob.waitFor("</rp>");
		assertTrue(got, got.indexOf("<initiator type='nimbuzz'>" + user + "@") != -1);
		assertEquals(59, StatusDialog.getMode((StatusDialog) app.getCurrentScreen()));
		decline(bob);
		// The service's cancel: the waiting dialog gives way to "cannot be called" (61), OK closes it.
		waitForDialog(app, 61).onRightSoftKey();
		assertTrue(app.getCurrentScreen() instanceof RosterScreen);

		// Call from the chat with Bob waits the same way; closing "cannot be called" shows the chats.
		ContactActionRunner.setMode(1);
		app.getContactActionRunner().setContact(app.findContact(bobJid));
		app.getContactActionRunner().perform();
		bob.clear();
		app.getChatsScreen().onOptionChosen(new MenuItem(6, "Call"));
		waitForDialog(app, 59);
		decline(bob);
		waitForDialog(app, 61).onRightSoftKey();
		assertTrue(app.getCurrentScreen() == app.getChatsScreen());
		bob.close();
	}

	/** The peer declines the last call request passed on to it: the service cancels the call. */
	static void decline(Peer peer) throws Exception {
		String got = peer.waitFor("</rp>");
		String id = got.substring(got.lastIndexOf("<iq", got.lastIndexOf("</rp>"))).replaceAll("(?s).*? id='([^']*)'.*", "$1");
		peer.clear();
		peer.send("<iq type='result' id='" + id + "' to='rp." + MainController.getDomain() + "'><rp"
				+ " xmlns='http://nimbuzz.com/protocol/rp' response='reject'/></iq>");
	}

	/**
	 * A group call waits (dialog 63) while both peers get the call request; once Bob declines,
	 * the service's cancel shows that the call could not be set up (62).
	 */
	static StatusDialog declinedGroupCall(MainController app, Peer bob, Peer carol) throws Exception {
		waitForDialog(app, 63);
		carol.waitFor("</rp>");
		carol.clear();
		decline(bob);
		return waitForDialog(app, 62);
	}

	/**
	 * The Friends group's calls with two friends that can take a call (voice-v1) send one call
	 * request to both: Messages > Free call, whose "could not be set up" Call key tries again,
	 * the group's Call and Messages > Call (once the phone number is validated), and Group call
	 * in the group's chat, within the service's size of a call. With no one that can take a call
	 * the group cannot be called.
	 */
	@Test
	public void callsTheContactsOfAGroup() throws Exception {
		Peer bob = new Peer(Phone.newUserName(), "pw", true);
		Peer carol = new Peer(Phone.newUserName(), "pw", true);
		MainController.getInstance().refreshRoster();
		Phone.signIn(Phone.newUserName(), "secret", true, 1);
		final MainController app = MainController.getInstance();
		ContactListTest.befriend(bob, "Bob", null);
		ContactListTest.befriend(carol, "Carol", null);
		final BuddyGroup friends = app.findGroup(ChatMessage.getText(RosterScreen.TEXT_10004));
		bob.send("<presence><c xmlns='http://jabber.org/protocol/caps' node='peer' ver='1' ext='voice-v1'/></presence>");
		carol.send("<presence><c xmlns='http://jabber.org/protocol/caps' node='peer' ver='1' ext='voice-v1'/></presence>");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return ChatMessage.filterContacts(friends.getContacts(), true, new String[] {ChatMessage.voiceFeatureV1}, true)
						.size() == 2 && app.getPresence().maxParticipants == 5;
			}
		}, 10000);
		RosterScreen list = app.getContactListScreen();
		list.onOptionChosen(new MenuItem(106, "Free call"));
		declinedGroupCall(app, bob, carol).onLeftSoftKey();
		declinedGroupCall(app, bob, carol).onRightSoftKey();
		try {
			app.getPresence().phoneVerified = true;
			list.setPayload(friends);
			list.onOptionChosen(new MenuItem(92, "Call"));
			declinedGroupCall(app, bob, carol).onRightSoftKey();
			list.setPayload(app.findContact(bob.jid));
			list.onOptionChosen(new MenuItem(107, "Call"));
			declinedGroupCall(app, bob, carol).onRightSoftKey();
		} finally {
			app.getPresence().phoneVerified = false;
		}
		assertTrue(app.getCurrentScreen() == list);

		ContactActionRunner.setMode(1);
		app.getContactActionRunner().setItem(friends);
		app.getContactActionRunner().perform();
		app.getChatsScreen().onOptionChosen(new MenuItem(7, "Group call"));
		declinedGroupCall(app, bob, carol).onRightSoftKey();
		assertTrue(app.getCurrentScreen() == app.getChatsScreen());
		// Leaves the Friends room, which another test creates.
		app.getChatsScreen().removeSelected(false);

		bob.send("<presence/>");
		carol.send("<presence/>");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !friends.hasVoiceContacts();
			}
		}, 10000);
		list.onOptionChosen(new MenuItem(106, "Free call"));
		assertEquals("No one in this group can be called.", waitForDialog(app, 2).message);
		app.goHome();
		bob.close();
		carol.close();
	}
}
