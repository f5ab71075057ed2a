/*
 * Callback set for the results of a network exchange: connection, raw data and bytes, typed item
 * lists, numbered results with a session, phone entries, completion, and failures marked fatal or
 * not.
 */
package unnamed;

import java.util.Vector;

public interface StreamListener
{
    public abstract void onConnected();

    public abstract void onData(byte data[]);

    public abstract void onException(Exception exception);

    public abstract void onFinished();

    public abstract void onResult(int i, ChatMessage session);

    public abstract void onItems(int itemType, Vector receivedItems);

    public abstract void onBytes(byte data[], long l);

    public abstract void onFailure(Exception exception, boolean failureFatal);

    public abstract void onPackets(Contact phoneEntries[]);
}
