package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * A user's first jobs as LoginForm, LoginTask, the connection dialogs and the session join them,
 * against the server from stubs/: wrong password, remembered account, refused name, password by
 * SMS, connection method, lost connection and sign-out.
 */
public class LoginJobsTest {

	private static boolean dialogShown(MainController app, int mode) {
		return app.getCurrentScreen() instanceof StatusDialog
				&& StatusDialog.getMode((StatusDialog) app.getCurrentScreen()) == mode;
	}

	private static boolean signedIn(MainController app, ChatMessage session) {
		return app.getSession() == session && app.isSessionActive() && MainController.connected
				&& app.getCurrentScreen() instanceof RosterScreen;
	}

	/** LoginForm's account form for an existing (or new) account, with its fields filled. */
	private static LoginForm accountForm(boolean newAccount, String user, String password) {
		LoginForm.setNewAccount(newAccount);
		LoginForm form = new LoginForm(2);
		form.reset();
		((TextInputField) form.items[1]).setText(user);
		((TextInputField) form.items[2]).setText(password);
		if (newAccount) {
			((TextInputField) form.items[3]).setText(password);
		}
		return form;
	}

	/** A new account, then another one, which becomes the stored account the form compares with. */
	private static String existingAccount() throws Exception {
		String user = Phone.newUserName();
		Phone.signIn(user, "secret", true, 1).endSession();
		// Another account is the stored one, so the form signs in again rather than returning.
		Phone.signIn(Phone.newUserName(), "secret", true, 1).endSession();
		return user;
	}

