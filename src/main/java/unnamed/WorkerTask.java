/*
 * Runnable that first sleeps for its delay, then runs one of two connection jobs. Type 1 adds one
 * unit of idle time every 80 ms for as long as the monitor's keep-alive runs. Type 2 restarts the
 * connection to the last server if the monitor reports a stall. Out-of-memory errors trigger
 * garbage collection.
 */
package unnamed;

public class WorkerTask implements Runnable
{
    private ConnectionMonitor connectionMonitor;

    private int taskType;

    private int delay;

    public WorkerTask(ConnectionMonitor connectionMonitor, int type, int delay)
    {
        this.connectionMonitor = connectionMonitor;
        this.taskType = type;
        this.delay = delay;
    }

    /**
     * Leaves the monitor null and the type and delay at 0, so run sleeps 0 ms and takes the
     * default branch.
     */
    public WorkerTask(XmlStreamParser unusedParser)
    {
    }

    public boolean isPingCode(int code)
    {
        boolean isPing = false;

        if (code == 60)
            isPing = true;

        return isPing;
    }

    public synchronized void run()
    {
        sleepFor(delay);

        try 
		{
        switch (taskType)
        {
            case 1 :

                while (ConnectionMonitor.isKeepAliveRunning(connectionMonitor))
				{
                sleepFor(80);
                ConnectionMonitor.addIdleTime(connectionMonitor, 1);
                ConnectionMonitor.checkIdle(connectionMonitor);
            }

                break;

            case 2 :
				if (ConnectionMonitor.isStalled(connectionMonitor))
				{
                ConnectionMonitor.closeStreams(connectionMonitor);
                ConnectionMonitor.restart(connectionMonitor, true, ConnectionMonitor.getLastServer(connectionMonitor));
                // After the restart, the retry and error counters are zeroed, the pending request
                // is set to -1 and the monitor is marked inactive.
                ConnectionMonitor.setRetryCount(connectionMonitor, 0);
                ConnectionMonitor.setErrorCount(connectionMonitor, 0);
                ConnectionMonitor.setPendingRequest(connectionMonitor, -1);
                ConnectionMonitor.setActive(connectionMonitor, false);
				}
                break;

            default :
                break;
        }

        } catch (OutOfMemoryError e)
		{
			MainController.runGarbageCollection();
		}
    }

    private void sleepFor(long sleepMillis)
    {

        // Interruption is swallowed, so the type 1 loop ends only when keep-alive stops running.
        try
        {
            Thread.sleep(sleepMillis);
        }
        catch (InterruptedException e)
        {

        }
    }
}
