package unnamed;

/**
 * Watches the connection of the current session for two jobs. MonitorTickTask, run every
 * refreshDelay ms, keeps the active flag in step with pause, flushes queued requests, hands the
 * pending request to the controller while the session is signed in and marks the connection
 * stalled when that request has waited longer than the application's timeout. WorkerTask type 1
 * counts idle ticks while keep-alive runs and sends a keep-alive when they reach the limit; type 2
 * restarts a stalled connection on its last server. Nothing creates a monitor yet.
 */
public class ConnectionMonitor {
    /** 1000 ticks of 80 ms are the 80 s of the session's own keep-alive timer. */
    private static final int IDLE_LIMIT = 1000;

    private boolean active;
    private boolean paused;
    private long refreshDelay;
    private boolean reconnecting;
    private int pendingRequest = -1;
    private long requestTime;
    private boolean keepAliveRunning;
    private int idleTime;
    private boolean stalled;
    private String lastServer;
    private int retryCount;
    private int errorCount;

    public static boolean isActive(ConnectionMonitor monitor) {
        return monitor.active;
    }

    public static void setActive(ConnectionMonitor monitor, boolean active) {
        monitor.active = active;
    }

    public static boolean isPaused(ConnectionMonitor monitor) {
        return monitor.paused;
    }

    public static void setRefreshDelay(ConnectionMonitor monitor, long delay) {
        monitor.refreshDelay = delay;
    }

    /**
     * Queued stanzas wait in the session's HTTP-binding queue.
     */
    public static boolean needsFlush(ConnectionMonitor monitor) {
        ChatMessage session = MainController.getInstance().getSession();
        return session != null && session.items != null && session.items.size() > 0;
    }

    /**
     * Wakes the session's poll loop, which posts the queued stanzas at once.
     */
    public static void flushRequests(ConnectionMonitor monitor) {
        ChatMessage session = MainController.getInstance().getSession();
        synchronized (session.items) {
            session.items.notifyAll();
        }
    }

    public static boolean isConnected(ConnectionMonitor monitor) {
        return MainController.getInstance().isSessionActive();
    }

    public static boolean isReconnecting(ConnectionMonitor monitor) {
        return monitor.reconnecting;
    }

    public static int getPendingRequest(ConnectionMonitor monitor) {
        return monitor.pendingRequest;
    }

    /**
     * The wait of a request starts when it is set; -1 means none.
     */
    public static void setPendingRequest(ConnectionMonitor monitor, int request) {
        monitor.pendingRequest = request;
        monitor.requestTime = System.currentTimeMillis();
    }

    public static void checkTimeouts(ConnectionMonitor monitor) {
        if (monitor.pendingRequest != -1 && System.currentTimeMillis() - monitor.requestTime > MainController.getInstance().getTimeout()) {
            monitor.errorCount++;
            monitor.stalled = true;
        }
    }

    public static boolean isKeepAliveRunning(ConnectionMonitor monitor) {
        return monitor.keepAliveRunning;
    }

    public static void addIdleTime(ConnectionMonitor monitor, int ticks) {
        monitor.idleTime += ticks;
    }

    public static void checkIdle(ConnectionMonitor monitor) {
        if (monitor.idleTime >= IDLE_LIMIT) {
            monitor.idleTime = 0;
            MainController.getInstance().getSession().sendKeepAlive();
        }
    }

    public static boolean isStalled(ConnectionMonitor monitor) {
        return monitor.stalled;
    }

    public static void closeStreams(ConnectionMonitor monitor) {
        MainController.getInstance().getSession().closeSession();
    }

    public static String getLastServer(ConnectionMonitor monitor) {
        return monitor.lastServer;
    }

    /**
     * Signs in again on the given server. While reconnecting is set, MonitorTickTask holds the
     * pending request back.
     */
    public static void restart(ConnectionMonitor monitor, boolean reconnecting, String server) {
        monitor.reconnecting = reconnecting;
        monitor.lastServer = server;
        monitor.stalled = false;
        MainController.getInstance().reconnect();
    }

    public static void setRetryCount(ConnectionMonitor monitor, int count) {
        monitor.retryCount = count;
    }

    public static void setErrorCount(ConnectionMonitor monitor, int count) {
        monitor.errorCount = count;
    }
}
