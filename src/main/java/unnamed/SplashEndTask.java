package unnamed;

import java.util.TimerTask;

public class SplashEndTask extends TimerTask
{
	private final SplashCanvas owner;

	/**
	 * The second argument is ignored; only the canvas is kept.
	 */
	public SplashEndTask(SplashCanvas splashCanvas, RosterItem ignoredContact)
	{
		this(splashCanvas);
	}

	private SplashEndTask(SplashCanvas parent)
	{
		owner = parent;
	}

	public void run()
	{
		// The task runs once: its timer's thread is no longer needed.
		owner.timer.cancel();
		SplashCanvas.getHost(owner).showFirstScreen();
	}
}
