package unnamed;

/**
 * The poll loop of one HTTP-binding session. It starts itself on construction and runs while the
 * session is active. Queued bodies are posted one at a time in order; when nothing is queued and
 * the session has its sid, an empty body is posted once the server's polling interval (duration)
 * has passed since the last post. postXml waits for each reply and feeds it to the session's
 * parser, so there is never more than one request open.
 */
public class SessionWatcher extends Thread
{
    private ChatMessage session;

    public SessionWatcher(ChatMessage session)
    {
        this.session = session;
        start();
    }

    public void run()
    {
        long lastPost = 0;
        try {
            while (ChatMessage.isPolling(session)) {
                String body = null;
                synchronized (session.items) {
                    if (session.items.size() > 0) {
                        body = (String) session.items.elementAt(0);
                        session.items.removeElementAt(0);
                    } else if (session.sessionId == null) {
                        // No reply to the session request yet: wait for the next queued body.
                        waitForItems(0);
                    } else {
                        long due = lastPost + session.duration - System.currentTimeMillis();
                        if (due <= 0) {
                            // buildBody takes the next rid, so it is built under the lock too.
                            body = ChatMessage.getPollBody(session);
                        } else {
                            waitForItems(due);
                        }
                    }
                }
                if (body != null) {
                    ChatMessage.postXml(session, body);
                    lastPost = System.currentTimeMillis();
                }
            }
        } catch (OutOfMemoryError e) {
            MainController.runGarbageCollection();
        }
    }

    /**
     * Waits on the queue until addItem notifies it or the time (0 = no limit) has passed.
     */
    private void waitForItems(long millis)
    {
        try {
            session.items.wait(millis);
        } catch (InterruptedException e) {
        }
    }
}
