package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;
import java.util.Vector;

import org.junit.Test;

public class FileTransferTest {

	/** The bytes behind a stored file's link, asked for by the peer (get@url). */
	static byte[] download(Peer peer, String name) throws Exception {
		peer.clear();
		peer.send("<iq type='get' to='saf." + MainController.getDomain() + "' id='link'><get xmlns='nimbuzz:filestore' name='"
				+ name + "'/></iq>");
		String answer = peer.waitFor("url=");
		int at = answer.indexOf("url=") + 5;
		String url = answer.substring(at, answer.indexOf(answer.charAt(at - 1), at));
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * A file sent to two contacts: the offer goes to the file service, QueueSender uploads it
	 * in 4096-byte blocks with its progress, and each recipient is told of it and gets it byte
	 * for byte.
	 */
	@Test
	public void sendsAFileToContacts() throws Exception {
		Peer bob = new Peer(Phone.newUserName(), "secret", true);
		Peer carol = new Peer(Phone.newUserName(), "secret", true);
		Phone.signIn(Phone.newUserName(), "secret", true, 1);
		MainController app = MainController.getInstance();
		final int[] progress = {0, 0};
		MainController.progressListener = new ProgressMeter() {
			public int getTotal() {
				return 10;
			}

			public void setProgress(int position) {
				progress[0] = position;
			}

			public void complete() {
				progress[1]++;
			}
		};
		byte[] data = new byte[8192];
		new Random(14).nextBytes(data);
		String name = "notes" + System.currentTimeMillis() + ".bin";
		app.sendFile(new RosterItem[] {new RosterItem(bob.jid, "Bob", null, null, 0, null),
				new RosterItem(carol.jid, "Carol", null, null, 0, null)}, name, data, "for you", false, 0L);
		bob.waitFor("name='" + name + "'");
		carol.waitFor("name='" + name + "'");
		assertTrue(bob.received().indexOf("<desc>for you</desc>") != -1);
		assertTrue(progress[1] == 1 && progress[0] > 0);
		assertArrayEquals(data, download(bob, name));
		assertArrayEquals(data, download(carol, name));
	}

	/** The peer uploads a file to the service for the user, the way the program does (SI, IBB). */
	static void upload(Peer peer, String to, String name, byte[] data, String voiceSeconds) throws Exception {
		String saf = "saf." + MainController.getDomain();
		String voice = voiceSeconds == null ? "" : "<x xmlns='jabber:x:data' type='result'><field var='tags'><value>voicemessage</value></field>"
				+ "<field var='duration'><value>" + voiceSeconds + "</value></field></x>";
		peer.send("<iq type='set' to='" + saf + "' id='si1'><si xmlns='http://jabber.org/protocol/si' id='stream1' profile='http://jabber.org/protocol/si/profile/file-transfer'>"
				+ "<addresses xmlns='http://jabber.org/protocol/address'><address type='to' jid='" + to + "'/></addresses>"
				+ "<file xmlns='http://jabber.org/protocol/si/profile/file-transfer' name='" + name + "' size='" + data.length + "'>" + voice + "</file></si></iq>");
		peer.waitFor("id='si1'");
		peer.send("<iq type='set' to='" + saf + "' id='o1'><open xmlns='http://jabber.org/protocol/ibb' sid='stream1' block-size='4096'/></iq>");
		for (int i = 0; i * 4096 < data.length; i++) {
			byte[] block = new byte[Math.min(4096, data.length - i * 4096)];
			System.arraycopy(data, i * 4096, block, 0, block.length);
			peer.send("<iq type='set' to='" + saf + "' id='d" + i + "'><data xmlns='http://jabber.org/protocol/ibb' sid='stream1' seq='" + i + "'>"
					+ ChatMessage.encodeBase64(block) + "</data></iq>");
		}
		peer.send("<iq type='set' to='" + saf + "' id='c1'><close xmlns='http://jabber.org/protocol/ibb' sid='stream1'/></iq>");
		peer.waitFor("id='c1'");
	}

	/** The stored-file list the service answers (requestFileList), as the program reads it. */
	static Vector list(ChatMessage session, String type) throws Exception {
		final IqPacket[] answer = new IqPacket[1];
		session.setListener(new ServerStanzaListener() {
			public void onStanzaReceived(XmlElement e, int index) {
				if (e instanceof IqPacket && ChatMessage.isFtStoreFileList((IqPacket) e)) {
					answer[0] = (IqPacket) e;
				}
			}
		});
		session.requestFileList(type);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return answer[0] != null;
			}
		}, 10000);
		Vector files = ChatMessage.parseVoicemailList(answer[0]);
		return files == null ? new Vector() : files;
	}

	/**
	 * A file sent to the user: the notice names its sender; it is in the stored-file list, comes
	 * in-band byte for byte, can be forwarded to a contact, and once deleted is no longer listed.
	 */
	@Test
	public void receivesListsDownloadsForwardsAndDeletesAFile() throws Exception {
		Peer bob = new Peer(Phone.newUserName(), "secret", true);
		Peer carol = new Peer(Phone.newUserName(), "secret", true);
		final ChatMessage session = Phone.signIn(Phone.newUserName(), "secret", true, 2);
		final MainController app = MainController.getInstance();
		byte[] data = new byte[9000];
		new Random(2).nextBytes(data);
		String name = "report" + System.currentTimeMillis() + ".bin";
		final int before = MainController.counts[0];
		upload(bob, app.getBareJid(), name, data, null);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return MainController.counts[0] == before + 1 && app.getCurrentScreen() instanceof StatusDialog;
			}
		}, 10000);
		Vector files = list(session, "file");
		assertEquals(1, files.size());
		assertEquals(name, ((ChatMessage) files.elementAt(0)).textOrName);
		assertEquals(bob.jid, ((ChatMessage) files.elementAt(0)).address);
		app.downloadFile(name);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.downloaded != null;
			}
		}, 10000);
		assertArrayEquals(data, app.downloaded);
		session.forwardFiles(new RosterItem[] {new RosterItem(carol.jid, "Carol", null, null, 0, null)}, name);
		carol.waitFor("name='" + name + "'");
		assertArrayEquals(data, download(carol, name));
		session.deleteFile(name);
		Thread.sleep(500);
		assertEquals(0, list(session, "file").size());
	}

	/**
	 * A voice message: sent with its tags and duration; received, it is announced and listed as a
	 * voice message with its duration.
	 */
	@Test
	public void sendsAndReceivesAVoiceMessage() throws Exception {
		Peer bob = new Peer(Phone.newUserName(), "secret", true);
		ChatMessage session = Phone.signIn(Phone.newUserName(), "secret", true, 1);
		MainController app = MainController.getInstance();
		MainController.progressListener = new SegmentedBar(0, 17, 2, 0, 6, 6, app.getCurrentScreen(), null, null, 10);
		byte[] voice = "#!AMR\n0123456789".getBytes("UTF-8");
		String name = "voice" + System.currentTimeMillis() + ".amr";
		app.sendFile(new RosterItem[] {new RosterItem(bob.jid, "Bob", null, null, 0, null)}, name, voice, null, true, 7400L);
		String got = bob.waitFor("name='" + name + "'");
		assertTrue(got.indexOf("<value>voicemessage</value>") != -1 && got.indexOf("<value>7</value>") != -1);
		assertArrayEquals(voice, download(bob, name));
		upload(bob, app.getBareJid(), "re" + name, voice, "12");
		Thread.sleep(500);
		Vector voices = list(session, "voicemessage");
		assertEquals(1, voices.size());
		assertEquals(12, ((ChatMessage) voices.elementAt(0)).duration);
		assertEquals(0, list(session, "file").size());
	}

	/**
	 * Send file from the contact menu (ContactActionRunner mode 3): the camera's picture (the stand-in
	 * camera's file) shows as a thumbnail; Send uploads it, and the contact gets it byte for byte.
	 */
	@Test
	public void sendsACameraPicture() throws Exception {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(120, 90, java.awt.image.BufferedImage.TYPE_INT_RGB);
		image.setRGB(5, 5, 0xff0000);
		java.io.File file = java.io.File.createTempFile("camera", ".png");
		file.deleteOnExit();
		javax.imageio.ImageIO.write(image, "png", file);
		byte[] picture = java.nio.file.Files.readAllBytes(file.toPath());
		System.setProperty("camera", file.getPath());
		Peer bob = new Peer(Phone.newUserName(), "secret", true);
		Phone.signIn(Phone.newUserName(), "secret", true, 1);
		final MainController app = MainController.getInstance();
		app.getContactActionRunner().setItem(new RosterItem(bob.jid, "Bob", null, null, 0, null));
		ContactActionRunner.setMode(3);
		// The thumbnail's size is read without an error in the log.
		java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
		java.io.PrintStream err = System.err;
		System.setErr(new java.io.PrintStream(log, true));
		try {
			app.getContactActionRunner().perform();
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() {
					return app.getCurrentScreen() instanceof ThumbnailScreen && app.getCurrentScreen().leftText != null;
				}
			}, 10000);
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString(), log.toString().indexOf("NullPointerException") == -1);
		app.getCurrentScreen().onLeftSoftKey();
		String got = bob.waitFor("size='" + picture.length + "'");
		String name = got.substring(got.lastIndexOf("name='picture") + 6);
		name = name.substring(0, name.indexOf('\''));
		assertArrayEquals(picture, download(bob, name));
		System.clearProperty("camera");
		// Once sent, the sent notice shows in place of the picture's screen.
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				ListScreen screen = app.getCurrentScreen();
				return screen instanceof StatusDialog
						&& ((StatusDialog) screen).message.equals(ChatMessage.getText(RosterScreen.MESSAGES_SENT));
			}
		}, 10000);
		app.goBack();
		assertTrue(!(app.getCurrentScreen() instanceof ThumbnailScreen));
	}

	/**
	 * A file and a voice message sent to the user are kept: the file in the inbox with its
	 * notice, the voice message in the voicemail, counted and listed with its length; its page
	 * deletes it. Left unread, they show their notice after a new start and sign-in.
	 */
	@Test
	public void keepsReceivedFilesAndVoiceMessages() throws Exception {
		Peer bob = new Peer(Phone.newUserName(), "secret", true);
		String user = Phone.newUserName();
		Phone.signIn(user, "secret", true, 1);
		MainController app = MainController.getInstance();
		final int voices = ChatMessage.getCount(4);
		upload(bob, app.getBareJid(), "doc" + System.currentTimeMillis() + ".bin", new byte[100], null);
		upload(bob, app.getBareJid(), "voice" + System.currentTimeMillis() + ".amr", new byte[100], "12");
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return ChatMessage.getCount(4) == voices + 1;
			}
		}, 10000);
		ChatMessage file = ChatTest.record(bob.jid);
		assertEquals(ChatMessage.formatMessage(RosterScreen.TEXT_5591, bob.jid), ChatMessage.getRecordField(1, file.requestId));
		app.showChatrooms();
		MainController.lastNotification = -1;
		Phone.signIn(user, "secret", false, 1);
		assertEquals(voices + 1, MainController.counts[2]);
		assertEquals(1, MainController.lastNotification);
		// The list changed while its menu was open: closing the menu resets it, and the notice stays.
		ListScreen contacts = app.getContactListScreen();
		app.goHome();
		contacts.keyPressed(-6, 0);
		app.getContactListScreen().onRefresh();
		contacts.keyPressed(-7, 0);
		// With both unread, the contact list's right soft key opens the notice menu, drawn at once.
		assertTrue(ChatTest.repaintsAfterKey(contacts, -7) > 0 && contacts.altMenuOpen);
		contacts.keyPressed(-7, 0);
		app.openInbox(4);
		RecordListScreen list = (RecordListScreen) app.getCurrentScreen();
		ChatMessage voice = (ChatMessage) ((Vector) ChatTest.field(RecordListScreen.class, "entries").get(list)).elementAt(0);
		String[] lines = (String[]) ChatTest.field(CheckBoxItem.class, "lines").get(list.items[0]);
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			line.append(lines[i]).append(' ');
		}
		assertEquals(bob.jid, voice.body);
		assertTrue(line.toString(), line.toString().indexOf(" 12 s") != -1);
		// Opened from its notice and deleted, it leaves the voicemail on screen, not its page behind.
		app.goHome();
		app.showRecord(4, voice, true);
		((ContactListPage) app.getCurrentScreen()).onOptionChosen(new MenuItem(3, "delete"));
		app.getActiveDialog().onLeftSoftKey();
		assertEquals(voices, ChatMessage.getCount(4));
		assertEquals(4, ChatTest.field(RecordListScreen.class, "store").get(app.getCurrentScreen()));
		app.getCurrentScreen().onRightSoftKey();
		assertTrue(app.getCurrentScreen() == contacts);
	}

	/**
	 * Send voice message from a contact's menu (offered, as the phone records AMR): the recorder
	 * records the microphone (the stand-in's file) from Record to Stop, and Send uploads it as a
	 * voice message with its length; the contact gets it byte for byte.
	 */
	@Test
	public void recordsAndSendsAVoiceMessage() throws Exception {
		byte[] sound = "#!AMR\n0123456789abc".getBytes("US-ASCII");
		java.io.File file = java.io.File.createTempFile("voice", ".amr");
		file.deleteOnExit();
		java.nio.file.Files.write(file.toPath(), sound);
		System.setProperty("microphone", file.getPath());
		Peer bob = new Peer(Phone.newUserName(), "secret", true);
		Phone.signIn(Phone.newUserName(), "secret", true, 1);
		MainController app = MainController.getInstance();
		RosterScreen contacts = app.getContactListScreen();
		RosterItem contact = new RosterItem(bob.jid, "Bob", null, null, 0, null);
		contacts.buildContactItemMenu(contact);
		MenuItem[] options = (MenuItem[]) ChatTest.field(Menu.class, "options").get(contacts.popupStack.pop());
		boolean offered = false;
		for (int i = 0; i < options.length; i++) {
			offered |= options[i] != null && options[i].id == 87;
		}
		assertTrue(offered);
		contacts.setPayload(contact);
		contacts.onOptionChosen(new MenuItem(87, "Send voice message"));
		ListScreen recorder = app.getCurrentScreen();
		recorder.onLeftSoftKey();
		Thread.sleep(1100);
		recorder.onLeftSoftKey();
		recorder.onLeftSoftKey();
		String got = bob.waitFor("<value>voicemessage</value>");
		assertTrue(got.indexOf("<value>1</value>") != -1);
		String name = got.substring(got.lastIndexOf("name='voice") + 6);
		assertArrayEquals(sound, download(bob, name.substring(0, name.indexOf('\''))));
		System.clearProperty("microphone");
	}

	/**
	 * Options > Messages > Send voice message records for the focused row: a contact row's
	 * contact, a group row's available contacts; with no contact in focus it asks for one.
	 */
	@Test
	public void recordsAVoiceMessageForTheFocusedRow() throws Exception {
		Peer bob = ContactListTest.signInWithFriend("Voice");
		Peer carol = new Peer(Phone.newUserName(), "secret", true);
		ContactListTest.befriend(carol, "Carol", "Voice");
		MainController app = MainController.getInstance();
		RosterItem bobRow = app.findContact(bob.jid);
		RosterItem carolRow = app.findContact(carol.jid);
		app.findGroup("Voice").expanded = true;
		assertEquals(1, recipientsOfFocused(app, bobRow).length);
		assertTrue(recipientsOfFocused(app, bobRow)[0] == bobRow);
		RosterItem[] group = recipientsOfFocused(app, app.findGroup("Voice"));
		assertEquals(2, group.length);
		assertTrue(group[0] != group[1] && (group[0] == bobRow || group[0] == carolRow) && (group[1] == bobRow || group[1] == carolRow));
		focus(app, app.getChatroomEntry());
		app.getContactListScreen().onOptionChosen(new MenuItem(105, "Send voice message"));
		assertEquals(ChatMessage.getText(RosterScreen.NOTHING_SELECTED), ServicesTest.waitForDialog(app, 2).message);
		app.goHome();
		bob.close();
		carol.close();
	}

	/** Focuses the row of the contact list that holds item. */
	static void focus(MainController app, Object item) throws Exception {
		ContactListModel list = (ContactListModel) ChatTest.field(RosterScreen.class, "listModel").get(app.getContactListScreen());
		list.refresh();
		int row = 0;
		while (list.getItem(row) != item) {
			assertTrue(list.getItem(row) != null);
			row++;
		}
		list.select(row);
	}

	/** The recipients of the recorder that Options > Messages > Send voice message opens for the row. */
	static RosterItem[] recipientsOfFocused(MainController app, Object item) throws Exception {
		focus(app, item);
		app.getContactListScreen().onOptionChosen(new MenuItem(105, "Send voice message"));
		RosterItem[] recipients = (RosterItem[]) ChatTest.field(VoiceMessageScreen.class, "recipients").get(app.getCurrentScreen());
		app.goBack();
		return recipients;
	}

	/** A recording that fails (the microphone's file is gone) shows the recorder's first state again. */
	@Test
	public void showsTheRecorderAgainAfterAnError() throws Exception {
		java.io.File gone = java.io.File.createTempFile("voice", ".amr");
		gone.delete();
		System.setProperty("microphone", gone.getPath());
		Phone.signIn(Phone.newUserName(), "secret", true, 1);
		MainController app = MainController.getInstance();
		app.openComposer(30, null, false, new RosterItem[] {new RosterItem("h54nobody@" + MainController.getDomain(), "Bob", null, null, 0, null)}, null, 0L);
		ListScreen recorder = app.getCurrentScreen();
		recorder.onLeftSoftKey();
		recorder.onLeftSoftKey();
		System.clearProperty("microphone");
		assertEquals(ChatMessage.getText(RosterScreen.TEXT_13008), ServicesTest.waitForDialog(app, 40).message);
		assertEquals(ChatMessage.getText(RosterScreen.TEXT_13002), recorder.leftText);
		app.goHome();
	}

	/**
	 * The camera test of the camera settings: the stand-in camera starts, VideoSnapshotThread
	 * takes a snapshot at the chosen size and the size of the picture is shown.
	 */
	@Test
	public void testsTheCamera() throws Exception {
		Phone.signIn(Phone.newUserName(), "secret", true, 1);
		final MainController app = MainController.getInstance();
		app.openSettings(10);
		SettingsScreen settings = (SettingsScreen) app.getCurrentScreen();
		java.lang.reflect.Field link = SettingsScreen.class.getDeclaredField("cameraTestLink");
		link.setAccessible(true);
		settings.setFocusedItem((Item) link.get(settings));
		settings.onMenuRequested();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				ListScreen screen = app.getCurrentScreen();
				return screen instanceof StatusDialog && ((StatusDialog) screen).message != null
						&& ((StatusDialog) screen).message.startsWith(ChatMessage.getText(RosterScreen.SNAPSHOT_SIZE_FORMAT).substring(0, 8));
			}
		}, 10000);
		app.goBack();
		app.goBack();
	}
}
