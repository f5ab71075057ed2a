package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

/**
 * Stand-in for the phone's camera and microphone (the emulator has neither), handed out by
 * Manager for "capture://" locators. The camera's VideoControl's snapshot is the picture file
 * named by the system property "camera" (-Dcamera=path/to/picture.jpg), byte for byte; without
 * one, a 160x120 test pattern (or the width and height the snapshot type asks for), as a JPEG when
 * the type asks for "encoding=jpeg", else as a PNG. The preview shows nothing. The microphone
 * ("capture://audio") records through its RecordControl: what it commits is the sound file named
 * by the system property "microphone" (-Dmicrophone=path/to/voice.amr), byte for byte; without
 * one, a generated AMR sound (a noise) as long as the recording.
 */
class CapturePlayer implements Player, VideoControl, RecordControl {

	private int state = UNREALIZED;
	private final Vector listeners = new Vector();
	private final boolean audio;
	private OutputStream recordStream;
	private long recordStart;
	private long recorded;

	CapturePlayer(boolean audio) {
		this.audio = audio;
	}

	public void realize() {
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() {
		prefetch();
		if (state != STARTED) {
			state = STARTED;
			for (int i = 0; i < listeners.size(); i++) {
				((PlayerListener) listeners.elementAt(i)).playerUpdate(this, PlayerListener.STARTED, new Long(0));
			}
		}
	}

	public void stop() {
		if (state == STARTED) {
			state = PREFETCHED;
		}
	}

	public void deallocate() {
		stop();
	}

	public void close() {
		state = CLOSED;
	}

	public long setMediaTime(long time) {
		return 0;
	}

	public long getMediaTime() {
		return 0;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return audio ? "audio/amr" : "image/png";
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
		listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return new Control[] {this};
	}

	public Control getControl(String type) {
		return type.endsWith(audio ? "RecordControl" : "VideoControl") ? this : null;
	}

	public Object initDisplayMode(int mode, Object arg) {
		return null;
	}

	public void setVisible(boolean visible) {
	}

	public int getSourceWidth() {
		return 160;
	}

	public int getSourceHeight() {
		return 120;
	}

	public byte[] getSnapshot(String imageType) throws MediaException {
		try {
			String file = System.getProperty("camera");
			if (file != null && file.length() > 0) {
				return read(new File(file));
			}
			int width = number(imageType, "width=", getSourceWidth());
			int height = number(imageType, "height=", getSourceHeight());
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			Color[] colors = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK};
			for (int i = 0; i < colors.length; i++) {
				g.setColor(colors[i]);
				g.fillRect(i * width / colors.length, 0, width / colors.length + 1, height);
			}
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			String encoding = imageType != null && imageType.startsWith("encoding=jpeg") ? "jpeg" : "png";
			ImageIO.write(image, encoding, out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new MediaException(e.getMessage());
		}
	}

	public void setRecordStream(OutputStream stream) {
		recordStream = stream;
	}

	public void startRecord() {
		recordStart = System.currentTimeMillis();
	}

	public void stopRecord() {
		recorded += System.currentTimeMillis() - recordStart;
	}

	/**
	 * Writes the recording to the record stream. The generated sound is AMR at 4.75 kbit/s: the
	 * file header, then a frame of 13 bytes (its header and 12 bytes of sound) for each 20 ms.
	 */
	public void commit() throws IOException {
		String file = System.getProperty("microphone");
		if (file != null && file.length() > 0) {
			recordStream.write(read(new File(file)));
			return;
		}
		recordStream.write("#!AMR\n".getBytes("US-ASCII"));
		Random random = new Random(recorded);
		byte[] frame = new byte[13];
		for (long at = 0; at < Math.max(recorded, 20); at += 20) {
			random.nextBytes(frame);
			frame[0] = 0x04;
			recordStream.write(frame);
		}
	}

	private static byte[] read(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static int number(String type, String key, int otherwise) {
		int at = type == null ? -1 : type.indexOf(key);
		if (at == -1) {
			return otherwise;
		}
		int end = at + key.length();
		while (end < type.length() && Character.isDigit(type.charAt(end))) {
			end++;
		}
		return end > at + key.length() ? Integer.parseInt(type.substring(at + key.length(), end)) : otherwise;
	}
}
