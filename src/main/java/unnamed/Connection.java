package unnamed;

import com.nimbuzz.Nimbuzz;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

/**
 * Reads the XMPP stream on its own thread, builds element trees from parser callbacks and queues
 * top-level stanzas on the dispatcher. The LoginForm constructor only serves the SMS password
 * request and opens no stream.
 */
public class Connection
    implements XmlListener, Runnable
{

    private InputStream inputStream;
    private OutputStream outputStream;
    private OutputStreamWriter utf8Writer;
    private QueueWorker dispatcher;
    private ChatMessage session;
    private LoginForm loginForm;
    private XmlStreamParser parser;
    private XmlElement currentElement;
    private String domain;
    private volatile boolean closed;

    public static LoginForm getLoginForm(Connection connection)
    {
        return connection.loginForm;
    }

    public void stopParser()
    {
        parser.stop();
    }

    public void close()
    {
        // Marks a deliberate stop, so run does not report the end of the stream as an error. It is
        // set before the parser stops, so run sees it as soon as the parser returns.
        closed = true;
        if (parser != null) {
            parser.stop();
        }
    }

    public void disconnect()
    {
        try {
            String closeStream = "</stream:stream>";
            writeText(closeStream);
        }
        catch (IOException ioEx) {
            // The peer may have dropped the socket already: the streams are closed all the same,
            // and the reader reports the end.
        }
        try {
            inputStream.close();
            if (utf8Writer != null) {
                utf8Writer.close();
            }
            outputStream.close();
        }
        catch (IOException ioEx) {
        }
    }

    public void writeText(String text)
        throws IOException
    {
        if (utf8Writer != null) {
            utf8Writer.write(text);
            utf8Writer.flush();
        } else {
            // Without the UTF-8 writer, getBytes uses the platform default encoding.
            outputStream.write(text.getBytes());
        }
        if (session != null) {
            session.countSentBytes(text.getBytes().length);
        }
    }

    public void writeElement(XmlElement element)
        throws IOException
    {
        if (utf8Writer == null) {
            byte data[] = element.toBytes();
            outputStream.write(data);
            outputStream.flush();
            if (session != null) {
                session.countSentBytes(data.length);
            }
        } else {
            String text = element.toString();
            writeText(text);
        }
    }

    public Connection(SocketTransport transport, ChatMessage jabberSession)
        throws IOException
    {
        dispatcher = new QueueWorker();
        if (jabberSession != null) {
            session = jabberSession;
            dispatcher.setListener(jabberSession);
            // The session writes to this stream as soon as the reader has the server's features.
            ChatMessage.setActiveTransport(jabberSession, this);
        }
        outputStream = transport.getOutputStream();
        inputStream = transport.getInputStream();
        if (MainController.isUtf8Enabled()) {
            utf8Writer = new OutputStreamWriter(outputStream, "UTF-8");
        }
        domain = transport.getDomain();
        // The header is written as raw bytes before the reader thread starts, even when the UTF-8
        // writer exists.
        sendStreamHeader();
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * A "p" tag is a presence stanza only at top level; nested, it becomes a plain element. The
     * stream start opens no element, so currentElement stays null and the stanzas that follow are
     * top level.
     */
    public void onTagStart(String tag, Hashtable attributes)
    {
        if (tag.equals("iq")) {
            currentElement = new IqPacket(currentElement, attributes);
        } else if ((tag.equals("p") && currentElement == null) ||
            tag.equals("presence")) {
            currentElement = new Presence(currentElement, attributes);
        } else if (tag.equals("message")) {
            currentElement = new MessageStanza(currentElement, attributes);
        } else if (tag.equals("stream:stream")) {
            dispatcher.deliverStreamStart(attributes);
        } else {
            currentElement = new XmlElement(tag, currentElement, attributes);
        }
    }

    /**
     * A closing element without a parent is a complete stanza and is queued. Any other element is
     * attached to its parent.
     */
    public void onTagEnd(String tag)
    {
        if (currentElement != null) {
            XmlElement parent = currentElement.getParent();
            if (parent == null) {
                dispatcher.enqueue(currentElement);
            } else {
                parent.addChild(currentElement);
            }
            currentElement = parent;
        }
    }

    public void run()
    {
        try {
            InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
            parser = new XmlStreamParser(this);
            parser.parse(reader);
            // The parser returned without close(), so the peer ended the stream. The stream is
            // closed (its socket would stay half open) and the end reported as an exception with
            // null.
            if (!closed) {
                disconnect();
                dispatcher.onException(null);
            }
        } catch (OutOfMemoryError ex) {
            // Out of memory ends the reading: garbage collection runs and the end is reported to
            // the dispatcher, so the session does not take the stream for alive.
            MainController.runGarbageCollection();
            dispatcher.onException(null);
        } catch (Exception ex) {
            dispatcher.onException(ex);
        }
    }

    public void sendStreamHeader()
        throws IOException
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<stream:stream to=\"");
        sb.append(domain);
        sb.append("\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">");
        outputStream.write(sb.toString().getBytes());
        outputStream.flush();
    }

    public void requestPasswordSms(String phoneNumber)
    {
        String numberEncoded = ChatMessage.encodePlus(phoneNumber);
        // The page's address is the application property Password-Sms-Url.
        String url = Nimbuzz.getMidlet().getAppProperty("Password-Sms-Url") + "?phonenumber=" +
            numberEncoded;
        ChatMessage sender = new ChatMessage(this, null);
        sender.startSending(url);
    }

    /**
     * Text outside any element is dropped.
     */
    public void onText(String text)
    {
        if (currentElement != null) {
            currentElement.appendText(text);
        }
    }

    public Connection(LoginForm loginForm)
    {
        this.loginForm = loginForm;
    }
}
