package unnamed;

/**
 * The connection test: it counts its attempts, and RetryTask tells the user after an attempt
 * whether another one is allowed (CONNECT_RETRY) or the test has failed (CONNECT_FAILED). Both
 * notices are shown by the application and return to it.
 */
public class ConnectAttempts
{
    private MainController app;
    private int attempts;
    private int maxAttempts;

    public ConnectAttempts(MainController app, int maxAttempts)
    {
        this.app = app;
        this.maxAttempts = maxAttempts;
    }

    public static int getAttempts(ConnectAttempts tracker)
    {
        return tracker.attempts;
    }

    public static void setAttempts(ConnectAttempts tracker, int attempts)
    {
        tracker.attempts = attempts;
    }

    public static boolean isRetryAllowed(ConnectAttempts tracker)
    {
        return tracker.attempts < tracker.maxAttempts;
    }

    public static MainController getRetryDisplay(ConnectAttempts tracker)
    {
        return tracker.app;
    }

    public static MainController getErrorDisplay(ConnectAttempts tracker)
    {
        return tracker.app;
    }

    public static MainController getParentScreen()
    {
        return MainController.getInstance();
    }
}
