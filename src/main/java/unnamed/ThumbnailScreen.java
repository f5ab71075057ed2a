package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Shows an image scaled down to the screen width. The scaling runs on a ThumbnailBuilder thread
 * started by the constructor; until it ends the screen is empty, then the builder resets the
 * screen, which adds the thumbnail centred under the title bar.
 */
public class ThumbnailScreen extends ListScreen {
    private Image sourceImage;
    private Image thumbnail;

    public ThumbnailScreen(Image sourceImage) {
        this.sourceImage = sourceImage;
        new ThumbnailBuilder(this).start();
    }

    /**
     * Adds the thumbnail once it has been built.
     */
    public void closeMenu() {
        if (thumbnail != null) {
            addItem(new ImageLabel(this.width / 2, 17, 4, 4, 0, 0, this, thumbnail));
        }
    }

    /**
     * The width the thumbnail may take: the whole screen width; the builder takes off the
     * scrollbar and the margins.
     */
    public static int getAvailableHeight(ThumbnailScreen screen) {
        return screen.getWidth();
    }

    public static Image getSourceImage(ThumbnailScreen screen) {
        return screen.sourceImage;
    }

    public static void setThumbnail(ThumbnailScreen screen, Image thumbnail) {
        screen.thumbnail = thumbnail;
    }

    public static MainController getApp(ThumbnailScreen screen) {
        return screen.app;
    }
}
