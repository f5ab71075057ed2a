package unnamed;

import com.nimbuzz.Nimbuzz;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * One chat message (ids, body, names, date and time) plus static helpers for text wrapping, XML
 * escaping, gradients, images, camera encodings and record stores.
 */
public class ChatMessage
		implements XmlListener, Runnable, PlayerListener, StateListener, ActionListener, ErrorListener {

	public static final int[] TABLE;
	public static final int[] EXTRA_TABLE;
	public static final Font FONT;

	public int requestId;

	public String body;

	public int recordId;

	public String displayName;

	/***********************************/
	/** Raw timestamp string given to **/
	/** the constructor.              **/
	/***********************************/
	public String nickname;

	/***********************************/
	/** Date of the message as        **/
	/** DD-MM-YYYY.                   **/
	/***********************************/
	public String password2;

	/***********************************/
	/** Time of the message as HH:MM. **/
	/***********************************/
	public String address;

	public String password;

	public String address2;

	public String sessionId;

	public int duration;

	public int status;

	public boolean busy;

	private Timer timer;

	private static int sharedValue;

	/**
	 * Cached gradients, rebuilt when the requested length changes. indexes serves drawTrack,
	 * barGradient serves drawBar and drawHorizontalBar, and blockIndexes and charCodes serve the
	 * grey and orange bars of drawGradientBar.
	 */
	private static int[] indexes;
	private static int[] barGradient;
	private static int[] blockIndexes;
	private static int[] charCodes;

	public static boolean[] enabledFlags;

	public static int count;

	/***************************************************/
	/** Lists the snapshot encodings the camera can   **/
	/** take. The first entry is always left empty.   **/
	/***************************************************/
	public static String[] getSnapshotEncodings(MainController controller) {
		String property = System.getProperty("video.snapshot.encodings");
		Vector vector;
		String format;
		try {
			if (property == null) {
				return null;
			}
			vector = new Vector();
			// When the property mentions png anywhere, only png entries are kept. Otherwise
			// entries must start with the preferred format up to its first '&'.
			if (property.indexOf("png") == -1) {
				String preferred = getSnapshotFormat();
				String prefix;
				if (preferred.indexOf("&") != -1) {
					prefix = preferred.substring(0, preferred.indexOf("&"));
				} else {
					prefix = preferred.substring(0);
				}
				addMatchingEncodings(property, vector, prefix);
			} else {
				addMatchingEncodings(property, vector, "png");
			}
			// With a single match only the empty first entry is returned.
			if (vector.size() == 1) {
				vector.removeAllElements();
				vector.insertElementAt(null, 0);
				String[] encodings = new String[vector.size()];
				vector.copyInto(encodings);
				return encodings;
			}
			if (vector.size() > 0) {
				// Index 0 of every returned array is null; real encodings start at index 1.
				vector.insertElementAt(null, 0);
				String[] encodings = new String[vector.size()];
				vector.copyInto(encodings);
				return encodings;
			}
			format = getSnapshotFormat();
		} catch (Exception e) {
			return null;
		}
		// No match in the property: derive sizes from the camera's source size.
		Player player = null;
		String[] encodings = null;
		try {
			try {
				player = Manager.createPlayer("capture://image");
			} catch (Exception e) {
				// If the image locator cannot be created, video capture is tried. If that also
				// fails, the catch below returns null.
				player = Manager.createPlayer("capture://video");
			}
			player.realize();
			VideoControl control = (VideoControl) player.getControl("VideoControl");
			// Without a VideoControl, encodings stays null and null is returned after the player
			// is closed.
			if (control != null) {
				control.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, controller.getCanvas());
				control.setVisible(false);
				int sourceWidth = control.getSourceWidth();
				int sourceHeight = control.getSourceHeight();
				int maxSide;
				if (sourceHeight > sourceWidth) {
					maxSide = sourceHeight;
				} else {
					maxSide = sourceWidth;
				}
				int scaledHeight = sourceHeight;
				// In this fallback, format is used whole, not cut at '&' as in the property path
				// above.
				vector.addElement(new StringBuffer().append("encoding=").append(format).append("&width=")
						.append(sourceWidth).append("&height=").append(sourceHeight).toString());
				// Doubled sizes while the longer side stays within 640.
				int scaledWidth = sourceWidth;
				int scaledSide = maxSide;
				// Example: a 160x120 source adds 320x240 and 640x480 here, then stops at 1280. The
				// halving loop below adds nothing, as 80 is under 160.
				while (scaledSide <= 640) {
					scaledHeight *= 2;
					scaledWidth *= 2;
					scaledSide *= 2;
					if (scaledSide <= 640) {
						vector.addElement(new StringBuffer().append("encoding=").append(format).append("&width=")
								.append(scaledWidth).append("&height=").append(scaledHeight).toString());
					}
				}
				// Halved sizes while the longer side stays at least 160.
				while (maxSide >= 160) {
					maxSide /= 2;
					sourceWidth /= 2;
					sourceHeight /= 2;
					if (maxSide >= 160) {
						vector.addElement(new StringBuffer().append("encoding=").append(format).append("&width=")
								.append(sourceWidth).append("&height=").append(sourceHeight).toString());
					}
				}
				if (vector.size() > 0) {
					vector.insertElementAt(null, 0);
					encodings = new String[vector.size()];
					vector.copyInto(encodings);
				}
			}
		} catch (Exception e) {
			try {
				if (player != null) {
					player.close();
				}
			} catch (Exception closeError) {
				// Ignore.
			}
			return null;
		} catch (Error e) {
			try {
				if (player != null) {
					player.close();
				}
			} catch (Exception closeError) {
				return null;
			}
			throw e;
		}
		try {
			player.close();
		} catch (Exception e) {
			return null;
		}
		return encodings;
	}

	/***************************************************/
	/** Adds each "encoding=" entry of the property   **/
	/** that starts with the format and names both a  **/
	/** width and a height.                           **/
	/***************************************************/
	private static void addMatchingEncodings(String property, Vector vector, String format) {
		int next = 0;
		do {
			int start = property.indexOf("encoding=", next);
			if (start == -1) {
				return;
			}
			// 9 is the length of "encoding=". Each entry runs to the next "encoding=" or to the
			// end of the property, and is trimmed.
			next = property.indexOf("encoding=", start + 9);
			String entry;
			if (next != -1) {
				entry = property.substring(start + 9, next).trim();
			} else {
				entry = property.substring(start + 9).trim();
			}
			if (entry.startsWith(format)) {
				int widthPos = entry.indexOf("width=");
				int heightPos = entry.indexOf("height=");
				if (widthPos != -1 && heightPos != -1) {
					// 6 and 7 skip "width=" and "height=", so readValue starts at the first char
					// of each value.
					String width = readValue(entry, widthPos + 6);
					String height = readValue(entry, heightPos + 7);
					vector.addElement(new StringBuffer().append("encoding=").append(format).append("&width=")
							.append(width).append("&height=").append(height).toString());
				}
			}
		} while (next != -1);
	}

	/**
	 * Every String field starts as "" and is only replaced by a non-null value, so none is null
	 * after construction.
	 */
	public ChatMessage(int requestId, String body, String displayName, String nickname, boolean busy) {
		this.displayName = "";
		this.body = "";
		this.nickname = "";
		password2 = "";
		address = "";
		password = "";
		address2 = "";
		status = 1;
		duration = 4;
		recordId = -1;
		this.requestId = requestId;
		if (body != null) {
			this.body = body;
		}
		if (displayName != null) {
			this.displayName = displayName;
		}
		// Used to set date,time of msg.
		if (nickname != null && nickname.length() > 0) {
			this.nickname = nickname;
			// A 24-char value goes to parseIsoDateTime, whose [0] becomes the date and [1] the
			// time. Any other length is cut by position as YYYYMMDDTHH:MM (year 0-3, month 4-5,
			// day 6-7, hour 9-10, minute 12-13), so it needs at least 14 chars or substring
			// throws.
			if (nickname.length() != 24) {
				// Assume message format is:
				// YYYYMMDDTHH:MM
				String year = nickname.substring(0, 4);
				String month = nickname.substring(4, 6);
				String day = nickname.substring(6, 8);
				password2 = new StringBuffer().append(day).append("-").append(month).append("-").append(year).toString();
				String hour = nickname.substring(9, 11);
				String minute = nickname.substring(12, 14);
				address = new StringBuffer().append(hour).append(":").append(minute).toString();
			} else {
				String tmpArr[] = parseIsoDateTime(nickname);
				password2 = tmpArr[0];
				address = tmpArr[1];
			}
		} else {
			password2 = ChatMessage.formatDate(System.currentTimeMillis());
			address = ChatMessage.formatTime(System.currentTimeMillis());
		}
		this.busy = busy;
	}

	public static String escapeXml(String input) {
		if (input == null || input.length() <= 0) {
			return input;
		}
		String specialChars = "<>&'\"";
		String escaped = null;
		int where = 0;
		for (int i = 0; i < input.length(); ) {
			// Find the nearest special char at or after i.
			where = -1;
			for (int k = 0; k < specialChars.length(); k++) {
				int found = input.indexOf(specialChars.charAt(k), i);
				if (found != -1 && (where == -1 || found < where)) {
					where = found;
				}
			}
			if (where == -1) {
				// Done converting it - no more chars to
				// convert!
				break;
			}
			switch (input.charAt(where)) {
			case '<':
				escaped = "&lt;";
				break;
			case '>':
				escaped = "&gt;";
				break;
			case '&':
				escaped = "&amp;";
				break;
			case '\'':
				escaped = "&apos;";
				break;
			case '\"':
				escaped = "&quot;";
				break;
			}
			// Break the string apart then concatenate
			// them with "escaped" in the middle
			String result = new StringBuffer().append(input.substring(0, where)).append(escaped).toString();
			if (where < input.length() - 1) {
				result = new StringBuffer().append(result).append(input.substring(where + 1)).toString();
			}
			input = result;
			// Resuming after the inserted entity keeps its '&' from being escaped again. For
			// "a<b", where is 1, the text becomes "a&lt;b" and i moves to 5, the 'b'.
			i = where + escaped.length();
		}
		return input;
	}

	public static String unescapeXml(String input) {
		if (input == null || input.length() <= 0) {
			return input;
		}
		int where = 0;
		where = input.indexOf("&lt;");
		while (where != -1) {
			input = new StringBuffer().append(input.substring(0, where)).append("<").append(input.substring(where + 4))
					.toString();
			where = input.indexOf("&lt;");
		}
		where = input.indexOf("&gt;");
		while (where != -1) {
			input = new StringBuffer().append(input.substring(0, where)).append(">").append(input.substring(where + 4))
					.toString();
			where = input.indexOf("&gt;");
		}
		where = input.indexOf("&amp;");
		while (where != -1) {
			input = new StringBuffer().append(input.substring(0, where)).append("&").append(input.substring(where + 5))
					.toString();
			where = input.indexOf("&amp;");
		}
		where = input.indexOf("&apos;");
		while (where != -1) {
			input = new StringBuffer().append(input.substring(0, where)).append("'").append(input.substring(where + 6))
					.toString();
			where = input.indexOf("&apos;");
		}
		where = input.indexOf("&quot;");
		while (where != -1) {
			input = new StringBuffer().append(input.substring(0, where)).append("\"").append(input.substring(where + 6))
					.toString();
			where = input.indexOf("&quot;");
		}
		return input;
	}

	/************************************************/
	/** Reads brand, model and region from the     **/
	/** lines of "/device.txt", with defaults.     **/
	/************************************************/
	public String[] loadDeviceInfo() {

		String phoneModel, phoneBrand, regionCoding;
		phoneBrand = "Other";
		phoneModel = "Cldc11Midp2SmallMmapiPdaapi";
		regionCoding = "en_US";

		final String ERROR_MESSAGE_DOES_NOT_EXIST = " does Not Exist";
		final String slash = "/";
		final String device = "device";
		final String extension = ".txt";
		final String character_encoding = "UTF-8";
		final String default_modelInfo = new StringBuffer().append(slash).append(device).append(extension).toString();

		// read from "/device.txt"
		InputStream resourceStream = null;
		StringBuffer inputStringBuffer = null;
		try {
			resourceStream = Nimbuzz.getResourceStream(default_modelInfo);

			if (resourceStream == null) {
				throw new Exception(new StringBuffer().append(default_modelInfo).append(ERROR_MESSAGE_DOES_NOT_EXIST)
						.toString());
			}
			InputStreamReader in = new InputStreamReader(resourceStream, character_encoding);
			// Read the file one char at a time.
			inputStringBuffer = new StringBuffer();
			int nCh;
			while ((nCh = in.read()) > -1) {
				inputStringBuffer.append((char) nCh);
			}
			in.close();
		} catch (Exception e) {
			// Fall back to the defaults.
		}

		String stringBuffer = (inputStringBuffer == null) ? null : inputStringBuffer.toString();

		// Parse the lines of the device file.
		if (stringBuffer != null) {

			int offset = 0, nextPos = -1;

			// Line one is the brand and line two the model. Everything after the second newline,
			// trimmed, is the region. Without any newline all three defaults stay.
			nextPos = stringBuffer.indexOf('\n');

			// Is the file formatted correctly?
			if (nextPos != -1) {
				offset = nextPos + 1;
				phoneBrand = stringBuffer.substring(0, nextPos);
				phoneBrand = phoneBrand.trim();
				int lineEnd = stringBuffer.indexOf('\n', offset);
				phoneModel = (lineEnd != -1) ? stringBuffer.substring(offset, lineEnd) : stringBuffer.substring(offset);
				phoneModel = phoneModel.trim();
				if (lineEnd != -1) {
					regionCoding = stringBuffer.substring(lineEnd + 1);
					regionCoding = regionCoding.trim();
				}
			}
		}

		// populate array if all model data were found.
		if (phoneBrand != null && phoneModel != null) {
			return new String[] {
					phoneBrand, phoneModel, regionCoding
			};
		}
		return null;
	}

	public static String[] wrapText(String message, Font fontToDrawWith, int startingWidth, int tabWidth,
			boolean wordWrap) {

		if (startingWidth > 0 && tabWidth > 0) {
			boolean hasNewlineChars = (message.indexOf('\n') != -1);
			int messageLength = fontToDrawWith.stringWidth(message);

			// Text comes back as a single entry unless it is wider than startingWidth or holds a
			// newline, and is longer than one char. Non-positive widths also return it unchanged.
			if (messageLength > startingWidth || hasNewlineChars) {
				if (message.length() > 1) {
					ObjectList output = new ObjectList();
					if (hasNewlineChars) {
						char chars[] = message.toCharArray();
						int indexCount = 0;
						for (int i = 0; i < chars.length; i++) {
							// Is this the end of the string or a newline char?
							if (chars[i] == '\n' || i == chars.length - 1) {
								String line = (i != (chars.length - 1)) ? new String(chars, indexCount, i - indexCount)
										: new String(chars, indexCount, (i + 1) - indexCount);
								messageLength = fontToDrawWith.stringWidth(line);
								// If the line is still too long, then we have to
								// wrap it.
								if (messageLength > startingWidth) {
									ChatMessage.wrapLine(line, fontToDrawWith, messageLength, startingWidth, tabWidth,
											output, wordWrap);
								} else {
									output.add(line);
								}
								// Remember position of where the 'new' line
								// begins in string.
								startingWidth = tabWidth;
								indexCount = i + 1;
							}
						}
					} else {
						ChatMessage.wrapLine(message, fontToDrawWith, messageLength, startingWidth, tabWidth, output,
								wordWrap);
					}
					// Put in the correctly formatted lines.
					String wrapped[] = (String[]) output.copyInto(new String[output.getCount()]);
					return wrapped;
				}
			}
		}
		return new String[] {
				message
		};
	}

	/***************************************************/
	/** This method splits up a string into a string  **/
	/** array based on the desired char to split it   **/
	/** up by.                                        **/
	/***************************************************/
	public static String[] splitString(String string, char delimeter) {
		// "a,,b" split by ',' gives "a", "" and "b". A trailing delimiter gives an empty last
		// entry.
		ObjectList tmp = null;
		int position = 0;
		char chars[] = string.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == delimeter) {
				// Create the list on the first match.
				if (tmp == null) {
					tmp = new ObjectList();
				}
				tmp.add(new String(chars, position, i - position));
				position = i + 1;
			}
		}
		if (tmp != null) {
			tmp.add(new String(chars, position, chars.length - position));
			return (String[]) tmp.copyInto(new String[tmp.getCount()]);
		}
		// We don't split by this char.
		return new String[] {
				string
		};
	}

	/***********************************************/
	/** This method wraps a line of text for the  **/
	/** user. Call this if you want manual power  **/
	/** for how to wrap your requested string.    **/
	/** The first line is limited to startWidth,  **/
	/** the following ones to tabWidth. The full  **/
	/** width passed in is not used.              **/
	/***********************************************/
	public static void wrapLine(String line, Font fontToDrawWith, int fullWidth, int startWidth, int tabWidth,
			ObjectList outputList, boolean forceLineBreak) {
		// Only with forceLineBreak are spaces and tabs kept as break points; otherwise each line
		// is cut at the char whose width reaches the limit. A line broken at a space drops that
		// space, and the width of the chars after it carries into the next line.
		int lineWidth = 0, lastGoodLineWidth = 0, lineIndex = 0, lastGoodLineIndex = -1;
		char chars[] = line.toCharArray(), c;

		// Iterate through the chars and wrap accordingly
		for (int i = 0; i < chars.length; i++) {
			c = chars[i];
			// A line breaks once its width is no longer below the limit, so a char that makes it
			// exactly equal already breaks.
			lineWidth += fontToDrawWith.charWidth(c);
			// If we have a line that has a new line in it we need to account
			// for that.
			if (c == '\n') {
				// Need to reset width.
				lineWidth = 0;
				outputList.add(new String(chars, lineIndex, i - lineIndex));
				startWidth = tabWidth;
				// The char after the newline starts the next line and is
				// skipped by the scan.
				i++;
				lineIndex = i;
				lastGoodLineIndex = -1;
			} else if (lineWidth < startWidth) {
				// Remember the last space or tab as a break point.
				if (forceLineBreak) {
					if (c == ' ' || c == '\t') {
						lastGoodLineWidth = lineWidth;
						lastGoodLineIndex = i;
					}
				}
			} else {
				// Easy check, do we have a good line index saved?
				if (lastGoodLineIndex != -1) {
					// Use the last line we found a space.
					lineWidth -= lastGoodLineWidth;
					outputList.add(new String(chars, lineIndex, lastGoodLineIndex - lineIndex));
					// The next line index starts off where the last found space
					// was.
					lineIndex = lastGoodLineIndex + 1;
					// Reset some of the flags now that we know where to start
					// from for next line.
					lastGoodLineIndex = -1;
				} else {
					// Easiest case - we need to use this line length right
					// here.
					outputList.add(new String(chars, lineIndex, i - lineIndex));
					// The next line starts with the current char.
					lineIndex = i;
					// Reset some of the flags now that we know where to start
					// from for next line.
					lineWidth = 0;
					lastGoodLineIndex = -1;
				}
				// Following lines use the second width.
				startWidth = tabWidth;
			}
		}
		// Add the last line we found.
		outputList.add(new String(chars, lineIndex, chars.length - lineIndex));
	}

	public static int[] interpolateColors(int color1, int color2, int numColors) {
		// Channels are stepped in 8.8 fixed point over numColors - 1 steps, so numColors must be
		// at least 2: 1 divides by zero and 0 fails at colors[0]. From 0x000000 to 0x0000FF over 3
		// colors the blue step is (255 << 8) / 2 = 32640, giving 0, 127 and 255.
		int colors[] = new int[numColors], l = colors.length - 1, rGrad = (color1 >>> 16) & 0xFF, gGrad = (color1 >>> 8) & 0xFF, bGrad = (color1) & 0xFF, aGrad = color1 >>> 24, rPrimary = ((((color2 >>> 16) & 0xFF) - rGrad) << 8)
				/ l, gPrimary = ((((color2 >>> 8) & 0xFF) - gGrad) << 8) / l, bPrimary = ((((color2) & 0xFF) - bGrad) << 8) / l, aPrimary = (((color2 >>> 24) - aGrad) << 8) / l;
		rGrad <<= 8;
		gGrad <<= 8;
		bGrad <<= 8;
		aGrad <<= 8;
		colors[0] = color1;
		for (int p = 1; p < colors.length; p++) {
			rGrad += rPrimary;
			gGrad += gPrimary;
			bGrad += bPrimary;
			aGrad += aPrimary;
			// Alpha comes from the top byte of the inputs, so RGB-only colors such as 0xFF9900
			// give entries with alpha 0.
			colors[p] = ((aGrad << 16) & 0xFF000000) | ((rGrad << 8) & 0xFF0000) | (gGrad & 0xFF00) | (bGrad >>> 8);
		}
		return (colors);
	}

	public static Image toGrayscale(Image image) {
		// Converts an image to grayscale by averaging the red, green, and blue
		// components.
		int width = image.getWidth();
		int height = image.getHeight();
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, 0, 0, width, height);

		for (int i = 0, gray; i < rgb.length; i++) {
			// Example: (30, 60, 90) becomes 60 in all three channels. The alpha byte is kept as
			// is, hence true for processAlpha below.
			gray = (((rgb[i] & 0x00FF0000) >> 16) + // red
					((rgb[i] & 0x0000FF00) >> 8) + // green
					(rgb[i] & 0x000000FF) // blue
			) / 3;
			rgb[i] = (rgb[i] & 0xFF000000) + (gray << 16) + (gray << 8) + gray;
		}
		// Create a new image from the rgb int array, that includes
		// transparency
		return (Image.createRGBImage(rgb, width, height, true));
	}

	public static Image scaleImage(Image src, int w, int h, boolean incompatibleTrans) {
		int srcW = src.getWidth(), srcH = src.getHeight();
		// The height is always derived from the width to keep the aspect
		// ratio of the image; h is not used.
		int newH = -1;
		if (newH == -1) {
			// Example: a 200x100 source scaled to w = 50 gives newH = 50 * 100 / 200 = 25. srcW
			// must not be 0, and a result of 0 rows makes createImage throw
			// IllegalArgumentException.
			newH = (w * srcH) / srcW;
		}

		// Nearest neighbour: draw the source shifted so that the wanted
		// pixel lands in each clipped destination pixel.
		Image newImage = Image.createImage(w, newH);
		Graphics gd = newImage.getGraphics();
		int x, y, x0, y0;
		// Each destination pixel costs one clipped drawImage, so the work grows with w * newH.
		for (y = 0; y < newH; y++) {
			for (x = 0; x < w; x++) {
				x0 = x * srcW / w;
				y0 = y * srcH / newH;
				gd.setClip(x, y, 1, 1);
				gd.drawImage(src, x - x0, y - y0, Graphics.TOP | Graphics.LEFT);
			}
		}
		// createImage(Image) returns an immutable copy of the mutable image drawn into.
		return Image.createImage(newImage);
	}

	/**********************************************/
	/** Draws a horizontal gradient made of      **/
	/** vertical lines, orange when highlighted, **/
	/** grey otherwise.                          **/
	/**********************************************/
	public static void drawGradientBar(Graphics g, int x, int y, int width, int height, int highlighted) {
		int colorStart = 0;
		int colorEnd = 0;
		int indexes[] = null;
		if (highlighted != 0) {
			indexes = ChatMessage.charCodes;
			colorStart = 0xFF6600;
			colorEnd = 0xFF9900;
		} else {
			indexes = ChatMessage.blockIndexes;
			colorStart = 0x777777;
			colorEnd = 0x999999;
		}
		// Reuse the cached colors when the length fits.
		if (indexes == null || indexes.length != width - 1) {
			if (indexes != null) {
				if (highlighted != 0) {
					ChatMessage.charCodes = null;
				} else {
					ChatMessage.blockIndexes = null;
				}
			}
			indexes = ChatMessage.interpolateColors(colorStart, colorEnd, width);
		}
		if (highlighted == 0) {
			ChatMessage.blockIndexes = indexes;
		} else {
			ChatMessage.charCodes = indexes;
		}
		for (int i = 0; i < indexes.length; i++) {
			g.setColor(indexes[i]);
			g.drawLine(x + i, y, x + i, y + height - 1);
		}
	}

	/**********************************************/
	/** Draws a vertical orange gradient made of **/
	/** horizontal lines, closed by a darker     **/
	/** line at the bottom.                      **/
	/**********************************************/
	public static void drawHorizontalBar(Graphics g, int x, int y, int width, int height) {
		// Setup the color array we need.
		if (barGradient == null || barGradient.length != height - 1) {
			if (barGradient != null) {
				barGradient = null;
			}
			barGradient = ChatMessage.interpolateColors(0xFF9900, 0xFF6600, height - 1);
		}
		int i = 0;
		for (; i < barGradient.length; i++) {
			g.setColor(barGradient[i]);
			g.drawLine(x, y + i, x + width - 1, y + i);
		}
		// Draw the final cap line.
		g.setColor(0xCD3400);
		g.drawLine(x, y + i, x + width - 1, y + i);
	}

	/**********************************************/
	/** Draws the orange gradient bar with a     **/
	/** darker edge color.                       **/
	/**********************************************/
	public static void drawBar(Graphics g, int x, int y, int width, int height) {
		// Setup the color array we need.
		if (barGradient == null || barGradient.length != height - 1) {
			if (barGradient != null) {
				barGradient = null;
			}
			barGradient = ChatMessage.interpolateColors(0xFF9900, 0xFF6600, height - 1);
		}
		ChatMessage.drawColorBars(g, x, y, width, height, 0xCD3400, barGradient);
	}

	public static void drawTrack(Graphics g, int x, int y, int w, int h) {
		// Setup the color array we need.
		if (ChatMessage.indexes == null || ChatMessage.indexes.length != h - 1) {
			if (ChatMessage.indexes != null) {
				ChatMessage.indexes = null;
			}
			ChatMessage.indexes = ChatMessage.interpolateColors(0x6699CC, 0x336699, h - 1);
		}
		// Keep the track clear of the scrollbar.
		if (w > MainController.getDisplayWidth() - ListScreen.getScrollbarWidth()) {
			w = MainController.getDisplayWidth() - ListScreen.getScrollbarWidth();
		}
		ChatMessage.drawColorBars(g, x, y, w, h, 0x336699, ChatMessage.indexes);
	}

	/*****************************************/
	/** This method deletes the record store **/
	/** specified. If it cannot be deleted,  **/
	/** or still opens afterwards, its       **/
	/** records are deleted one by one.      **/
	/*****************************************/
	public static void clearRecordStore(String name) {
		boolean mayHaveRecords = true;
		try {
			// deleteRecordStore throws while the store is still open. That leaves mayHaveRecords
			// true and falls through to deleting records one by one.
			RecordStore.deleteRecordStore(name);
			mayHaveRecords = false;
		} catch (RecordStoreException rse) {
			// ignore
		}
		if (!mayHaveRecords) {
			// Check whether the store is really gone.
			RecordStore db = null;
			try {
				// Opening with createIfNecessary false only succeeds if the store still exists.
				db = RecordStore.openRecordStore(name, false);
				db.closeRecordStore();
				mayHaveRecords = true;
			} catch (RecordStoreException rse) {// Ignore.
			}
		}
		if (!mayHaveRecords) {
			return;
		}
		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore(name, false);
			// With keepUpdated false the ids are enumerated as a fixed set, so deleting inside the
			// loop does not disturb it. destroy runs even if a delete throws.
			RecordEnumeration recEnum = db.enumerateRecords(null, null, false);
			try {
				while (recEnum.hasNextElement()) {
					int i = recEnum.nextRecordId();
					db.deleteRecord(i);
				}
			} finally {
				recEnum.destroy();
			}
		} catch (RecordStoreNotFoundException e) {// Ignore.
		} catch (Exception e) {// Ignore.
		} finally {
			try {
				if (db != null) {
					db.closeRecordStore();
				}
			} catch (RecordStoreException e1) {}
		}
	}
}
