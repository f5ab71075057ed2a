/*
 * Tests the app's contact list against a live server, using a second server account (a Peer) as
 * the other side. signInWithFriend and befriend make that peer an online, mutually subscribed
 * contact, and most tests start from there. The tests then act through RosterScreen menu options,
 * ContactActionRunner or stanzas the peer sends. They poll with Phone.waitFor until findContact
 * and findGroup on the MainController singleton show the change. Because that singleton is shared,
 * the setup signs in anew each time. One test instead builds a BuddyGroup by hand and races
 * presence updates against re-filtering on two threads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The contact list with a second account on the server (a Peer): the roster in its groups,
 * presence, roster pushes, rosterx suggestions and the own status.
 */
public class ContactListTest {

	/** The user signs in (TCP) with bob on the roster in group "Work", both subscribed. */
	static Peer signInWithFriend(String group) throws Exception {
		String user = Phone.newUserName();
		Peer bob = new Peer(Phone.newUserName(), "secret", true);
		// As the account form does before a login: the last account's roster goes.
		MainController.getInstance().refreshRoster();
		Phone.signIn(user, "secret", true, 1);
		// The name "Bob" given here is the label that contactsSitInTheirGroupsAndFollowPresence
		// checks.
		befriend(bob, "Bob", group);
		return bob;
	}

