package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends BaseCanvas {
    // The timer of the refresh task; the task cancels it, which ends the timer's thread.
    final Timer timer = new Timer();

    public static MainController getHost(SplashCanvas screen) {
        return screen.app;
    }

    public void paint(Graphics g) {
        // Fills the whole canvas first, so the background still shows when the logo icon cannot be
        // loaded.
        g.setColor(16737792);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        Image logo = super.app.getImageLoader().loadIcon("splash");
        if (logo != null) {
            // anchor 3 = HCENTER | VCENTER
            g.drawImage(logo, super.app.getScreenWidth() / 2, super.app.getScreenHeight() / 2, 3);
        }
    }

    public SplashCanvas(MainController app) {
        super(app);
        // The refresh task runs once, 3000 ms after construction, on the Timer's own thread rather
        // than the UI thread.
        timer.schedule(new SplashEndTask(this, null), 3000);
    }
}
