package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Searching people through search.<domain> (stubs/prosody-modules/mod_search.lua): the search
 * form, the results form with its "more" page, and adding a result as a contact.
 */
public class SearchTest {

	@Test
	public void findsAccountsPageByPageAndAddsOneAsContact() throws Exception {
		// 22 accounts share a prefix no other run uses: one full page of 20 and a second of 2.
		String prefix = "s" + Phone.newUserName();
		for (int i = 10; i < 32; i++) {
			new Peer(prefix + i, "secret", true).close();
		}
		Phone.signIn(Phone.newUserName(), "secret", true, 1);
		final MainController app = MainController.getInstance();

		app.openSearch(1, null);
		final ListScreen form = app.getCurrentScreen();
		((TextInputField) form.items[1]).setText(prefix);
		form.onLeftSoftKey();
		final FormScreen first = resultsAfter(app, form);
		assertEquals(20, ((CheckableMenu) first.items[0]).getChecked().length);
		assertEquals(ChatMessage.getText(RosterScreen.MORE_COMMAND), first.leftText);

		// "More" asks for the page after the last result.
		first.onLeftSoftKey();
		final FormScreen second = resultsAfter(app, first);
		assertEquals(2, ((CheckableMenu) second.items[0]).getChecked().length);
		assertEquals(null, second.leftText);

		// The selected (first) result, prefix + 30, is added: the server's roster holds it, asked to
		// authorize.
		second.onMenuRequested();
		second.onSelect(new MenuItem(3, ""));
		final String jid = prefix + "30@" + MainController.getDomain();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				RosterItem c = app.findContact(jid);
				return c != null && c.subscribeRequest == 1;
			}
		}, 10000);
		assertNotNull(app.findContact(jid));
		// Its profile from the profile service is shown, with "open" to go to it in the list.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return ChatMessage.getText(RosterScreen.OPEN_COMMAND).equals(app.getCurrentScreen().leftText);
			}
		}, 10000);
	}

	private static FormScreen resultsAfter(final MainController app, final ListScreen before) throws Exception {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				ListScreen s = app.getCurrentScreen();
				return s instanceof FormScreen && s != before && s.items != null
						&& s.items[0] instanceof CheckableMenu;
			}
		}, 10000);
		assertTrue(app.getCurrentScreen() instanceof FormScreen);
		return (FormScreen) app.getCurrentScreen();
	}
}
