/*
 * Passes XML packets from any thread to one consumer thread, which the constructor starts. enqueue
 * appends under the queue's lock and notifies. run takes packets from the front in arrival order,
 * gives each to the listener and counts its serialized size, and waits while the queue is empty.
 * halt clears the running flag and wakes the thread, so the loop ends and packets still queued are
 * not handled.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class QueueWorker extends Thread
{
	private Vector queue;
	private boolean running;
	private ChatMessage listener = null;

	/**
	 * Both error paths stop the worker before reporting: this one to onConnectFailed, onException to
	 * onError.
	 */
	public void onError(Exception e)
	{
		halt();
		if(listener != null)
		{
			listener.onConnectFailed(e);
		}
	}

	public void onException(Exception e)
	{
		halt();
		if(listener != null)
		{
			listener.onError(e);
		}
	}

	public void deliverStreamStart(Hashtable streamAttributes)
	{
		if(listener != null)
		{
			listener.applyProperties(streamAttributes);
		}
	}

	public void run()
	{
		try
		{
			running = true;

			while(running)
			{
				XmlElement packet = null;

				synchronized(queue)
				{
					if(queue.size() > 0)
					{
						packet = (XmlElement)queue.elementAt(0);
						queue.removeElementAt(0);
					}
					else
					{
						try
						{
							// After any wake-up the loop rechecks running, so halt's notify ends
							// it.
							queue.wait();
						}
						catch(InterruptedException e)
						{
						}
					}
				}
				// Handling runs outside the lock so enqueue never waits for it; with no listener a
				// taken packet is dropped.
				if(packet != null)
				{
					if(listener != null)
					{
						listener.handlePacket(packet);
						listener.countReceivedBytes(packet.toBytes().length);
					}
				}
			}
		}
		catch(OutOfMemoryError outOfMemory)
		{
			MainController.runGarbageCollection();
		}
	}

	public void enqueue(XmlElement packet)
	{
		synchronized(queue)
		{
			queue.addElement(packet);
			queue.notify();
		}
	}

	public void halt()
	{
		running = false;

		synchronized(queue)
		{
			queue.notify();
		}
	}

	public void setListener(ChatMessage listener)
	{
		this.listener = listener;
	}

	public QueueWorker()
	{
		queue = new Vector();
		start();
	}
}