	/**
	 * The server refuses the password: LoginTask's login ends in the sign-in failed notice, and
	 * the session's stream is closed.
	 */
	@Test
	public void wrongPasswordShowsTheSignInFailedNotice() throws Exception {
		final String user = Phone.newUserName();
		Phone.signIn(user, "secret", true, 1).endSession();
		final MainController app = MainController.getInstance();
		ChatMessage session = new ChatMessage(user, "wrong", user, null, false);
		ChatMessage.setTransportType(session, 1);
		app.applySession(session, false);
		app.openScreen((LoginForm) null, true);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return dialogShown(app, 18);
			}
		}, 10000);
		assertFalse(app.isSessionActive());
		Field transport = ChatMessage.class.getDeclaredField("activeTransport");
		transport.setAccessible(true);
		try {
			((Connection) transport.get(session)).writeText(" ");
			fail("the stream of the refused sign-in is still open");
		} catch (IOException closed) {
		}
		app.goHome();
	}

	/**
	 * "I am new" with a name that is taken, even with that account's own password: the taken-name
	 * notice, and nothing signs in.
	 */
	@Test
	public void aTakenNameIsReported() throws Exception {
		final String user = existingAccount();
		final MainController app = MainController.getInstance();
		// Looked up before the sign-in starts: ChatMessage.getText is not safe for two threads.
		final String taken = ChatMessage.getText(RosterScreen.TEXT_6049);
		accountForm(true, user, "secret").onLeftSoftKey();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return dialogShown(app, 3) && taken.equals(((StatusDialog) app.getCurrentScreen()).message);
			}
		}, 10000);
		assertFalse(app.isSessionActive());
		app.goHome();
	}

	/**
	 * Signing in from the account form runs LoginTask; the contact list gets the roster again and
	 * the account is stored, so the next start asks for that account's password.
	 */
	@Test
	public void signInFromTheFormIsRememberedForTheNextStart() throws Exception {
		final String user = existingAccount();
		final MainController app = MainController.getInstance();
		final ChatMessage session = new ChatMessage(user, "secret", user, null, false);
		app.applySession(session, false);
		app.openScreen((LoginForm) null, true);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return signedIn(app, session);
			}
		}, 15000);
		assertSame(app, ChatMessage.getRosterListener(session));
		ChatMessage stored = ChatMessage.loadAccount();
		assertEquals(user, stored.nickname);
		assertEquals("secret", stored.password);
		session.endSession();
		app.showFirstScreen();
		assertEquals(user, app.getSession().nickname);
		assertTrue(app.getCurrentScreen() instanceof LoginForm);
		// With the general option "Sign in automatically" the start signs in without asking.
		SettingsScreen general = new SettingsScreen(1, app);
		general.reset();
		((CheckBoxItem) general.items[3]).setChecked(true);
		general.applySettings();
		app.showFirstScreen();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.isSessionActive() && app.getCurrentScreen() instanceof RosterScreen;
			}
		}, 15000);
		assertEquals(user, app.getSession().nickname);
		app.getSession().endSession();
		app.getSettings().autoSignIn = false;
		ChatMessage.saveSettings(app.getSettings());
	}

	/** The new-account form refuses an empty name and a name with a space; nothing signs in. */
	@Test
	public void theNewAccountFormRefusesBadNames() throws Exception {
		final MainController app = Phone.start();
		ChatMessage before = app.getSession();
		String[] names = {"", "two words"};
		for (int i = 0; i < names.length; i++) {
			accountForm(true, names[i], "secret").onLeftSoftKey();
			assertTrue(dialogShown(app, 3));
			assertSame(before, app.getSession());
			app.goHome();
		}
	}

	/** Asks the password page from LoginForm's phone state and waits for the text shown. */
	private static void askPasswordBySms(final MainController app, String phone, int text) throws Exception {
		LoginForm form = new LoginForm(4);
		form.reset();
		((TextInputField) form.items[1]).setText(phone);
		final String shown = ChatMessage.getText(text);
		form.onLeftSoftKey();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return dialogShown(app, 3) && shown.equals(((StatusDialog) app.getCurrentScreen()).message);
			}
		}, 10000);
		app.goHome();
	}

	/**
	 * The password page (mod_password_sms) answers from the numbers the server keeps: a number
	 * an account validated gets the reply, any other the error.
	 */
	@Test
	public void passwordBySmsShowsThePagesAnswer() throws Exception {
		ChatMessage session = Phone.signIn(Phone.newUserName(), "secret", true, 1);
		final MainController app = MainController.getInstance();
		String phone = "+49" + (System.currentTimeMillis() % 10000000000L);
		session.validatePhoneNumber("set", phone, null, "DE");
		Thread.sleep(1000);
		session.endSession();
		askPasswordBySms(app, phone, RosterScreen.PASSWORD_REQUEST_REPLY);
		askPasswordBySms(app, "+99" + (System.currentTimeMillis() % 10000000000L), RosterScreen.PASSWORD_REQUEST_ERROR);
	}

	/**
	 * The connection setting (HTTP binding) reaches the session the account form builds; the
	 * connection-choice dialog then signs in over the transport chosen (TCP).
	 */
	@Test
	public void connectionSettingAndChoiceDialogPickTheTransport() throws Exception {
		final String user = existingAccount();
		final MainController app = MainController.getInstance();
		int mode = app.getSettings().connectionMode;
		SettingsScreen settings = new SettingsScreen(7, app);
		settings.reset();
		((CheckBoxItem) settings.items[1]).setChecked(false);
		((CheckBoxItem) settings.items[2]).setChecked(true);
		((CheckBoxItem) settings.items[3]).setChecked(false);
		settings.applySettings();
		assertEquals(2, app.getSettings().connectionMode);
		accountForm(false, user, "secret").onLeftSoftKey();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.isSessionActive() && app.getCurrentScreen() instanceof RosterScreen;
			}
		}, 15000);
		assertEquals(2, app.getSession().getTransportType());
		app.getSession().endSession();
		// LoginTask gave up over HTTP binding: the choice dialog for that setting, then TCP.
		app.updateStatus(2, 2);
		assertTrue(dialogShown(app, 10));
		StatusDialog choice = (StatusDialog) app.getCurrentScreen();
		choice.setFocusedItem(choice.items[1]);
		choice.onMenuRequested();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.isSessionActive() && app.getCurrentScreen() instanceof RosterScreen;
			}
		}, 15000);
		assertEquals(1, app.getSession().getTransportType());
		// The connection screen shows the setting (HTTP binding), not the transport of the moment.
		settings = new SettingsScreen(7, app);
		settings.reset();
		assertTrue(((CheckBoxItem) settings.items[2]).isChecked());
		assertFalse(((CheckBoxItem) settings.items[1]).isChecked());
		app.getSession().endSession();
		app.getSettings().connectionMode = mode;
		ChatMessage.saveSettings(app.getSettings());
	}

	/** The descriptor's properties, which each connection attempt reads (Server-Port). */
	private static Attributes descriptor() throws Exception {
		Field jad = Common.class.getDeclaredField("jad");
		jad.setAccessible(true);
		return ((Manifest) jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
	}

	/**
	 * Direct (TCP) chosen and TCP refused: LoginTask's attempt ends at once in the choice dialog
	 * after a failed direct connection.
	 */
	@Test
	public void aRefusedDirectConnectionOffersTheChoiceAtOnce() throws Exception {
		final MainController app = Phone.start();
		int mode = app.getSettings().connectionMode;
		app.getSettings().connectionMode = 1;
		// TCP is unreachable for this phone only: the descriptor's port is one nothing listens on.
		Attributes properties = descriptor();
		String port = properties.getValue("Server-Port");
		properties.putValue("Server-Port", "1");
		try {
			String user = Phone.newUserName();
			ChatMessage session = new ChatMessage(user, "secret", user, null, false);
			ChatMessage.setTransportType(session, 1);
			app.applySession(session, false);
			app.openScreen((LoginForm) null, true);
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() {
					return dialogShown(app, 9);
				}
			}, 5000);
		} finally {
			properties.putValue("Server-Port", port);
			app.getSettings().connectionMode = mode;
		}
		app.goHome();
	}

	/**
	 * The stream ends without a sign-out, with the contact list or another screen shown: the app
	 * is marked disconnected and signs in again, leaving the screen and the Back history as they
	 * were.
	 */
	/** The session's connection is lost; the program notices it and signs in again. */
	static void losesTheConnectionAndSignsInAgain(ChatMessage session) throws Exception {
		final MainController app = MainController.getInstance();
		session.closeSession();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return MainController.getState() != 0;
			}
		}, 5000);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return MainController.getState() == 0 && app.isSessionActive() && MainController.connected;
			}
		}, 10000);
	}

	@Test
	public void lostConnectionSignsInAgain() throws Exception {
		final ChatMessage session = Phone.signIn(Phone.newUserName(), "secret", true, 1);
		final MainController app = MainController.getInstance();
		// The contact list is on screen with its menu closed (a test before may have left it open).
		app.getContactListScreen().menuOpen = false;
		for (int i = 0; i < 2; i++) {
			if (i == 1) {
				// Then with another screen shown: the connection settings.
				app.openSettings(7);
			}
			ListScreen shown = app.getCurrentScreen();
			losesTheConnectionAndSignsInAgain(session);
			// The sign-in's last step would be the contact list.
			Thread.sleep(500);
			assertSame(shown, app.getCurrentScreen());
		}
		app.goBack();
		assertTrue(app.getCurrentScreen() instanceof RosterScreen);
		session.endSession();
	}

	/**
	 * The lost connection is taken up with another screen shown and the server unreachable at the
	 * first attempt, over TCP and over HTTP binding: the attempts go on until the phone signs in
	 * again.
	 */
	@Test
	public void anUnreachableServerIsTriedAgain() throws Exception {
		for (int transport = 1; transport <= 2; transport++) {
			final ChatMessage session = Phone.signIn(Phone.newUserName(), "secret", true, transport);
			final MainController app = MainController.getInstance();
			app.openSettings(7);
			Attributes properties = descriptor();
			String name = transport == 1 ? "Server-Port" : "Http-Bind-Url";
			String value = properties.getValue(name);
			properties.putValue(name, transport == 1 ? "1" : "http://127.0.0.1:1/http-bind");
			try {
				session.closeSession();
				// The first attempt, 500 ms after the loss, is refused at once.
				Thread.sleep(1500);
				assertFalse(app.isSessionActive());
			} finally {
				properties.putValue(name, value);
			}
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() {
					return MainController.getState() == 0 && app.isSessionActive() && MainController.connected;
				}
			}, 10000);
			session.endSession();
		}
	}

	/**
	 * The server ends the stream (here after a stanza it cannot parse): the old connection is
	 * closed before the new sign-in (its socket is not left half open), so it takes no writes.
	 */
	@Test
	public void theServerEndingTheStreamClosesTheOldConnection() throws Exception {
		final ChatMessage session = Phone.signIn(Phone.newUserName(), "secret", true, 1);
		final Field active = ChatMessage.class.getDeclaredField("activeTransport");
		active.setAccessible(true);
		final Connection old = (Connection) active.get(session);
		old.writeText("<iq></message>");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() throws Exception {
				return active.get(session) != old && MainController.getState() == 0 && MainController.connected;
			}
		}, 10000);
		try {
			old.writeText(" ");
			fail("the old connection is still open");
		} catch (IOException e) {
			// closed
		}
		session.endSession();
	}

	/**
	 * The server drops the socket (a reset) before the stream is closed: the closing tag cannot be
	 * written, and the socket is closed all the same.
	 */
	@Test
	public void aDroppedSocketIsClosedAllTheSame() throws Exception {
		Phone.start();
		Attributes properties = descriptor();
		String port = properties.getValue("Server-Port");
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		properties.putValue("Server-Port", Integer.toString(server.getLocalPort()));
		Connection connection;
		try {
			connection = new Connection(new SocketTransport(), null);
		} finally {
			properties.putValue("Server-Port", port);
		}
		Socket dropped = server.accept();
		dropped.setSoLinger(true, 0);
		dropped.close();
		server.close();
		Thread.sleep(300);
		connection.disconnect();
		Field in = Connection.class.getDeclaredField("inputStream");
		in.setAccessible(true);
		try {
			((InputStream) in.get(connection)).available();
			fail("the socket is still open");
		} catch (IOException e) {
			// closed
		}
	}

	/** Signing out (what the menu's exit does first) is not taken for a lost connection. */
	@Test
	public void signOutIsNotALostConnection() throws Exception {
		ChatMessage session = Phone.signIn(Phone.newUserName(), "secret", true, 1);
		session.endSession();
		Thread.sleep(1500);
		assertEquals(0, MainController.getState());
		assertTrue(MainController.connected);
	}

	/** A stored message (type normal) is a notification, not a lost connection: no new sign-in. */
	@Test
	public void aStoredMessageIsNotALostConnection() throws Exception {
		Peer bob = ContactListTest.signInWithFriend("Work");
		final MainController app = MainController.getInstance();
		final ChatMessage session = app.getSession();
		app.getContactListScreen().menuOpen = false;
		// As when the contact list is shown: it is the session's chat view (told of new messages).
		session.setContactListView(app.getContactListScreen());
		final int before = ChatMessage.getCount(1);
		for (int i = 0; i < 2; i++) {
			bob.send("<message to='" + app.getBareJid() + "' type='normal'><body>note " + i + "</body></message>");
		}
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return ChatMessage.getCount(1) >= before + 2;
			}
		}, 5000);
		for (int i = 0; i < 15; i++) {
			assertEquals(0, MainController.getState());
			assertTrue(signedIn(app, session));
			Thread.sleep(100);
		}
		session.endSession();
		bob.close();
	}
}
