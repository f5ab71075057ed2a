package javax.microedition.media.control;

import javax.microedition.media.MediaException;

/**
 * Stand-in for the camera's control of the Mobile Media API (JSR-135), which MicroEmulator 2.0.4
 * does not ship. Only the members the program calls. The emulator has no camera: the stand-in
 * Manager hands out a CapturePlayer for "capture://" locators, whose snapshots come from a file.
 */
public interface VideoControl extends GUIControl {

	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setVisible(boolean visible);

	int getSourceWidth();

	int getSourceHeight();

	byte[] getSnapshot(String imageType) throws MediaException;
}
