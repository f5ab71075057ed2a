package unnamed;

import com.nimbuzz.Nimbuzz;
import java.io.IOException;

/**
 * Opens the session's transport on its own thread, for the transport type the session holds
 * (ChatMessage.getType): 1 a TCP stream (Connection over a SocketTransport), 2 an HTTP-binding
 * session (a ChatMessage helper posting to the application property Http-Bind-Url). Any other
 * type is automatic: TCP first and, when the socket cannot be opened, HTTP binding; the type that
 * worked is stored, because the rest of the session code only knows 1 and 2. The server's reply
 * to the stream start leads to stream features and from there to startSignIn, which signs in.
 */
public class ConnectThread implements Runnable
{
    private ChatMessage session;

    /**
     * The second session is ignored.
     */
    public ConnectThread(ChatMessage session, ChatMessage other)
    {
        this.session = session;
    }

    public void start(ChatMessage session)
    {
        this.session = session;
        // busy marks the session as connecting or connected, so reconnect does not start a second
        // attempt, and onError reports a failure.
        session.busy = true;
        new Thread(this).start();
    }

    public void run()
    {
        try {
            int type = ChatMessage.getType(session);
            if (type != 2) {
                try {
                    ChatMessage.setTransportType(session, 1);
                    ChatMessage.setActiveTransport(session, new Connection(new SocketTransport(), session));
                    return;
                } catch (IOException e) {
                    if (type == 1) {
                        // The listener's failure path: LoginTask ends the attempt with the
                        // connection choice; for a reconnect it is a lost connection (onError).
                        session.onConnectFailed(e);
                        session.onError(e);
                        return;
                    }
                }
                ChatMessage.setTransportType(session, 2);
            }
            String url = Nimbuzz.getMidlet().getAppProperty("Http-Bind-Url");
            ChatMessage.setBinding(session, new ChatMessage(MainController.getDomain(), url, session));
        } catch (SecurityException e) {
            // The same notice LoginTask shows when the connection is refused on its own thread.
            session.onError(e);
            MainController.getInstance().showDialog(33, null, ChatMessage.getText(RosterScreen.SECURITY_ERROR_TITLE), ChatMessage.getText(RosterScreen.SECURITY_ERROR_TEXT), MainController.getInstance(), null);
        } catch (OutOfMemoryError e) {
            MainController.runGarbageCollection();
        }
    }
}
