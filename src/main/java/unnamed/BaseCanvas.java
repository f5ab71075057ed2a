package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * A full-screen canvas of the program, holding the application controller. The splash and the
 * main canvas, on which every screen is shown, are built on it.
 */
public abstract class BaseCanvas extends Canvas {
    public MainController app;

    /**
     * Full-screen mode leaves the whole display to the screens, which draw their own soft-key
     * bar, and sends the soft keys to keyPressed as -6 (left) and -7 (right).
     */
    public BaseCanvas(MainController app) {
        this.app = app;
        setFullScreenMode(true);
    }
}
