package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

/**
 * Records a voice message with the phone's microphone and sends it to the contacts: Record starts
 * the recording, Stop ends it, Send uploads it with its length through the file service, the bar
 * under it following the upload. Back leaves, ending a recording under way.
 */
public class VoiceMessageScreen extends ListScreen {
    private final RosterItem[] recipients;
    private Player player;
    private RecordControl recorder;
    private ByteArrayOutputStream voice;
    private long start;
    private long duration;
    private SegmentedBar progress;

    public VoiceMessageScreen(RosterItem[] recipients) {
        this.recipients = recipients;
        setTitle(ChatMessage.getText(RosterScreen.TEXT_4090));
    }

    /**
     * The text and left key of the step reached: Record, Stop (recording), Send (recorded), or
     * the bar of the upload.
     */
    public void closeMenu() {
        String text = ChatMessage.getText(player != null ? RosterScreen.TEXT_13005 : RosterScreen.TEXT_13004);
        if (voice != null && player == null) {
            text = ChatMessage.formatMessage(RosterScreen.TEXT_13006, ChatMessage.formatSeconds(duration));
        }
        addItem(new TextItem(0, 20, 4, 4, 2, 2, this, text, font));
        if (progress != null) {
            addItem(progress);
        } else {
            setLeftText(ChatMessage.getText(player != null ? RosterScreen.SOFTKEY_STOP
                    : voice != null ? RosterScreen.SEND : RosterScreen.TEXT_13002));
        }
        setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_BACK));
    }

    /**
     * Record opens the microphone ("capture://audio") and records into memory; Stop ends the
     * recording and takes its length; Send uploads it as a voice message.
     */
    public void onLeftSoftKey() {
        try {
            if (voice == null) {
                player = Manager.createPlayer("capture://audio");
                player.realize();
                recorder = (RecordControl) player.getControl("RecordControl");
                voice = new ByteArrayOutputStream();
                recorder.setRecordStream(voice);
                recorder.startRecord();
                player.start();
                start = System.currentTimeMillis();
            } else if (player != null) {
                recorder.stopRecord();
                recorder.commit();
                duration = System.currentTimeMillis() - start;
                close();
            } else if (progress == null) {
                progress = ThumbnailScreen.upload(this, recipients, "voice" + System.currentTimeMillis() + "." + app.getAudioExtension(), voice.toByteArray(), true, duration);
            }
            resetScreen();
        } catch (Exception e) {
            close();
            voice = null;
            resetScreen();
            app.showDialog(40, null, null, ChatMessage.getText(RosterScreen.TEXT_13008), app, null);
        }
    }

    public void onRightSoftKey() {
        close();
        app.goBack();
    }

    private void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
