/*
 * Takes one snapshot on its own thread: it reads the chosen encoding from the holder screen, takes
 * a snapshot from its VideoControl and reports the byte size as a message. Media and security
 * errors become dialog 40 with returnScreen as the listener, and memory errors only trigger
 * garbage collection. In every case the player is closed, and both the player and the video
 * control are cleared on the holder.
 */
package unnamed;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class VideoSnapshotThread extends Thread {
    private final SettingsScreen returnScreen;
    private final SettingsScreen holder;

    public VideoSnapshotThread(SettingsScreen context, SettingsScreen screen) {
        this.holder = context;
        this.returnScreen = screen;
    }

    public void run() {
        String s = SettingsScreen.getSelectedValueOf(this.holder);
        // An empty selection falls back to an "encoding=" parameter built from the configured
        // snapshot format.
        if (s.equals("")) {
            s = new StringBuffer().append("encoding=").append(ChatMessage.getSnapshotFormat()).toString();
        }
        try {
            byte[] data = SettingsScreen.getVideoControl(this.holder).getSnapshot(s);
            String size = ChatMessage.formatDecimal(data.length);
            String msg = ChatMessage.formatMessage(RosterScreen.SNAPSHOT_SIZE_FORMAT, size);
            SettingsScreen.getMidlet(this.holder).showMessage(msg, false, false);
        } catch (MediaException e) {
            SettingsScreen.getMidletContext(this.holder).showDialog(40, null, ChatMessage.getText(RosterScreen.MEDIA_ERROR), this.returnScreen);
        } catch (SecurityException e) {
            SettingsScreen.getMidletRoot(this.holder).showDialog(40, null, ChatMessage.getText(RosterScreen.SECURITY_ERROR), this.returnScreen);
        } catch (OutOfMemoryError e) {
            // No message is shown for running out of memory; the finally block still releases the
            // player.
            MainController.runGarbageCollection();
        } finally {
            if (SettingsScreen.getPlayer(this.holder) != null) {
                SettingsScreen.getPlayer(this.holder).close();
            }
            SettingsScreen.setPlayer(this.holder, (Player) null);
            SettingsScreen.setVideoControl(this.holder, (VideoControl) null);
        }
    }
}
