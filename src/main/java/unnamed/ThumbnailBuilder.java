/*
 * Thread that scales the owner's source image into a thumbnail, stores it on the owner, resets the
 * screen and shows the current panel again.
 */
package unnamed;

public class ThumbnailBuilder extends Thread {
    private final ThumbnailScreen owner;

    public ThumbnailBuilder(ThumbnailScreen owner) {
        this.owner = owner;
    }

    public void run() {
        // Example: an available width of 200 gives 178, and a 400 by 300 source then gives a
        // height of 133.
        int maxWidth = ThumbnailScreen.getAvailableWidth(this.owner) - 5 - 1 - 16;
        // keep the source aspect ratio at the available width
        int height = maxWidth * ThumbnailScreen.getSourceImage(this.owner).getHeight() / ThumbnailScreen.getSourceImage(this.owner).getWidth();
        ThumbnailScreen.setThumbnail(this.owner, ChatMessage.scaleImage(ThumbnailScreen.getSourceImage(this.owner), maxWidth, height, false));
        this.owner.resetScreen();
        ThumbnailScreen.getApp(this.owner).showCurrentPanel();
    }
}
