package com.nimbuzz;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import unnamed.ChatMessage;
import unnamed.MainController;

/**
 * The MIDlet: the program's start. It creates the application controller, which shows the
 * splash and then the login screen, and answers the static questions the rest of the code asks
 * about the application and the device.
 */
public class Nimbuzz extends MIDlet {

	private static Nimbuzz instance;
	/** Brand, model and region of the device, read from /device.txt. */
	private static String[] deviceInfo;
	private MainController controller;

	public Nimbuzz() {
		instance = this;
	}

	protected void startApp() {
		if (controller == null) {
			deviceInfo = new ChatMessage().loadDeviceInfo();
			controller = new MainController(this);
		}
	}

	protected void pauseApp() {
	}

	/** The traffic counters of the statistics screen are kept for the next start. */
	protected void destroyApp(boolean unconditional) {
		ChatMessage.saveByteCount(controller.getTransferStats());
	}

	public static MIDlet getMidlet() {
		return instance;
	}

	public static MIDlet getInstance() {
		return getMidlet();
	}

	public static String getVersion() {
		return instance.getAppProperty("MIDlet-Version");
	}

	public static String getBrand() {
		return deviceInfo[0];
	}

	public static String getModel() {
		return deviceInfo[1];
	}

	public static String getLanguage() {
		return deviceInfo[2];
	}

	public static String getPlatformName() {
		return System.getProperty("microedition.platform");
	}

	public static String getPlatformVersion() {
		return System.getProperty("microedition.profiles");
	}

	public static InputStream getResourceStream(String name) {
		return Nimbuzz.class.getResourceAsStream(name);
	}

	public static InputStream openResource(String name) {
		return getResourceStream(name);
	}

	public static Image loadImage(String name) throws IOException {
		return Image.createImage(name);
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	/** Shows the program's main canvas again, after a dialog or another displayable. */
	public static void refreshDisplay() {
		Display.getDisplay(instance).setCurrent(instance.controller.getCanvas());
	}

	/** Ends the retries of a lost connection, signs out in the background, then exits. */
	public static void startExit() {
		new Thread() {
			public void run() {
				instance.controller.stopReconnect();
				instance.controller.getActiveSession().endSession();
				exit();
			}
		}.start();
	}

	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	public static void quit() {
		exit();
	}

	public static void exitApplication() {
		exit();
	}
}
