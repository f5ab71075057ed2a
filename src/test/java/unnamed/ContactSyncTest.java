package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Contact sync in the general settings: turning it on asks the domain for the roster hash
 * (answered by stubs/prosody-modules/mod_rosterhash.lua) and keeps it; turning it off clears the
 * stored roster.
 */
public class ContactSyncTest {

	/** Sets the sync check box of the general settings as the user does and saves. */
	static void setSync(boolean on) throws Exception {
		final MainController app = MainController.getInstance();
		app.openSettings(1);
		final SettingsScreen screen = (SettingsScreen) app.getCurrentScreen();
		Field notify = SettingsScreen.class.getDeclaredField("keepContactsItem");
		notify.setAccessible(true);
		((CheckBoxItem) notify.get(screen)).setChecked(on);
		screen.applySettings();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !(app.getCurrentScreen() instanceof SettingsScreen)
						&& !(app.getCurrentScreen() instanceof StatusDialog);
			}
		}, 5000);
	}

	@Test
	public void syncKeepsTheHashOfTheRosterOnTheServer() throws Exception {
		ChatMessage session = Phone.signIn(Phone.newUserName(), "secret", true, 1);
		MainController app = MainController.getInstance();
		setSync(true);
		assertTrue(app.getSettings().keepContactList);
		String empty = app.getSettings().password;
		assertNotNull(empty);

		final String friend = Phone.newUserName() + "@localhost";
		session.updateRosterItem(friend, "Friend", 0, null);
		final MainController a = app;
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return a.findContact(friend) != null;
			}
		}, 5000);
		setSync(false);
		assertFalse(app.getSettings().keepContactList);
		assertNull(ChatMessage.loadRoster());
		setSync(true);
		assertTrue(app.getSettings().keepContactList);
		assertFalse(empty.equals(app.getSettings().password));
		setSync(false);
	}

	@Test
	public void withSyncOnTheStoredRosterIsUsedWhileTheHashIsUnchanged() throws Exception {
		// The friend is online: his presence must not come before a roster fetched at login.
		final Peer bob = ContactListTest.signInWithFriend(null);
		final MainController app = MainController.getInstance();
		String user = app.getBareJid().substring(0, app.getBareJid().indexOf('@'));
		final String friend = bob.jid;
		setSync(true);
		// A stored roster that differs from the server's shows that it is the one used.
		final String stored = Phone.newUserName() + "@localhost";
		ChatMessage.saveRoster(new RosterItem[] {new RosterItem(stored, "Stored", "both", null, 0, null)});
		app.refreshRoster();
		ChatMessage session = Phone.signIn(user, "secret", false, 1);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.findContact(stored) != null;
			}
		}, 5000);
		assertNull(app.findContact(friend));

		// The roster changes on the server: the next login takes the server's and stores it.
		final String other = Phone.newUserName() + "@localhost";
		session.updateRosterItem(other, "Other", 0, null);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.findContact(other) != null;
			}
		}, 5000);
		app.refreshRoster();
		Phone.signIn(user, "secret", false, 1);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.findContact(friend) != null && app.findContact(friend).isOnline() && app.findContact(other) != null;
			}
		}, 5000);
		assertNull(app.findContact(stored));
		assertEquals(2, ChatMessage.loadRoster().length);
		setSync(false);
		bob.close();
	}
}
