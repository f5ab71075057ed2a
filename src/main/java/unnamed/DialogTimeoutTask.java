/*
 * Handles a status dialog's timeout: the task cancels the dialog's timer, then acts on the
 * dialog's mode. Mode 1 opens the dialog screen's menu, shows the unavailable message, updates the
 * dialog and pauses three seconds before the listener gets onDialogTimeout. Mode 18 reconnects and
 * returns without notifying, and any other mode only notifies.
 */
package unnamed;

import java.util.TimerTask;

public class DialogTimeoutTask extends TimerTask
{
	private final StatusDialog statusDialog;

	public void run()
	{
		statusDialog.timer.cancel();

		if(StatusDialog.getMode(statusDialog) == 1)
		{
			if(StatusDialog.getDialog(statusDialog) != null && StatusDialog.getDialog(statusDialog).getScreen() != null)
			{
				StatusDialog.getDialog(statusDialog).getScreen().onMenuRequested();
			}
			if(StatusDialog.getDialog(statusDialog) != null)
			{
				StatusDialog.getDialog(statusDialog).showMessage(new String[]{ ChatMessage.getText(RosterScreen.unavailableMessage) });

				StatusDialog.getDialogController(statusDialog).updateDialog();
			}
			try
			{
				Thread.sleep(3000);
			}
			catch(InterruptedException pe)
			{
			}
		}
		else if(StatusDialog.getMode(statusDialog) == 18)
		{
			StatusDialog.getController(statusDialog).reconnect();
			return;
		}
		if(StatusDialog.getListener(statusDialog) != null)
		{
			StatusDialog.getListener(statusDialog).onDialogTimeout(StatusDialog.getMode(statusDialog));
		}
	}

	private DialogTimeoutTask(StatusDialog parent)
	{
		statusDialog = parent;
	}

	/**
	 * The second argument is not used.
	 */
	public DialogTimeoutTask(StatusDialog ownerDialog, ChatMessage jabberClient)
	{
		this(ownerDialog);
	}
}
