/*
 * Runs on its own thread, stepping one item's animation until the item reports ready.
 */
package unnamed;

/**
 * Animation loop for an ImageTextItem. Advances through its frames at a fixed
 * delay, repainting after each frame.
 */
public class FrameLoop implements Runnable
{
	private final ImageTextItem animatedItem;

	public void run()
	{
		try
		{
			while(!ImageTextItem.isReady(animatedItem))
			{
				long time = System.currentTimeMillis();
				ImageTextItem.nextFrame(animatedItem);
				ImageTextItem.wrapFrame(animatedItem, ImageTextItem.getFrames(animatedItem).length);
				ImageTextItem.repaintFrame(animatedItem);
				time = System.currentTimeMillis() - time;
				// Sleeps only the unused part of the delay: a 100 ms delay after 30 ms of work
				// sleeps 70 ms, and a slower frame goes straight on.
				if(time < ImageTextItem.getFrameDelay(animatedItem))
				{
					try
					{
						Thread.sleep(ImageTextItem.getFrameDelay(animatedItem) - time);
					}
					catch(InterruptedException interrupted)
					{
					}
				}
				Thread.yield();
			}
		}
		catch(OutOfMemoryError outOfMemory)
		{
			// Running out of memory ends the animation after a garbage collection request.
			MainController.runGarbageCollection();
		}
	}

	public FrameLoop(ImageTextItem animatedItem)
	{
		this.animatedItem = animatedItem;
	}
}
