/*
 * Draws one animation frame image with a single truncated text line to its right. The frames are
 * either passed in or cut from a strip image into equal slices, and the largest frame size sets
 * the item's height and the text's x position. startAnimation hands the item to a FrameLoop
 * thread; the static helpers give code outside the instance access to the frames, index, delay and
 * repaint. paint draws frames[frameIndex], so that index must stay below frames.length.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageTextItem extends Item {

    private Image[] frames;
    /**
     * Index into frames that paint reads.
     */
    private int frameIndex = 0;
    private String text;
    /**
     * True until a loop thread is started; stopAnimation sets it again.
     */
    private boolean canStart;
    private boolean centered = false;
    private int textOffset;
    private int textLineHeight;
    /**
     * Once set, nothing in this class clears it, so the item cannot be animated again.
     */
    private boolean stopRequested = false;
    private Font font;
    private int frameDelay;
    /**
     * Largest frame height; getHeight uses it, and the text baseline is centred against it.
     */
    private int frameHeight = 0;
    /**
     * Largest frame width; the text starts 4 pixels to the right of it.
     */
    private int frameWidth = 0;

    public boolean isFocusable() {
        return false;
    }

    public boolean handleKey(int keyVal, int keyType) {
        return false;
    }

    /**
     * Moves the frame index on by one, back to 0 after the last frame, in one write, so that paint
     * on the UI thread never reads it at frames.length; returns the new index. wrapFrame keeps it
     * within 0 to len - 1.
     */
    public static int nextFrame(ImageTextItem item) {
        return item.frameIndex = (item.frameIndex + 1) % item.frames.length;
    }

    public static int wrapFrame(ImageTextItem item, int len) {
        return item.frameIndex %= len;
    }

    public static boolean isReady(ImageTextItem item) {
        return item.canStart;
    }

    public static Image[] getFrames(ImageTextItem item) {
        return item.frames;
    }

    public static void repaintFrame(ImageTextItem item) {
        item.refreshApp();
    }

    /**
     * Truncates the new text to the item's width and repaints; null keeps the old text.
     */
    public void setText(String txt) {
        layoutText(txt);
        refreshApp();
    }

    public void paint(Graphics g) {

        int difference = 0;
        // A centred item placed at half of app.getCenterX() is moved left by half the padded
        // scrollbar width, rounded up to even. Example: a width of 5 becomes 6, giving a 3 pixel
        // shift.
        if (centered) {
            if (app != null) {
                if (x == app.getCenterX() / 2) {
                    int scrollbarWidth = ListScreen.getScrollbarWidthPadded();
                    if (scrollbarWidth % 2 != 0) {
                        scrollbarWidth++;
                    }
                    difference = scrollbarWidth / 2;
                }
            }
        }

        if (text != null) {
            g.setColor(0x000000);
            g.setFont(font);
            int ty = y + paddingTop + textOffset;
            if (true) {
                // textFontHeight equals the font height, because textLineHeight is font height +
                // 4. The baseline is therefore centred against the frame; example: frame 20 and
                // font 12 add 4.
                int textFontHeight = textLineHeight - 4;
                ty += (frameHeight - textFontHeight) / 2;
            }
            // The text starts 4 pixels right of the widest frame, with the same shift as the
            // image.
            g.drawString(text, x + frameWidth + 4 - difference, ty, Graphics.LEFT | Graphics.BASELINE);
        }

        // With no frames only the text is drawn.
        Image frame = frames != null ? frames[frameIndex] : null;
        if (frame != null) {
            int iy = y + paddingTop;
            if (false) {
                iy += (frameHeight - frame.getHeight()) / 2;
            }
            g.drawImage(frame, x - difference, iy, anchor);
        }
        if (false) {
            int painty = y + getHeight() - 1;
            g.setColor(0xCD3400);
            g.drawLine(0, painty, screen.getWidth(), painty);
        }
    }

    public ImageTextItem(int itemX, int itemAnchor, int padTop, int padBottom,
            int padLeft, int padRight, ListScreen ownerScreen, Image[] frameImages, int delay) {
        super(itemX, itemAnchor, padTop, padBottom, padLeft, padRight, ownerScreen);
        this.canStart = true;
        this.centered = false;
        frames = frameImages;
        frameDelay = delay;
        // A null array leaves frameWidth and frameHeight at 0.
        if (frames != null) {
            for (int i = 0; i < (frames.length); i++) {
                if (frames[i].getHeight() > frameHeight) {
                    frameHeight = frames[i].getHeight();
                }
                if (frames[i].getWidth() > frameWidth) {
                    frameWidth = frames[i].getWidth();
                }
            }
        }
        // Width is the screen width minus 6, less the item's x.
        this.width = screen.getWidth() - 5 - 1 - itemX;
        centered = (anchor & Graphics.HCENTER) == Graphics.HCENTER;
    }

    /**
     * Cuts image into frameCount equal slices, across for a horizontal strip and down for a
     * vertical one, and builds the frames from them. Integer division drops leftover pixels;
     * example: a 62 pixel wide strip with 3 frames gives 20 pixel frames.
     */
    public ImageTextItem(int itemX, int itemAnchor, int padTop, int padBottom,
            int padLeft, int padRight, ListScreen ownerScreen,
            Image image, int frameCount, boolean isVertical,
            int delay, String text, Font font) {
        // Runs with no frames, so both sizes start at 0 and width is set; the frames built below
        // replace the null array.
        this(itemX, itemAnchor, padTop, padBottom, padLeft, padRight, ownerScreen, (Image[]) null, delay);
        if (font == null) {
            this.font = ChatMessage.plainFontFor(ChatMessage.getItemTextSize());
        }
        else {
            this.font = font;
        }
        // The font's baseline offset, added to the text's y in paint.
        textOffset = ChatMessage.baselineOf(this.font);
        int i = 0;
        if (image != null && frameCount > 0) {
            if (!isVertical) {
                frameHeight = image.getHeight();
                frameWidth = image.getWidth() / frameCount;
                this.frames = new Image[frameCount];
                while (i < frameCount) {
                    // Drawing the strip at a negative x puts slice i at the new image's origin.
                    // Example: frame 1 of 20 pixel frames is drawn at -20.
                    Image currentFrame = Image.createImage(frameWidth, frameHeight);
                    currentFrame.getGraphics().drawImage(image,
                            -(i * (frameWidth)),
                            0,
                            Graphics.LEFT | Graphics.TOP);
                    this.frames[i] = currentFrame;
                    i++;
                }
            }
            else {
                frameHeight = image.getHeight() / frameCount;
                frameWidth = image.getWidth();
                this.frames = new Image[frameCount];
                for (i = 0; i < frameCount; i++) {
                    Image currentFrame = Image.createImage(frameWidth, frameHeight);
                    currentFrame.getGraphics().drawImage(image,
                            0,
                            -(i * (frameHeight)),
                            Graphics.LEFT | Graphics.TOP);
                    this.frames[i] = currentFrame;
                }
            }
        }
        // paint subtracts 4 from this again to get the font height.
        textLineHeight = this.font.getHeight() + 4;
        // Must come after the frames are cut, because the truncation width subtracts frameWidth.
        layoutText(text);
    }

    /**
     * Null input leaves the current text unchanged.
     */
    private void layoutText(String txt) {
        if (txt != null) {
            text = ChatMessage.truncateWithSuffix(font, width - paddingLeft - paddingRight - 4 - frameWidth, txt);
        }
    }

    public void startAnimation() {
        // Clearing canStart lets only one loop thread run. After stopAnimation has set started,
        // this method never starts another loop. An item without frames has nothing to animate.
        if (canStart && !stopRequested && frames != null) {
            canStart = false;
            new Thread(new FrameLoop(this)).start();
        }
    }

    /**
     * Sets canStart again, which isReady reports, while stopRequested blocks any new start.
     */
    public void stopAnimation() {
        stopRequested = true;
        canStart = true;
    }

    /**
     * Only the frame height and padding count; the text line adds nothing.
     */
    public int getHeight() {
        return frameHeight + paddingTop + paddingBottom;
    }

    public static int getFrameDelay(ImageTextItem item) {
        return item.frameDelay;
    }
}
