package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Streaming XML parser: reads characters one at a time and reports start tags with their
 * attributes, character data and end tags to its listener as they complete. It serves both a
 * whole XMPP stream read from a socket (the root element is never closed, so parse returns only at
 * the end of input or after stop) and one HTTP-binding response body.
 *
 * Names are reported as written, prefix included ("stream:features"). A self-closing tag gives a
 * start and an end. The prolog, processing instructions, comments and a DOCTYPE are skipped.
 * Entities are not decoded, in text or in attribute values: XmlElement keeps its text and
 * attribute values escaped and writes them out as stored, and the code that needs plain text
 * calls ChatMessage.unescapeXml. For the same reason a double quote inside a single-quoted
 * attribute value is kept as &quot;, and CDATA content is escaped before it is reported.
 */
public class XmlStreamParser
{
    private XmlListener listener;
    private Reader reader;
    private volatile boolean stopped;
    /** A character read ahead and not consumed yet, or -2 when there is none. */
    private int pushedBack = -2;

    public XmlStreamParser(XmlListener listener)
    {
        this.listener = listener;
    }

    /**
     * Makes parse return before it reads the next character.
     */
    public void stop()
    {
        stopped = true;
    }

    /**
     * Returns at the end of input or after stop. Text still pending at the end of input is
     * dropped, because it belongs to no complete element.
     */
    public void parse(Reader reader)
        throws IOException
    {
        this.reader = reader;
        StringBuffer text = new StringBuffer();
        int c;
        while ((c = read()) != -1) {
            if (c != '<') {
                text.append((char) c);
                continue;
            }
            if (text.length() > 0) {
                listener.onText(text.toString());
                text.setLength(0);
            }
            c = read();
            if (c == -1) {
                return;
            }
            if (c == '/') {
                String name = readName(read());
                if (name == null) {
                    return;
                }
                // Skips to the closing '>'.
                if (!skipPast(">")) {
                    return;
                }
                listener.onTagEnd(name);
            } else if (c == '?') {
                if (!skipPast("?>")) {
                    return;
                }
            } else if (c == '!') {
                if (!readMarkup(text)) {
                    return;
                }
            } else {
                if (!readStartTag(c)) {
                    return;
                }
            }
        }
    }

    /**
     * Reads a start tag whose first name character is c, up to and including its '>'.
     */
    private boolean readStartTag(int c)
        throws IOException
    {
        String name = readName(c);
        if (name == null) {
            return false;
        }
        Hashtable attributes = new Hashtable();
        boolean empty = false;
        c = read();
        while (true) {
            while (isSpace(c)) {
                c = read();
            }
            if (c == -1) {
                return false;
            }
            if (c == '>') {
                break;
            }
            if (c == '/') {
                empty = true;
                c = read();
                continue;
            }
            String key = readName(c);
            if (key == null) {
                return false;
            }
            c = read();
            while (isSpace(c)) {
                c = read();
            }
            if (c != '=') {
                // An attribute without a value is not XML; it is kept with an empty value.
                attributes.put(key, "");
                continue;
            }
            c = read();
            while (isSpace(c)) {
                c = read();
            }
            if (c != '"' && c != '\'') {
                return false;
            }
            int quote = c;
            StringBuffer value = new StringBuffer();
            while ((c = read()) != quote) {
                if (c == -1) {
                    return false;
                }
                if (c == '"') {
                    value.append("&quot;");
                } else {
                    value.append((char) c);
                }
            }
            attributes.put(key, value.toString());
            c = read();
        }
        listener.onTagStart(name, attributes);
        if (empty) {
            listener.onTagEnd(name);
        }
        return true;
    }

    /**
     * Handles what follows "<!": a comment, a CDATA section (its content is escaped and added to
     * text, which is reported with the next tag) or a declaration such as DOCTYPE.
     */
    private boolean readMarkup(StringBuffer text)
        throws IOException
    {
        int c = read();
        if (c == '-') {
            read();
            return skipPast("-->");
        }
        if (c == '[') {
            // "CDATA["
            for (int i = 0; i < 6; i++) {
                if (read() == -1) {
                    return false;
                }
            }
            StringBuffer data = new StringBuffer();
            while (true) {
                c = read();
                if (c == -1) {
                    return false;
                }
                data.append((char) c);
                int n = data.length();
                if (n >= 3 && data.charAt(n - 1) == '>' && data.charAt(n - 2) == ']' &&
                    data.charAt(n - 3) == ']') {
                    data.setLength(n - 3);
                    break;
                }
            }
            text.append(ChatMessage.escapeXml(data.toString()));
            return true;
        }
        // A declaration ends at the first '>' outside brackets.
        int depth = 0;
        while (c != -1) {
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == '>' && depth <= 0) {
                return true;
            }
            c = read();
        }
        return false;
    }

    /**
     * Reads a name that starts with c. The character after the name is pushed back. Returns null
     * at the end of input.
     */
    private String readName(int c)
        throws IOException
    {
        StringBuffer name = new StringBuffer();
        while (c != -1 && !isSpace(c) && c != '>' && c != '/' && c != '=') {
            name.append((char) c);
            c = read();
        }
        if (c == -1) {
            return null;
        }
        pushedBack = c;
        return name.toString();
    }

    /**
     * Reads up to and including the end marker. Returns false at the end of input.
     */
    private boolean skipPast(String end)
        throws IOException
    {
        int matched = 0;
        int c;
        while ((c = read()) != -1) {
            if (c == end.charAt(matched)) {
                matched++;
                if (matched == end.length()) {
                    return true;
                }
            } else if (c == end.charAt(0)) {
                matched = 1;
            } else {
                matched = 0;
            }
        }
        return false;
    }

    private static boolean isSpace(int c)
    {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    /**
     * One character, or -1 at the end of input or once stop has been called.
     */
    private int read()
        throws IOException
    {
        if (stopped) {
            return -1;
        }
        if (pushedBack != -2) {
            int c = pushedBack;
            pushedBack = -2;
            return c;
        }
        return reader.read();
    }
}
