package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The body of a StatusDialog: a box with a title strip and wrapped text, optionally an icon before
 * the title, a header label above the box and a SegmentedBar below the text. Text taller than the
 * box scrolls with the up and down keys. With the timer visible, a ProgressTimer runs while the
 * dialog is not finished, moves the bar once a second and shows the seconds left.
 */
public class DialogBody extends Item {
    private boolean framed;
    private int boxWidth;
    private int boxHeight;
    private Font font;
    private String text;
    private String[] lines;
    private Image icon;
    private ImageLabel header;
    private String title;
    private SegmentedBar bar;
    private boolean flag;
    private int highlightColor;
    private boolean alert;
    private boolean blinking;
    private long timerDuration;
    private boolean timerVisible;
    private boolean finished;
    private long timerStart;
    private ProgressTimer timer;

    /**
     * busy, wrap and backHint are accepted for the callers' sake and not used by the drawing.
     */
    public DialogBody(boolean framed, int x, int paddingTop, ListScreen screen, int boxWidth, int boxHeight, Font font, String text, Image icon, boolean busy, boolean wrap, ImageLabel header, boolean backHint, String title) {
        super(x, 20, paddingTop, 0, 0, 0, screen);
        this.framed = framed;
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
        this.font = font;
        this.text = text;
        this.icon = icon;
        this.header = header;
        this.title = title;
        this.highlightColor = 0;
        this.refresh();
    }

    /**
     * The lines are shown as given, each wrapped to the box.
     */
    public DialogBody(boolean framed, int x, int paddingTop, ListScreen screen, int boxWidth, int boxHeight, Font font, String[] lines, Image icon, ImageLabel header, boolean backHint, String title) {
        this(framed, x, paddingTop, screen, boxWidth, boxHeight, font, (String) null, icon, false, true, header, backHint, title);
        this.showMessage(lines);
    }

    /**
     * A box with the hint as its text and the bar below it; flag starts as given.
     */
    public DialogBody(ListScreen screen, int boxWidth, int boxHeight, Font font, SegmentedBar bar, boolean flag, String title, String hint) {
        this(true, 2, 2, screen, boxWidth, boxHeight, font, hint, (Image) null, false, true, (ImageLabel) null, false, title);
        this.bar = bar;
        this.flag = flag;
    }

    public static boolean isRunning(DialogBody owner) {
        return owner.timerVisible && !owner.finished;
    }

    /**
     * The timer duration in whole seconds.
     */
    public static int getDuration(DialogBody owner) {
        return (int) (owner.timerDuration / 1000L);
    }

    public static SegmentedBar getReverseLimit(DialogBody owner) {
        return owner.bar;
    }

    public static SegmentedBar getReverseTarget(DialogBody owner) {
        return owner.bar;
    }

    public static SegmentedBar getForwardTarget(DialogBody owner) {
        return owner.bar;
    }

    public static SegmentedBar getProgressBar(DialogBody owner) {
        return owner.bar;
    }

    public static SegmentedBar getFinishBar(DialogBody owner) {
        return owner.bar;
    }

    public static SegmentedBar getForwardBar(DialogBody owner) {
        return owner.bar;
    }

    public static SegmentedBar getReverseBar(DialogBody owner) {
        return owner.bar;
    }

    /**
     * Wraps the text again to the box width, less 4 px on each side, and repaints.
     */
    public void refresh() {
        if (this.text != null) {
            this.lines = ChatMessage.wrapText(this.text, this.font, this.boxWidth - 8, this.boxWidth - 8, true);
        } else if (this.lines == null) {
            this.lines = new String[0];
        }
        this.contentHeight = this.lines.length * this.font.getHeight();
        this.refreshApp();
    }

