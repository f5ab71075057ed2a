package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The program's main canvas. It shows the controller's current screen: the screen paints itself
 * with its menus and popups and the controller's request overlay, and gets the keys.
 */
public class MainCanvas extends BaseCanvas {

    public MainCanvas(MainController app) {
        super(app);
    }

    protected void paint(Graphics g) {
        ListScreen screen = app.getCurrentScreen();
        if (screen != null) {
            g.setClip(0, 0, getWidth(), getHeight());
            screen.paint(g);
        }
    }

    /**
     * ListScreen handles a release the same way as a press, so only presses (and repeats, for
     * scrolling) are passed on; passing releases too would handle every key twice.
     */
    protected void keyPressed(int keyCode) {
        ListScreen screen = app.getCurrentScreen();
        if (screen != null) {
            // The editor modes of a dialog take the raw key code as well.
            if (screen instanceof StatusDialog) {
                ((StatusDialog) screen).handleKeyPress(keyCode);
            }
            screen.keyPressed(keyCode, gameActionOf(keyCode));
        }
    }

    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Soft keys and other keys without a game action give 0; some devices throw for them
     * instead.
     */
    private int gameActionOf(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * A screen takes its size when it is built, so only a repaint is needed here.
     */
    protected void sizeChanged(int w, int h) {
        repaint();
    }
}
