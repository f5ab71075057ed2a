package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

/**
 * Stand-in for the Mobile Media API's Manager (JSR-135) of MicroEmulator 2.0.4, whose
 * createPlayer(locator) hands out no player at all. The camera and the microphone are devices the
 * emulator lacks: here the locators "capture://image" and "capture://video" give a CapturePlayer,
 * whose VideoControl takes its snapshots from a picture file, and "capture://audio" one whose
 * RecordControl records from a sound file; the microphone records AMR. Everything else does what
 * MicroEmulator's Manager does (sounds from a stream, tones).
 */
public final class Manager {

	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static final PCTone pcTone = new PCTone();

	public static String[] getSupportedContentTypes(String protocol) {
		return "capture".equals(protocol) ? new String[] {"audio/amr"} : new String[0];
	}

	public static String[] getSupportedProtocols(String contentType) {
		return new String[0];
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator != null && locator.startsWith("capture://")) {
			return new CapturePlayer(locator.startsWith("capture://audio"));
		}
		return null;
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
			SampledAudioPlayer player = new SampledAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if (type.equals("audio/midi")) {
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		// As a device does for a type it cannot play (the alert sounds the settings preview).
		throw new MediaException("Unsupported content type: " + type);
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		pcTone.play(note, duration, volume);
	}
}
