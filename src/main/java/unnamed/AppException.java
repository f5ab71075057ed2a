/*
 * Checked exception that carries no message or cause.
 */
package unnamed;

public class AppException extends Exception {

    public AppException() {
    }
}
