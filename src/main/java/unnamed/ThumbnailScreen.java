package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Shows an image scaled down to the screen width. The scaling runs on a ThumbnailBuilder thread
 * started by the constructor; until it ends the screen is empty, then the builder resets the
 * screen, which adds the thumbnail centred under the title bar.
 */
public class ThumbnailScreen extends ListScreen {
    private Image sourceImage;
    private Image thumbnail;
    /** A picture to send: its bytes, the contacts it goes to, and the upload's progress bar. */
    private byte[] picture;
    private RosterItem[] recipients;
    private SegmentedBar progress;

    public ThumbnailScreen(Image sourceImage) {
        this.sourceImage = sourceImage;
        new ThumbnailBuilder(this).start();
    }

    /**
     * A camera picture to send to the contacts: the screen shows under a wait dialog until its
     * thumbnail is built (the builder then closes the dialog); Send uploads it, Back leaves.
     */
    public ThumbnailScreen(byte[] picture, RosterItem[] recipients) {
        this.picture = picture;
        this.recipients = recipients;
        this.sourceImage = Image.createImage(picture, 0, picture.length);
        setTitle(ChatMessage.getText(RosterScreen.CAMERA_TITLE));
        app.showScreen(this);
        app.showDialog(38, null, null, ChatMessage.getText(RosterScreen.CAMERA_CHECK_TEXT), app, null);
        new ThumbnailBuilder(this).start();
    }

    /**
     * Takes a picture with the phone's camera, at the size chosen in the camera settings. Null
     * (after an error dialog) when the camera does not answer.
     */
    public static byte[] takePicture(MainController app) {
        Player player = null;
        try {
            try {
                player = Manager.createPlayer("capture://image");
            } catch (Exception e) {
                player = Manager.createPlayer("capture://video");
            }
            player.realize();
            VideoControl control = (VideoControl) player.getControl("VideoControl");
            control.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, app.getVideoDisplay());
            control.setVisible(false);
            player.start();
            String type = app.getSettings().cameraResolution;
            if (type == null || type.equals("")) {
                type = "encoding=" + ChatMessage.getSnapshotFormat();
            }
            return control.getSnapshot(type);
        } catch (Exception e) {
            app.showDialog(40, null, null, ChatMessage.getText(RosterScreen.CAMERA_ERROR_TEXT), app, null);
            return null;
        } finally {
            if (player != null) {
                player.close();
            }
        }
    }

    /**
     * Adds the thumbnail once it has been built.
     */
    public void closeMenu() {
        if (thumbnail != null) {
            addItem(new ImageLabel(this.width / 2, 17, 4, 4, 0, 0, this, thumbnail));
        }
        if (picture != null) {
            if (progress != null) {
                addItem(progress);
            } else {
                setLeftText(ChatMessage.getText(RosterScreen.SEND));
            }
            setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_BACK));
        }
    }

    /**
     * Send: the picture goes to the contacts through the file service; the bar under it shows
     * the upload.
     */
    public void onLeftSoftKey() {
        if (picture != null && progress == null) {
            progress = upload(this, recipients, "picture" + System.currentTimeMillis() + "." + ChatMessage.getSnapshotFormat(), picture, false, 0L);
            resetScreen();
        }
    }

    /**
     * Sends the bytes to the contacts through the file service (a voice message with its length in
     * ms); the bar returned, for the screen to show, follows the upload.
     */
    static SegmentedBar upload(ListScreen screen, RosterItem[] recipients, String name, byte[] data, boolean voice, long duration) {
        SegmentedBar progress = new SegmentedBar(0, 17, 2, 0, 6, 6, screen, screen.font, null, screen.font.getHeight());
        progress.setAutoRedraw(true);
        MainController.progressListener = progress;
        screen.app.sendFile(recipients, name, data, null, voice, duration);
        return progress;
    }

    public void onRightSoftKey() {
        app.goBack();
    }

    /**
     * The width the thumbnail may take: the whole screen width; the builder takes off the
     * scrollbar and the margins.
     */
    public static int getAvailableWidth(ThumbnailScreen screen) {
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
