package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

/**
 * Stand-in for the recording control of the Mobile Media API (JSR-135), which MicroEmulator 2.0.4
 * does not ship. Only the members the program calls. The emulator has no microphone: the stand-in
 * Manager hands out a CapturePlayer for "capture://audio", whose recording comes from a file.
 */
public interface RecordControl extends Control {

	void setRecordStream(OutputStream stream);

	void startRecord();

	void stopRecord();

	void commit() throws IOException;
}
