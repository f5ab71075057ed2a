package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the program once per test run the way the README's headless start does: the MIDlet in
 * MicroEmulator without a window, with the descriptor's settings pointing at the server from stubs/.
 */
final class Phone {

	interface Condition {
		boolean holds() throws Exception;
	}

	private static boolean started;
	/** The screen the start led to, after the splash: the login screen. */
	static ListScreen firstScreen;

	static synchronized MainController start() throws Exception {
		if (!started) {
			started = true;
			Headless.main(new String[] {"--propertiesjad", "src/main/jad/client.jad", "--appclassloader", "system",
					"com.nimbuzz.Nimbuzz"});
			waitFor(new Condition() {
				public boolean holds() {
					return MainController.getInstance() != null
							&& MainController.getInstance().getCurrentScreen() != null;
				}
			}, 20000);
			firstScreen = MainController.getInstance().getCurrentScreen();
		}
		return MainController.getInstance();
	}

	static void waitFor(Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Signs in the way LoginForm's account form does (a new account registers first), over the
	 * transport given (1 TCP, 2 HTTP binding), and waits for the contact list.
	 */
	static ChatMessage signIn(final String user, String password, boolean newAccount, int transport)
			throws Exception {
		final MainController app = start();
		waitFor(new Condition() {
			public boolean holds() {
				return !(app.getCurrentScreen() instanceof StatusDialog) && app.getCurrentScreen() != null;
			}
		}, 15000);
		// One phone has one session: the last one is ended and no longer reports to the program.
		ChatMessage.setRosterListener(app.getSession(), null);
		app.getSession().endSession();
		final ChatMessage session = new ChatMessage(user, password, user, "", false);
		ChatMessage.setTransportType(session, transport);
		app.applySession(session, newAccount);
		app.reconnect();
		waitFor(new Condition() {
			public boolean holds() {
				return app.getSession() == session && app.isSessionActive()
						&& app.getCurrentScreen() instanceof RosterScreen;
			}
		}, 20000);
		return session;
	}

	/**
	 * Types text into the text box on the display (MessageBox) and presses its send command.
	 */
	static void enterText(String text) throws Exception {
		final javax.microedition.lcdui.Display display = MainController.getInstance().getDisplay();
		waitFor(new Condition() {
			public boolean holds() {
				return display.getCurrent() instanceof MessageBox;
			}
		}, 5000);
		MessageBox box = (MessageBox) display.getCurrent();
		box.setString(text);
		java.lang.reflect.Field send = MessageBox.class.getDeclaredField("sendCommand");
		send.setAccessible(true);
		box.commandAction((javax.microedition.lcdui.Command) send.get(box), box);
	}

	/** A user name no earlier run has registered on the server. */
	static String newUserName() {
		return "u" + Long.toString(System.currentTimeMillis(), 36) + (int) (Math.random() * 1000);
	}
}
