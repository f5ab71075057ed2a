package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Adding a contact from the contacts menu, and the other side's authorization request answered
 * from its dialog.
 */
public class ContactAddTest {

	@Test
	public void aContactAddedFromTheMenuIsAskedAndListed() throws Exception {
		final Peer bob = new Peer(Phone.newUserName(), "secret", true);
		final MainController app = MainController.getInstance();
		app.refreshRoster();
		Phone.signIn(Phone.newUserName(), "secret", true, 1);
		app.getContactListScreen().onOptionChosen(new MenuItem(53, "Add contact"));
		Phone.enterText(bob.user);
		bob.waitFor("type='subscribe'");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.findContact(bob.jid) != null;
			}
		}, 5000);
		bob.send("<presence to='" + app.getBareJid() + "' type='subscribed'/>");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				RosterItem c = app.findContact(bob.jid);
				return c != null && c.subscription == 1 && c.isOnline();
			}
		}, 5000);
		// Without a roster name the contact is named by its user name, as in the list.
		RosterScreen list = app.getContactListScreen();
		list.setPayload(app.findContact(bob.jid));
		list.onOptionChosen(new MenuItem(16, "Manage"));
		list.onOptionChosen(new MenuItem(19, "Delete contact"));
		assertEquals("Delete " + bob.user + " from your contacts?", app.getActiveDialog().message);
		app.getActiveDialog().onRightSoftKey();
		bob.close();
	}

	@Test
	public void anAddressThatIsNotValidIsRefused() throws Exception {
		Phone.signIn(Phone.newUserName(), "secret", true, 1);
		MainController app = MainController.getInstance();
		app.getContactListScreen().onOptionChosen(new MenuItem(53, "Add contact"));
		Phone.enterText("xbad-. y");
		assertEquals("xbad-. y is not valid.", app.getActiveDialog().message);
		app.getActiveDialog().onLeftSoftKey();
	}

	/** bob asks; the dialog from the contact list's notification answers Yes or No. */
	private void answer(boolean accept) throws Exception {
		final Peer bob = new Peer(Phone.newUserName(), "secret", true);
		final MainController app = MainController.getInstance();
		app.refreshRoster();
		Phone.signIn(Phone.newUserName(), "secret", true, 1);
		Arrays.fill(MainController.counts, 0);
		// bob asks for his roster, so the server pushes him its changes.
		bob.send("<iq type='get' id='roster'><query xmlns='jabber:iq:roster'/></iq>");
		bob.waitFor("id='roster'");
		bob.send("<presence to='" + app.getBareJid() + "' type='subscribe'/>");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return MainController.counts[3] == 1;
			}
		}, 5000);
		app.getContactListScreen().openNotification(false);
		StatusDialog dialog = app.getActiveDialog();
		bob.clear();
		if (accept) {
			dialog.onLeftSoftKey();
			bob.waitFor("subscription='to'");
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() {
					return app.findContact(bob.jid) != null;
				}
			}, 5000);
		} else {
			dialog.onRightSoftKey();
			assertTrue(bob.waitFor("subscription='none'").indexOf("ask=") == -1);
			assertNull(app.findContact(bob.jid));
		}
		assertEquals(0, MainController.getAuthRequests().size());
		assertEquals(-1, MainController.lastNotification);
		assertTrue(app.getCurrentScreen() instanceof RosterScreen);
		bob.close();
	}

	@Test
	public void anAuthorizationRequestIsAccepted() throws Exception {
		answer(true);
	}

	@Test
	public void anAuthorizationRequestIsRefused() throws Exception {
		answer(false);
	}

	/**
	 * Two requests: the notice lists them by name, and each one picked and answered leaves the
	 * list. Signed in again, the server sends the waiting requests again; they count once.
	 */
	@Test
	public void twoAuthorizationRequestsAreListed() throws Exception {
		final Peer bob = new Peer(Phone.newUserName(), "secret", true);
		Peer carol = new Peer(Phone.newUserName(), "secret", true);
		final MainController app = MainController.getInstance();
		String user = Phone.newUserName();
		Phone.signIn(user, "secret", true, 1);
		ChatTest.nothingUnread();
		Arrays.fill(MainController.counts, 0);
		bob.send("<presence to='" + app.getBareJid() + "' type='subscribe'/>");
		carol.send("<presence to='" + app.getBareJid() + "' type='subscribe'/>");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return MainController.counts[3] == 2;
			}
		}, 5000);
		// The server sends the requests again on the new sign-in, before bob's message.
		Phone.signIn(user, "secret", false, 1);
		bob.send("<message to='" + app.getBareJid() + "'><body>hi</body></message>");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return ChatTest.record(bob.jid) != null;
			}
		}, 5000);
		ChatMessage.markRecordRead(1, ChatTest.record(bob.jid).requestId, true);
		app.recount(false);
		app.getContactListScreen().openNotification(false);
		String both = names();
		assertTrue(both, both.equals(bob.user + " " + carol.user + " ") || both.equals(carol.user + " " + bob.user + " "));
		app.getCurrentScreen().onMenuRequested();
		app.getActiveDialog().onLeftSoftKey();
		assertEquals(both.substring(both.indexOf(' ') + 1), names());
		app.getCurrentScreen().onMenuRequested();
		app.getActiveDialog().onRightSoftKey();
		assertEquals("", names());
		app.getCurrentScreen().onRightSoftKey();
		assertTrue(app.getCurrentScreen() instanceof RosterScreen);
		bob.close();
		carol.close();
	}

	/** The names the list on screen shows. */
	private static String names() throws Exception {
		ListScreen list = MainController.getInstance().getCurrentScreen();
		String names = "";
		for (int i = 0; list.items != null && i < list.items.length; i++) {
			names += ((String[]) ChatTest.field(CheckBoxItem.class, "lines").get(list.items[i]))[0] + " ";
		}
		return names;
	}
}
