package unnamed;

/**
 * Receives the result of a StatusDialog: its left and right soft keys, and the expiry of its
 * timer. Each callback gets the dialog's mode.
 */
public interface StatusDialogListener {
    void leftKeyPressed(int mode);

    void rightKeyPressed(int mode);

    void onDialogTimeout(int mode);
}
