package unnamed;

/**
 * Receives an exception that ended a background task.
 */
public interface ErrorListener {
    void onError(Exception e);
}