	/** The peer becomes an online contact (name, in group) that the user and it subscribe to. */
	static void befriend(Peer bob, String name, String group) throws Exception {
		final MainController app = MainController.getInstance();
		ChatMessage session = app.getSession();
		// Third argument 0 puts the item on the roster under the name and optional single group;
		// rosterPushesAddMoveAndRemoveContacts passes 4 to take it off.
		session.updateRosterItem(bob.jid, name, 0, group == null ? null : new String[] {group});
		// Code 5 asks bob for a subscription, which is why bob can then wait for a
		// type='subscribe' stanza.
		session.sendPresence(5, bob.jid, null, 0);
		bob.waitFor("type='subscribe'");
		bob.send("<presence to='" + app.getBareJid() + "' type='subscribed'/>");
		bob.send("<presence to='" + app.getBareJid() + "' type='subscribe'/>");
		// Code 6 answers bob's own subscribe, so each side is subscribed to the other; findContact
		// then reports subscription 3, whereas a one-way grant gives 1.
		session.sendPresence(6, bob.jid, null, 0);
		// An available presence from bob is what makes isOnline true in the wait below.
		bob.send("<presence/>");
		// bob is not final, so its jid is copied into a final local that the anonymous Condition
		// can capture.
		final String jid = bob.jid;
		// This wait allows 10 seconds rather than 5 because four stanza exchanges must finish
		// first.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				RosterItem c = app.findContact(jid);
				return c != null && c.subscription == 3 && c.isOnline();
			}
		}, 10000);
	}

	@Test
	public void contactsSitInTheirGroupsAndFollowPresence() throws Exception {
		Peer bob = signInWithFriend("Work");
		final MainController app = MainController.getInstance();
		// The same RosterItem object is polled in every later wait, so these waits only end if
		// incoming presences update this object in place.
		final RosterItem c = app.findContact(bob.jid);
		BuddyGroup work = app.findGroup("Work");
		assertNotNull(work);
		assertTrue(work.getContacts().contains(c));
		assertEquals("Bob", c.getLabel());
		// Category follows presence: 1 when plainly available, 2 after show away, 4 after show
		// dnd.
		assertEquals(1, c.getCategory());

		// The features a contact announces (here group chat) let the group's menu offer them.
		bob.send("<presence><show>away</show><status>at lunch</status>"
				+ "<c xmlns='http://jabber.org/protocol/caps' node='peer' ver='1' ext='groupchat-v1'/></presence>");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return c.getCategory() == 2;
			}
		}, 5000);
		// This holds only once bob's presence has announced the groupchat-v1 extension in its caps
		// element.
		assertTrue(work.hasGroupChatContacts());
		bob.send("<presence><show>dnd</show></presence>");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return c.getCategory() == 4;
			}
		}, 5000);
		// A resource with a negative priority, the contact's only one, still gives its state.
		bob.send("<presence><show>away</show><priority>-1</priority></presence>");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return c.getCategory() == 2;
			}
		}, 5000);
		bob.send("<presence type='unavailable'/>");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !c.isOnline();
			}
		}, 5000);
		// After bob's unavailable presence, the group counts none of its contacts online.
		assertEquals(0, work.countOnline());
		bob.close();
	}

	/**
	 * With "Hide offline contacts" on, presences applied while a settings save filters the group
	 * again (on another thread) leave each contact listed once while online and not at all while
	 * offline.
	 */
	@Test
	public void hiddenOfflineContactsFollowPresenceWhileTheGroupIsFilteredAgain() throws Exception {
		// There is no sign-in here: the group and its ten contacts exist only on the phone side,
		// with no server roster behind them.
		Phone.start();
		final BuddyGroup group = new BuddyGroup("Work");
		final RosterItem[] contacts = new RosterItem[10];
		for (int i = 0; i < contacts.length; i++) {
			contacts[i] = new RosterItem("c" + i + "@" + MainController.getDomain(), "C" + i, null, null, 0, null);
			group.addContact(contacts[i]);
		}
		// The first call to applyFilter(true, false) turns on hiding of offline contacts before
		// the race starts.
		group.applyFilter(true, false);
		// This one-element array carries the first mismatch from the worker thread back to the
		// test thread, and setting it also ends the worker's loop early.
		final String[] wrong = new String[1];
		Thread stanzas = new Thread() {
			public void run() {
				// k % 10 cycles through the contacts, so each one toggles up to 2000 times in
				// 20000 steps.
				for (int k = 0; k < 20000 && wrong[0] == null; k++) {
					RosterItem c = contacts[k % contacts.length];
					// Each presence flips the contact's type between 2 and 3. A contact starting
					// at another type goes to 2 first.
					c.updateFromPresence(c.jid, c.type == 2 ? 3 : 2, null, 0);
					group.refreshContact(c);
					// The count is taken while holding the monitor of getContacts(), so a filter
					// pass that locks the same list cannot change the visible list partway through
					// the count.
					synchronized (group.getContacts()) {
						int listed = 0;
						for (int j = 0; j < group.getVisibleContacts().size(); j++) {
							listed += group.getVisibleContacts().elementAt(j) == c ? 1 : 0;
						}
						// The expected count is 1 for type 2 and 0 otherwise. A contact just set
						// to 3 and still listed, or listed twice at type 2, is recorded.
						if (listed != (c.type == 2 ? 1 : 0)) {
							wrong[0] = c.label + " (type " + c.type + ") listed " + listed + " times";
						}
					}
				}
			}
		};
		stanzas.start();
		// The test thread re-filters in a busy loop for as long as the worker runs, so the two
		// overlap as much as possible.
		while (stanzas.isAlive()) {
			group.applyFilter(true, false);
		}
		assertNull(wrong[0]);
	}

	@Test
	public void rosterPushesAddMoveAndRemoveContacts() throws Exception {
		Peer bob = signInWithFriend("Work");
		final MainController app = MainController.getInstance();
		// carol is only a roster jid; no Peer account is opened for it.
		final String carol = Phone.newUserName() + "@localhost";
		app.getConnection().updateRosterItem(carol, "Carol", 0, new String[] {"Club"});
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.findGroup("Club") != null && app.findContact(carol) != null;
			}
		}, 5000);
		// The same jid pushed again with a new name and group must leave it relabelled and inside
		// Work.
		app.getConnection().updateRosterItem(carol, "Caro", 0, new String[] {"Work"});
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				RosterItem c = app.findContact(carol);
				return c != null && "Caro".equals(c.getLabel()) && app.findGroup("Work").getContacts().contains(c);
			}
		}, 5000);
		// Code 4 with no name and no groups removes the item, and the server's push makes
		// findContact return null.
		app.getConnection().updateRosterItem(carol, null, 4, null);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.findContact(carol) == null;
			}
		}, 5000);
		assertNull(app.findContact(carol));
		bob.close();
	}

	@Test
	public void rosterxSuggestionsFromAContactAreApplied() throws Exception {
		Peer bob = signInWithFriend("Work");
		final MainController app = MainController.getInstance();
		final String dave = Phone.newUserName() + "@localhost";
		// The rosterx add comes from bob, a contact both sides are subscribed to.
		bob.send("<message to='" + app.getBareJid() + "'><x xmlns='http://jabber.org/protocol/rosterx'>"
				+ "<item action='add' jid='" + dave + "' name='Dave'/></x></message>");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				RosterItem c = app.findContact(dave);
				// On the server's roster, asked for its authorization.
				return c != null && c.subscribeRequest != 0;
			}
		}, 5000);
		bob.close();
	}

	@Test
	public void groupsAreAddedRenamedAndDeleted() throws Exception {
		final Peer bob = signInWithFriend("Work");
		Peer carol = new Peer(Phone.newUserName(), "secret", true);
		befriend(carol, "Carol", "Work");
		final MainController app = MainController.getInstance();
		RosterScreen list = app.getContactListScreen();
		// Option 54 opens a text entry; onTextEntered supplies the new group's name.
		list.onOptionChosen(new MenuItem(54, "Add group"));
		list.onTextEntered("Club");
		assertNotNull(app.findGroup("Club"));
		// The new group's members open (openGroup); Back leaves them.
		app.getCurrentScreen().onRightSoftKey();

		// The payload picks the group that the Manage and Rename options act on.
		list.setPayload(app.findGroup("Work"));
		list.onOptionChosen(new MenuItem(17, "Manage"));
		list.onOptionChosen(new MenuItem(22, "Rename group"));
		list.onTextEntered("Office");
		// Renaming has to move bob into Office and also leave no Work group behind.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				BuddyGroup office = app.findGroup("Office");
				return office != null && office.getContacts().contains(app.findContact(bob.jid))
						&& app.findGroup("Work") == null;
			}
		}, 5000);
		// bob's presence comes after the server's roster push for the rename.
		bob.send("<presence><show>xa</show></presence>");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// showCode 3 corresponds to the xa show that bob just sent.
				return app.findContact(bob.jid).showCode == 3;
			}
		}, 5000);
		assertNotNull(app.findGroup("Office"));
		// The rename of a group of two reached the server's roster for both.
		Peer self = new Peer(app.getBareJid().substring(0, app.getBareJid().indexOf('@')), "secret", false);
		self.clear();
		self.send("<iq type='get' id='r1'><query xmlns='jabber:iq:roster'/></iq>");
		// split gives one more piece than there are matches when text follows the last one. With
		// Office listed for both bob and carol, that is 3 pieces, minus 1, so 2.
		assertEquals(2, self.waitFor("</query>").split("<group>Office</group>").length - 1);
		self.close();

		list.setPayload(app.findGroup("Office"));
		list.onOptionChosen(new MenuItem(17, "Manage"));
		list.onOptionChosen(new MenuItem(23, "Delete group"));
		// The left soft key confirms the delete dialog.
		app.getActiveDialog().onLeftSoftKey();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// Contacts of a deleted group go to the default group, whose name comes from
				// ChatMessage.getText.
				BuddyGroup friends = app.findGroup(ChatMessage.getText(RosterScreen.DEFAULT_GROUP));
				RosterItem bobItem = app.findContact(bob.jid);
				// bob keeps his presence (xa) in the default group.
				return app.findGroup("Office") == null && friends != null && bobItem != null
						&& friends.getContacts().contains(bobItem) && bobItem.showCode == 3;
			}
		}, 5000);
		assertTrue(app.getCurrentScreen() instanceof RosterScreen);
		bob.close();
		carol.close();
	}

	@Test
	public void aContactIsRenamedAndBlockedFromTheContactMenu() throws Exception {
		final Peer bob = signInWithFriend("Work");
		final MainController app = MainController.getInstance();
		RosterScreen list = app.getContactListScreen();
		list.setPayload(app.findContact(bob.jid));
		list.onOptionChosen(new MenuItem(16, "Manage"));
		list.onOptionChosen(new MenuItem(18, "Edit contact"));
		// Phone.enterText fills the edit dialog's name field with the new label.
		Phone.enterText("Robert");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				RosterItem c = app.findContact(bob.jid);
				return "Robert".equals(c.getLabel()) && app.findGroup("Work").getContacts().contains(c);
			}
		}, 5000);
		assertTrue(app.findContact(bob.jid).isOnline());
		// From a chat's menu: the contact stays on the list, and the chat comes back.
		app.getContactActionRunner().setItem(app.findContact(bob.jid));
		// The runner is given bob and mode 1 before perform. After that, option 9 of the chats
		// screen edits the same contact.
		ContactActionRunner.setMode(1);
		app.getContactActionRunner().perform();
		app.getChatsScreen().onOptionChosen(new MenuItem(9, "Edit contact"));
		Phone.enterText("Bobby");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				RosterItem c = app.findContact(bob.jid);
				return "Bobby".equals(c.getLabel()) && app.findGroup("Work").getContacts().contains(c);
			}
		}, 5000);
		assertTrue(app.getCurrentScreen() == app.getChatsScreen());
		app.goHome();

		list.setPayload(app.findContact(bob.jid));
		list.onOptionChosen(new MenuItem(16, "Manage"));
		// Earlier stanzas are cleared so the wait below can only match the unavailable that
		// blocking sends.
		bob.clear();
		list.onOptionChosen(new MenuItem(20, "Block contact"));
		bob.waitFor("type='unavailable'");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.findContact(bob.jid).isBlocked();
			}
		}, 5000);
		bob.close();
	}

	@Test
	public void aContactIsRemovedFromTheContactMenu() throws Exception {
		final Peer bob = signInWithFriend("Work");
		final MainController app = MainController.getInstance();
		RosterScreen list = app.getContactListScreen();
		list.setPayload(app.findContact(bob.jid));
		list.onOptionChosen(new MenuItem(16, "Manage"));
		list.onOptionChosen(new MenuItem(19, "Delete contact"));
		// The left soft key confirms removal, and the server then sends bob an unavailable
		// presence.
		app.getActiveDialog().onLeftSoftKey();
		bob.waitFor("type='unavailable'");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.findContact(bob.jid) == null;
			}
		}, 5000);
		assertTrue(app.getCurrentScreen() instanceof RosterScreen);
		bob.close();
	}

	@Test
	public void ownStatusFromTheStatusMenuReachesTheOtherAccount() throws Exception {
		Peer bob = signInWithFriend("Work");
		MainController app = MainController.getInstance();
		RosterScreen list = app.getContactListScreen();
		bob.clear();
		MenuItem away = new MenuItem(84, "Away");
		// Status option 84 takes its choice from index: 1 gives away, 2 gives dnd and 0 gives
		// online.
		away.index = 1;
		list.onOptionChosen(away);
		bob.waitFor("<show>away</show>");
		// Choosing away leaves the app's own presence at status 2.
		assertEquals(2, app.getPresence().status);
		bob.clear();
		MenuItem busy = new MenuItem(84, "Busy");
		busy.index = 2;
		list.onOptionChosen(busy);
		bob.waitFor("<show>dnd</show>");
		bob.clear();
		MenuItem online = new MenuItem(84, "Online");
		online.index = 0;
		list.onOptionChosen(online);
		// Going back online sends priority 10 with no show element at all.
		String got = bob.waitFor("<priority>10</priority>");
		assertTrue(got.indexOf("<show>") == -1);
		bob.close();
	}

	@Test
	public void editMembersMovesAContactIntoTheGroup() throws Exception {
		final Peer bob = signInWithFriend("Work");
		final MainController app = MainController.getInstance();
		RosterScreen list = app.getContactListScreen();
		list.onOptionChosen(new MenuItem(54, "Add group"));
		list.onTextEntered("Club");
		// The new group's members open with bob unchecked; fire checks him, Save moves him.
		ListScreen members = app.getCurrentScreen();
		assertTrue(members instanceof ContactListPage);
		members.keyPressed(-5, javax.microedition.lcdui.Canvas.FIRE);
		// The left soft key saves the checked members, moving bob from Work into Club.
		members.onLeftSoftKey();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				RosterItem c = app.findContact(bob.jid);
				return app.findGroup("Club").getContacts().contains(c) && !app.findGroup("Work").getContacts().contains(c);
			}
		}, 5000);
		assertTrue(app.getCurrentScreen() instanceof RosterScreen);
		// The server's roster, read by the same account from another resource.
		Peer self = new Peer(app.getBareJid().substring(0, app.getBareJid().indexOf('@')), "secret", false);
		self.clear();
		self.send("<iq type='get' id='r1'><query xmlns='jabber:iq:roster'/></iq>");
		// The same-account Peer confirms that Club also reached the server's roster, not just the
		// phone's list.
		assertTrue(self.waitFor("</query>").indexOf("<group>Club</group>") != -1);
		self.close();
		bob.close();
	}
}
