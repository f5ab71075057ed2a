package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The other side in tests: a raw XMPP client on the server from stubs/ (TCP 127.0.0.1:15222).
 * It registers and signs in with jabber:iq:auth, sends raw XML, and waits for received text.
 */
final class Peer {

	final String user;
	final String jid;
	private final Socket socket;
	private final OutputStream out;
	private final StringBuffer received = new StringBuffer();

	/** Registers user (when register is set), signs in with resource "peer" and is available. */
	Peer(String user, String password, boolean register) throws Exception {
		Phone.start();
		this.user = user;
		this.jid = user + "@" + MainController.getDomain();
		socket = new Socket("127.0.0.1", 15222);
		out = socket.getOutputStream();
		final InputStream in = socket.getInputStream();
		Thread reader = new Thread() {
			public void run() {
				byte[] buf = new byte[8192];
				try {
					for (int n; (n = in.read(buf)) > 0;) {
						synchronized (received) {
							received.append(new String(buf, 0, n, "UTF-8"));
						}
					}
				} catch (Exception e) {
					// closed
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		send("<?xml version='1.0'?><stream:stream to='" + MainController.getDomain()
				+ "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
		waitFor("</stream:features>");
		if (register) {
			send("<iq type='set' id='reg'><query xmlns='jabber:iq:register'><username>" + user
					+ "</username><password>" + password + "</password></query></iq>");
			waitFor("id='reg'");
		}
		send("<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>" + user + "</username><password>"
				+ password + "</password><resource>peer</resource></query></iq>");
		waitFor("id='auth'");
		send("<presence/>");
	}

	void send(String xml) throws Exception {
		out.write(xml.getBytes("UTF-8"));
		out.flush();
	}

	/** Waits up to 10 s until text has been received since the start (or the last clear). */
	String waitFor(final String text) throws Exception {
		try {
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() {
					return received().indexOf(text) != -1;
				}
			}, 10000);
		} catch (AssertionError e) {
			throw new AssertionError(user + " did not receive " + text + " in: " + received());
		}
		return received();
	}

	String received() {
		synchronized (received) {
			return received.toString();
		}
	}

	void clear() {
		synchronized (received) {
			received.setLength(0);
		}
	}

	void close() throws Exception {
		send("</stream:stream>");
		socket.close();
	}
}