    public void showMessage(String[] messageLines) {
        this.text = null;
        this.lines = null;
        if (messageLines != null) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < messageLines.length; i++) {
                if (i > 0) {
                    buffer.append("\n");
                }
                buffer.append(messageLines[i]);
            }
            this.text = buffer.toString();
        }
        this.scrollOffset = 0;
        this.refresh();
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setTitle(String title) {
        this.title = title;
        this.refreshApp();
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public ImageLabel getHeader() {
        return this.header;
    }

    public void setHighlightColor(int color) {
        this.highlightColor = color;
    }

    public void setAlert(boolean alert) {
        this.alert = alert;
    }

    public void setBlinking(boolean blinking) {
        this.blinking = blinking;
    }

    public void setTimerDuration(long duration) {
        this.timerDuration = duration;
        this.startTimer();
    }

    public void setTimerVisible(boolean visible) {
        this.timerVisible = visible;
        this.startTimer();
    }

    /**
     * The timer starts once, when it is visible and has a duration.
     */
    private void startTimer() {
        if (this.timer == null && this.timerVisible && this.timerDuration > 0L && this.bar != null) {
            this.timerStart = System.currentTimeMillis();
            this.timer = new ProgressTimer(this);
            this.timer.start();
        }
    }

    /**
     * Ends the timer and fills the bar.
     */
    public void confirm() {
        this.finished = true;
        if (this.bar != null) {
            this.bar.setToMax();
        }
        this.refreshApp();
    }

    /**
     * The raw key code of the editor modes goes to the bar; the game action is handled by
     * handleKey(int, int).
     */
    public void handleKey(int keyCode) {
        if (this.bar != null) {
            this.bar.handleKey(keyCode, 0);
        }
    }

    /**
     * Up and down scroll the text by one line while it does not fit.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        if (this.fitsOnScreen()) {
            return false;
        }
        int step = this.font.getHeight();
        if (gameAction == Canvas.UP && this.scrollOffset < 0) {
            this.scrollOffset += step;
            if (this.scrollOffset > 0) {
                this.scrollOffset = 0;
            }
            return true;
        }
        if (gameAction == Canvas.DOWN && this.scrollOffset > this.getTextHeight() - this.contentHeight) {
            this.scrollOffset -= step;
            if (this.scrollOffset < this.getTextHeight() - this.contentHeight) {
                this.scrollOffset = this.getTextHeight() - this.contentHeight;
            }
            return true;
        }
        return false;
    }

    public boolean fitsOnScreen() {
        return this.contentHeight <= this.getTextHeight();
    }

    public int getHeight() {
        int height = this.boxHeight + this.paddingTop;
        if (this.header != null) {
            height += this.header.getHeight();
        }
        return height;
    }

    /**
     * The room left for text: the box less the title strip, the bar and a 2 px margin top and
     * bottom.
     */
    private int getTextHeight() {
        int height = this.boxHeight - this.font.getHeight() - 2 - 4;
        if (this.bar != null) {
            height -= this.bar.getHeight();
        }
        return height;
    }

    public void paint(Graphics g) {
        int top = this.y + this.paddingTop;
        if (this.header != null) {
            this.header.setY(top);
            this.header.paint(g);
            top += this.header.getHeight();
        }
        g.setColor(16777215);
        g.fillRect(this.x, top, this.boxWidth, this.boxHeight);
        // The title strip is drawn like the screen's title bar, with the icon at its left.
        int titleHeight = this.font.getHeight() + 2;
        ChatMessage.drawHorizontalBar(g, this.x, top, this.boxWidth, titleHeight);
        int titleX = this.x + 4;
        if (this.icon != null) {
            g.drawImage(this.icon, titleX, top + titleHeight / 2, 6);
            titleX += this.icon.getWidth() + 4;
        }
        if (this.title != null) {
            g.setColor(16777215);
            g.setFont(this.font);
            g.drawString(ChatMessage.truncateWithSuffix(this.font, this.x + this.boxWidth - 4 - titleX, this.title), titleX, top + 1, 20);
        }
        // Lines are clipped to the text area and moved by scrollOffset.
        int textTop = top + titleHeight + 2;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(this.x, textTop, this.boxWidth, this.getTextHeight());
        g.setColor(0);
        g.setFont(this.font);
        int lineY = textTop + this.scrollOffset;
        for (int i = 0; this.lines != null && i < this.lines.length; i++) {
            g.drawString(this.lines[i], this.x + 4, lineY, 20);
            lineY += this.font.getHeight();
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (this.bar != null) {
            this.bar.setY(textTop + this.getTextHeight());
            this.bar.paint(g);
        }
        // The seconds left are shown at the bottom right while the timer runs.
        if (this.timerVisible && !this.finished && this.timerDuration > 0L) {
            long left = this.timerDuration - (System.currentTimeMillis() - this.timerStart);
            if (left < 0L) {
                left = 0L;
            }
            g.setColor(0);
            g.drawString(ChatMessage.formatSeconds(left), this.x + this.boxWidth - 4, top + this.boxHeight - 2, 40);
        }
        // An alert frame takes the highlight colour; blinking shows it every other half second.
        int frameColor = 0;
        if (this.alert && (!this.blinking || System.currentTimeMillis() / 500L % 2L == 0L)) {
            frameColor = this.highlightColor;
        }
        if (this.framed || this.alert) {
            g.setColor(frameColor);
            g.drawRect(this.x, top, this.boxWidth - 1, this.boxHeight - 1);
        }
    }
}
