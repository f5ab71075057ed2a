package unnamed;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class SignInTest {

	@Test
	public void registersSignsInAndGetsTheRosterOverTcp() throws Exception {
		registerSignInAndGetRoster(1);
	}

	@Test
	public void registersSignsInAndGetsTheRosterOverHttpBinding() throws Exception {
		registerSignInAndGetRoster(2);
	}

	/**
	 * A new account registers and signs in, puts a contact on its roster, signs out, and on the
	 * next sign-in the roster the server sends holds that contact.
	 */
	private void registerSignInAndGetRoster(int transport) throws Exception {
		String user = Phone.newUserName();
		final String friend = Phone.newUserName() + "@" + MainController.getDomain();
		ChatMessage session = Phone.signIn(user, "secret", true, transport);
		session.updateRosterItem(friend, "Friend", 0, null);
		final MainController app = MainController.getInstance();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.findContact(friend) != null;
			}
		}, 10000);
		session.endSession();
		Phone.signIn(user, "secret", false, transport);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.findContact(friend) != null;
			}
		}, 10000);
		assertNotNull(app.findContact(friend));
	}
}
