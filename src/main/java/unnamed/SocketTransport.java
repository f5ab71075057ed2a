package unnamed;

import com.nimbuzz.Nimbuzz;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.midlet.MIDlet;

/**
 * The TCP socket a Connection streams over. Host and port are the application properties
 * Server-Host and Server-Port; the domain named in the stream header is MainController.getDomain().
 * Connection closes the two streams when it disconnects, which closes the socket.
 */
public class SocketTransport
{
    private StreamConnection connection;
    private String domain;

    public SocketTransport()
        throws IOException
    {
        MIDlet midlet = Nimbuzz.getMidlet();
        String url = "socket://" + midlet.getAppProperty("Server-Host") + ":" +
            midlet.getAppProperty("Server-Port");
        connection = (StreamConnection) Connector.open(url);
        domain = MainController.getDomain();
    }

    public InputStream getInputStream()
        throws IOException
    {
        return connection.openInputStream();
    }

    public OutputStream getOutputStream()
        throws IOException
    {
        return connection.openOutputStream();
    }

    public String getDomain()
    {
        return domain;
    }
}
