/*
 * Timer task that on each run makes its session send a keep-alive when the session's type is 1,
 * else refresh its view, and runs garbage collection on out-of-memory.
 */
package unnamed;

import java.util.TimerTask;

public class KeepAliveTask extends TimerTask
{

    private final ChatMessage session;

    private KeepAliveTask(ChatMessage session)
    {

        this.session = session;
    }

    public void run()
    {

        try
        {
            if (ChatMessage.getType(session) == 1)
            {
                session.sendKeepAlive();
            }
            else
            {
                session.refreshView();
            }
        }
        catch (OutOfMemoryError e)
        {
            MainController.runGarbageCollection();
        }
    }

    public KeepAliveTask(ChatMessage session, ChatMessage other)
    {
        // The second argument is ignored.
        this(session);
    }
}
