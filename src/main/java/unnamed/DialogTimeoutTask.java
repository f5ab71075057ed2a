package unnamed;

import java.util.TimerTask;

public class DialogTimeoutTask extends TimerTask
{
	private final StatusDialog client;

	public void run()
	{
		// Cancels the whole timer, so nothing else scheduled on it runs.
		client.timer.cancel();

		if(StatusDialog.getMode(client) == 1)
		{
			if(StatusDialog.getDialog(client) != null && StatusDialog.getDialog(client).getScreen() != null)
			{
				StatusDialog.getDialog(client).getScreen().onMenuRequested();
			}
			if(StatusDialog.getDialog(client) != null)
			{
				StatusDialog.getDialog(client).showMessage(new String[]{ ChatMessage.getText(RosterScreen.unavailableMessage) });

				StatusDialog.getSessionStateOther(client).updateDialog();
			}
			// In mode 1 the listener is notified only after this three-second pause.
			try
			{
				Thread.sleep(3000);
			}
			catch(InterruptedException pe)
			{
			}
		}
		else if(StatusDialog.getMode(client) == 18)
		{
			// Mode 18 reconnects and returns without notifying the listener.
			StatusDialog.getSessionState(client).reconnect();
			return;
		}
		if(StatusDialog.getListener(client) != null)
		{
			StatusDialog.getListener(client).onStatusChange(StatusDialog.getMode(client));
		}
	}

	private DialogTimeoutTask(StatusDialog parent)
	{
		client = parent;
	}

	/**
	 * The second argument is ignored.
	 */
	public DialogTimeoutTask(StatusDialog status_dialog, ChatMessage jabberClient)
	{
		this(status_dialog);
	}
}
