package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The own and other users' profiles (stubs/prosody-modules/mod_profile.lua, mod_uprofile.lua),
 * the account's e-mail (mod_register_email.lua), and the settings screens with their store.
 */
public class ProfileAndSettingsTest {

	@Test
	public void editsTheOwnProfileAndShowsAContacts() throws Exception {
		Peer peer = new Peer(Phone.newUserName(), "secret", true);
		peer.send("<iq type='set' id='ps' to='uprofile." + MainController.getDomain() + "'>"
				+ "<profile xmlns='http://jabber.org/protocol/profile'><x xmlns='jabber:x:data' type='submit'>"
				+ "<field var='gender'><value>female</value></field>"
				+ "<field var='locality'><value>Utrecht</value></field></x></profile></iq>");
		peer.waitFor("id='ps'");
		String user = Phone.newUserName();
		Phone.signIn(user, "secret", true, 1);
		final MainController app = MainController.getInstance();

		// My account -> My profile: the editor (form 10), saved with the left soft key.
		ListScreen editor = openFrom(app, 48);
		((TextInputField) editor.items[1]).setText("7");
		((TextInputField) editor.items[2]).setText("8");
		((TextInputField) editor.items[3]).setText("1999");
		((CheckBoxItem) editor.items[7]).setChecked(true);
		((TextInputField) editor.items[10]).setText("Berlin");
		editor.onLeftSoftKey();
		String got = "";
		for (int i = 0; i < 50 && got.indexOf("<value>Berlin</value>") == -1; i++) {
			Thread.sleep(100);
			peer.clear();
			peer.send("<iq type='get' id='pg' to='" + user + "@" + MainController.getDomain() + "'>"
					+ "<profile xmlns='http://jabber.org/protocol/profile'/></iq>");
			got = peer.waitFor("</iq>");
		}
		assertTrue(got.indexOf("<value>1999</value>") != -1 && got.indexOf("<value>female</value>") != -1);

		// The editor opened again shows what the server keeps.
		editor = openFrom(app, 48);
		assertEquals("1999", ((TextInputField) editor.items[3]).getText());
		assertTrue(((CheckBoxItem) editor.items[7]).isChecked());
		app.goBack();

		// A contact's profile, read-only (form 5).
		final ListScreen list = app.getCurrentScreen();
		app.openByJid(peer.jid, 1);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.getCurrentScreen() instanceof FormScreen && app.getCurrentScreen() != list;
			}
		}, 10000);
		java.lang.reflect.Field payload = FormScreen.class.getDeclaredField("payload");
		payload.setAccessible(true);
		UserProfile shown = (UserProfile) payload.get(app.getCurrentScreen());
		assertEquals("Utrecht", shown.localityName);
		assertEquals(peer.jid, shown.profileContact.jid);
		peer.close();
	}

	@Test
	public void changesTheAccountsEmail() throws Exception {
		Phone.signIn(Phone.newUserName(), "secret", true, 1);
		final MainController app = MainController.getInstance();
		ListScreen form = openFrom(app, 47);
		assertEquals("", ((TextInputField) form.items[1]).getText());
		((TextInputField) form.items[1]).setText("someone@example.org");
		form.onLeftSoftKey();
		// The progress dialog gives way to the notice that the address was changed.
		final ListScreen progress = app.getCurrentScreen();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.getCurrentScreen() instanceof StatusDialog && app.getCurrentScreen() != progress;
			}
		}, 10000);
		app.goBack();
		form = openFrom(app, 47);
		assertEquals("someone@example.org", ((TextInputField) form.items[1]).getText());
		app.goBack();
	}

	/**
	 * The requests with a start in the program: the phone book read from the device is backed up
	 * on phonebook.<domain> (mod_phonebook.lua) and listed by Phone book, and "invite friends"
	 * (from My account, Contacts or a phone-book number) gets its languages from invite.<domain>
	 * (mod_invite.lua) for the invitation, whose sending is answered with "sent" (dialog 53).
	 */
	@Test
	public void backsUpThePhoneBookAndAsksTheInviteLanguages() throws Exception {
		String user = Phone.newUserName();
		Phone.signIn(user, "secret", true, 1);
		final MainController app = MainController.getInstance();
		final RosterScreen list = app.getContactListScreen();
		app.goHome();
		// What PhoneBookReader hands on after reading the device's book.
		list.onPackets(new Contact[] {new Contact("Ann", "Lee", new String[] {"+3161234"}, new int[] {2})});
		Peer self = new Peer(user, "secret", false);
		String got = "";
		for (int i = 0; i < 50 && got.indexOf("+3161234") == -1; i++) {
			Thread.sleep(100);
			self.clear();
			self.send("<iq type='get' id='pb' to='phonebook." + MainController.getDomain() + "'>"
					+ "<query xmlns='nimbuzz:phonebook'><phonebook name='phone book'/></query></iq>");
			got = self.waitFor("</iq>");
		}
		assertTrue(got, got.indexOf("<givenname>Ann</givenname>") != -1 && got.indexOf("+3161234") != -1);
		self.close();

		// Phone book lists the kept number; its Invite friends fills the invitation's number.
		final ListScreen book = openSettings(app, 9);
		book.onOptionChosen(new MenuItem(2, ""));
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.getCurrentScreen() != book && !(app.getCurrentScreen() instanceof StatusDialog);
			}
		}, 10000);
		ListScreen invitation = app.getCurrentScreen();
		assertEquals("+3161234", ((TextInputField) invitation.items[0]).getText());
		// Picking a language sends it; the progress gives way to "sent".
		invitation.setFocusIndex(2);
		invitation.onMenuRequested();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.getCurrentScreen() instanceof StatusDialog && StatusDialog.getMode((StatusDialog) app.getCurrentScreen()) == 53;
			}
		}, 10000);
		// My account's Invite friends and Contacts' Invite a friend open the invitation, empty.
		assertEquals("+", ((TextInputField) openFrom(app, 96).items[0]).getText());
		assertEquals("+", ((TextInputField) openFrom(app, 52).items[0]).getText());
	}

	/**
	 * Each settings screen saved with its left soft key: what the next start reads from the
	 * settings store (loadSettings) holds the change, also after the buzz screen left the buzz
	 * setting unknown (a new account has none on the server).
	 */
	@Test
	public void keepsEachSettingsScreensChangesInTheStore() throws Exception {
		Phone.signIn(Phone.newUserName(), "secret", true, 1);
		final MainController app = MainController.getInstance();
		MainController was = app.getSettings();
		boolean sounds0 = was.playSounds;
		int[] ints0 = {was.chatVolume, was.chatVibration, was.connectionMode, was.listTextSize};
		String camera0 = was.cameraResolution;
		try {
			openFrom(app, 41); // buzz
			app.goBack();
			ListScreen s = openSettings(app, 36); // general
			boolean sounds = !((CheckBoxItem) s.items[1]).isChecked();
			((CheckBoxItem) s.items[1]).setChecked(sounds);
			s.onLeftSoftKey();
			assertEquals(sounds, ChatMessage.loadSettings().playSounds);

			s = openSettings(app, 50); // chat alerts: volume 30, vibration 400 ms
			((SegmentedBar) s.items[1]).setValue(3);
			((SegmentedBar) s.items[2]).setValue(2);
			s.onLeftSoftKey();
			assertEquals(30, ChatMessage.loadSettings().chatVolume);
			assertEquals(400, ChatMessage.loadSettings().chatVibration);

			s = openSettings(app, 43); // connection: HTTP binding
			((CheckBoxItem) s.items[1]).setChecked(false);
			((CheckBoxItem) s.items[2]).setChecked(true);
			((CheckBoxItem) s.items[3]).setChecked(false);
			s.onLeftSoftKey();
			assertEquals(2, ChatMessage.loadSettings().connectionMode);

			s = openSettings(app, 37); // display: large fonts, which the lists then use
			for (int i = 1; i <= 3; i++) {
				((CheckBoxItem) s.items[i]).setChecked(i == 3);
			}
			s.onLeftSoftKey();
			assertEquals(3, ChatMessage.loadSettings().listTextSize);
			assertEquals(3, ChatMessage.getItemTextSize());
			assertTrue(app.getCurrentScreen() == app.getContactListScreen());
			assertEquals(ChatMessage.plainFontFor(3), app.getContactListScreen().font);

			System.setProperty("video.snapshot.encodings", "encoding=jpeg&width=160&height=120 encoding=jpeg&width=640&height=480");
			app.openSettings(10); // camera: the larger picture
			s = app.getCurrentScreen();
			((CheckBoxItem) s.items[0]).setChecked(false);
			((CheckBoxItem) s.items[2]).setChecked(true);
			s.onLeftSoftKey();
			assertEquals("encoding=jpeg&width=640&height=480", ChatMessage.loadSettings().cameraResolution);

			// Statistics: the counters grow with the traffic; reset (confirmed) starts them again.
			app.getTransferStats().recordId += 5000;
			s = openSettings(app, 44);
			s.onLeftSoftKey();
			s.leftKeyPressed(7);
			assertEquals(0, ChatMessage.loadByteCount().recordId);

			// About: the descriptor's Copyright is shown.
			s = openSettings(app, 42);
			java.lang.reflect.Field text = TextItem.class.getDeclaredField("text");
			text.setAccessible(true);
			boolean copyright = false;
			for (int i = 0; i < s.items.length; i++) {
				copyright |= s.items[i] instanceof TextItem
						&& "(c) the project's developers".equals(text.get(s.items[i]));
			}
			assertTrue(copyright);
			s.onRightSoftKey();
		} finally {
			was.playSounds = sounds0;
			was.chatVolume = ints0[0];
			was.chatVibration = ints0[1];
			was.connectionMode = ints0[2];
			was.listTextSize = ints0[3];
			was.cameraResolution = camera0;
			ChatMessage.saveSettings(was);
		}
	}

	/**
	 * The general options take effect: a contact's changed status is noted in its chat, typing
	 * notices can be turned off, and offline contacts can be hidden from the contact list.
	 */
	@Test
	public void generalOptionsTakeEffect() throws Exception {
		Peer bob = ContactListTest.signInWithFriend("Work");
		final MainController app = MainController.getInstance();
		final RosterItem c = app.findContact(bob.jid);
		app.getContactActionRunner().setItem(c);
		ContactActionRunner.setMode(1);
		app.getContactActionRunner().perform();
		ListScreen s = openSettings(app, 36);
		((CheckBoxItem) s.items[0]).setChecked(true);
		((CheckBoxItem) s.items[2]).setChecked(false);
		((CheckBoxItem) s.items[6]).setChecked(true);
		s.onLeftSoftKey();
		try {
			bob.send("<presence><show>away</show></presence>");
			ChatTest.waitForRow(c, "Bob changed status.");
			bob.send("<message to='" + app.getBareJid() + "' type='chat'>"
					+ "<composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
			bob.send("<message to='" + app.getBareJid() + "' type='chat'><body>hi</body></message>");
			ChatTest.waitForRow(c, "hi");
			assertTrue(ChatTest.rows(c).indexOf("typing") == -1);
			final BuddyGroup work = app.findGroup("Work");
			assertTrue(work.getVisibleContacts().contains(c));
			bob.send("<presence type='unavailable'/>");
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() {
					return !c.isOnline() && !work.getVisibleContacts().contains(c);
				}
			}, 5000);
		} finally {
			app.getSettings().showStatusMessages = false;
			app.getSettings().showTypingNotices = true;
			app.getSettings().hideOfflineContacts = false;
			app.onSettingsChanged();
			bob.close();
		}
	}

	private static ListScreen openSettings(final MainController app, int menuId) {
		app.goHome();
		app.getContactListScreen().onOptionChosen(new MenuItem(menuId, ""));
		return app.getCurrentScreen();
	}

	/** Chooses a contact-list menu entry and waits for the screen that the server's answer opens. */
	private static ListScreen openFrom(final MainController app, int menuId) throws Exception {
		final ListScreen list = app.getContactListScreen();
		app.goHome();
		list.onOptionChosen(new MenuItem(menuId, ""));
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				ListScreen s = app.getCurrentScreen();
				return s != list && !(s instanceof StatusDialog) && s.items != null;
			}
		}, 10000);
		return app.getCurrentScreen();
	}

	/** My account -> Help: the help text in a dialog that stays until its Back returns to the contact list. */
	@Test
	public void showsTheHelpTextAndGoesBack() throws Exception {
		Phone.signIn(Phone.newUserName(), "secret", true, 1);
		MainController app = MainController.getInstance();
		ListScreen help = openSettings(app, 45);
		assertTrue(((StatusDialog) help).message.startsWith("Use the arrow keys"));
		Thread.sleep(2500);
		assertTrue(app.getCurrentScreen() == help);
		help.onLeftSoftKey();
		assertTrue(app.getCurrentScreen() == app.getContactListScreen());
	}

	/** About -> Contact us: the link's address is handed to the phone, which shows it. */
	@Test
	public void contactUsHandsTheAddressToThePhone() throws Exception {
		final StringBuffer shown = new StringBuffer();
		org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				shown.append(text);
			}
		});
		Phone.signIn(Phone.newUserName(), "secret", true, 1);
		openSettings(MainController.getInstance(), 42).onMenuRequested();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return shown.toString().endsWith("/contact_us");
			}
		}, 5000);
	}
}
