package unnamed;

/**
 * Animation loop for an ImageTextItem. Advances through its frames at a fixed
 * delay, repainting after each frame.
 */
public class FrameLoop implements Runnable
{
	private final ImageTextItem game;

	public void run()
	{
		try
		{
			// Runs until isReady reports true.
			while(!ImageTextItem.isReady(game))
			{
				long time = System.currentTimeMillis();
				ImageTextItem.nextFrame(game);
				ImageTextItem.wrapFrame(game, ImageTextItem.getFrames(game).length);
				ImageTextItem.repaintFrame(game);
				// Sleeps only the rest of the delay: a frame taking 30 ms with a 100 ms delay
				// waits 70 ms.
				time = System.currentTimeMillis() - time;
				if(time < ImageTextItem.getFrameDelay(game))
				{
					try
					{
						Thread.sleep(ImageTextItem.getFrameDelay(game) - time);
					}
					catch(InterruptedException gb)
					{
					}
				}
				Thread.yield();
			}
		}
		catch(OutOfMemoryError upe)
		{
			// Running out of memory ends the loop for good after one collection.
			MainController.runGarbageCollection();
		}
	}

	public FrameLoop(ImageTextItem game)
	{
		this.game = game;
	}
}
