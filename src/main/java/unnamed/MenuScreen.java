package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuScreen extends ListScreen implements ServerStanzaListener, StatusDialogListener, NotificationListener
{
	private int mode;

	public boolean handleKey(int code, int action)
	{
		return false;
	}

	/**
	 * Mode 25 opens an entry with null; every other mode goes back.
	 */
	public void onRightSoftKey()
	{
		if(0 == 0)
		{
			switch(mode)
			{
				default:
					app.back();
					break;
				case 4:
					app.back();
					break;
				case 25:
					MainController.getActiveScreen().openWithText(null);
					break;
			}
		}
		else
		{
			app.back();
		}
	}

	public void onLeftSoftKey()
	{
	}

	public void onOptionChosen(MenuItem item)
	{
	}

	public void onMenuRequested()
	{
		switch(mode)
		{
			default:
				break;
			case 25:
				// focusIndex is used directly as an index into the smiley list.
				String selection = (String)ChatMessage.getSmileys(false).elementAt(focusIndex);
				if(MainController.getActiveScreen() != null)
				{
					MainController.getActiveScreen().openWithText(selection);
				}
				break;
		}
	}

	/**
	 * Rebuilds the screen: clears the left label, sets the right label, in mode 4 sets the menu
	 * title, and in mode 25 sets the title and adds one CheckBoxItem per smiley whose info is
	 * non-null.
	 */
	public void closeMenu()
	{
		int i = 0;

		setLeftText(null);
		setRightText(ChatMessage.getText(RosterScreen.rightKeyLabel));

		switch(mode)
		{
			default:
				break;
			case 4:
			{
				setTitle(ChatMessage.truncateWithSuffix(titleFont, width, ChatMessage.getText(RosterScreen.MENU_TITLE)));
				break;
			}
			case 25:
				setTitle(ChatMessage.truncateWithSuffix(titleFont, width, ChatMessage.getText(RosterScreen.smileyTitle)));

				Vector items = ChatMessage.getSmileys(false);
				for(; i < items.size(); i++)
				{
					String[] smiley = ChatMessage.getEmoticonInfo(i);
					if(smiley != null)
					{
						// smiley[1] selects the icon and smiley[0] is the item text.
						addItem(new CheckBoxItem(0, 20, 1, 0, 2, 2, this, font, ChatMessage.getCachedIcon(smiley[1]), null, null, smiley[0]));
					}
				}
				break;
		}
	}

	public void paintOverlay(Graphics g)
	{
	}

	/**
	 * The smiley and menu modes take no server replies and show no progress, so both callbacks
	 * do nothing.
	 */
	public void onStanzaReceived(XmlElement e, int index)
	{
	}

	public void onNotification(int progress)
	{
	}

	/**
	 * Only mode 4 shows the middle hint.
	 */
	public MenuScreen(int type)
	{
		mode = type;

		switch(mode)
		{
			case 4:
				showMidHint = true;
				break;
			default:
				showMidHint = false;
		}
	}
}
