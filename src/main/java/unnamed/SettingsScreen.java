/*
 * Runs one settings screen that shows a different page depending on the mode number given to the
 * constructor. The constructor keeps the mode and the shared settings object, closeMenu fills the
 * list with that page's items and soft key labels, and the key callbacks react to the item that
 * has focus. onMenuRequested makes groups of check boxes act as single choices, opens a contact
 * link, or starts a camera preview. applySettings copies the items back into settings, tells the
 * owner when a value changed, and closes the screen. The statistics reset and the contact-list
 * sync do not finish there: they continue in the popup and stanza callbacks. closeMenu must run
 * before any handler that reads the current mode's items, because those fields stay null until it
 * does.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * A single class serves every page, and screenMode chooses which item fields are filled. It also
 * listens for three kinds of callbacks: media player events for the camera preview, popup keys and
 * timeouts for its confirmations and progress dialog, and server stanzas for the contact sync.
 */
public class SettingsScreen extends ListScreen
    implements PlayerListener, StatusDialogListener, ServerStanzaListener
{

    /**
     * The camera player, created when the camera test link is chosen in mode 10. It is closed and
     * set back to null if creating or starting it fails.
     */
    private Player player;
    /**
     * Video control of the preview player. It stays null if the player offers no VideoControl.
     */
    private VideoControl videoControl;
    private CheckBoxItem tcpOption;
    private CheckBoxItem httpOption;
    private CheckBoxItem autoOption;
    private CheckBoxItem listTextSmallItem;
    private CheckBoxItem listTextMediumItem;
    private CheckBoxItem listTextLargeItem;
    private CheckBoxItem chatTextSmallItem;
    private CheckBoxItem chatTextMediumItem;
    private CheckBoxItem chatTextLargeItem;
    /**
     * Volume slider in modes 2–4. Each of its steps stands for 10 units of the stored volume.
     */
    private SegmentedBar volumeSlider;
    private CheckBoxItem cameraTestLink;
    private CheckBoxItem playSoundsItem;
    private CheckBoxItem typingNotifyItem;
    private CheckBoxItem autoSignInItem;
    private CheckBoxItem keepContactsItem;
    private CheckBoxItem vibrateItem;
    private CheckBoxItem hideItem;
    private CheckBoxItem contactUsItem;
    private MainController owner;
    /**
     * Picks the page: 1 general options, 2–4 alert sliders, 5 statistics, 6 about, 7 connection, 8
     * text sizes, 10 camera resolution.
     */
    private int screenMode;
    /**
     * Vibration slider in modes 2–4. Each of its steps stands for 200 units of the stored
     * vibration.
     */
    private SegmentedBar vibrationSlider;
    /**
     * One item per snapshot encoding, indexed like choiceEncodings. A slot is null when its
     * encoding did not yield a size label.
     */
    private CheckBoxItem sizeChoices[];
    private String choiceEncodings[];
    /**
     * The settings object read from app in the constructor. Every page reads its items from it and
     * writes its changes back into it.
     */
    private MainController settings;
    /**
     * The transfer counters, loaded in mode 5 and reset in leftKeyPressed.
     */
    private ChatMessage transferStats;
    private CheckBoxItem statusMessagesItem;

    /**
     * Listens only for the player's "started" event. At that point it starts a VideoSnapshotThread
     * and passes this screen as both arguments.
     */
    public void playerUpdate(Player player, String event, Object data)
    {
        if(event.equals("started"))
            (new VideoSnapshotThread(this, this)).start();
    }

    public void paintOverlay(Graphics graphics)
    {
    }

    /**
     * Modes 5 and 1 close the popup for any dialogMode. Other modes close it only for 38, which is
     * also the first argument of the camera-check popup shown in onMenuRequested.
     */
    public void rightKeyPressed(int dialogMode)
    {
        if(screenMode == 5)
            super.app.dismissPopup();
        else
        if(screenMode == 1 || dialogMode == 38)
            super.app.dismissPopup();
    }

    /**
     * The left key of any popup confirms it. In statistics mode this is the reset confirmation
     * that applySettings asked for.
     */
    public void leftKeyPressed(int dialogMode)
    {
        if(screenMode == 5)
        {
            // The counters restart from the current time, and both byte counters go to zero before
            // they are saved.
            transferStats.timestamp = System.currentTimeMillis();
            transferStats.bytesReceived = 0;
            transferStats.recordId = 0;
            ChatMessage.saveByteCount(transferStats);
            // Rebuilds the screen so the new zero figures and start time are shown.
            resetScreen();
        }
        super.app.dismissPopup();
    }

    /**
     * Reports a failure only in mode 1, the one page that shows the contact-sync progress dialog.
     */
    public void onDialogTimeout(int dialogMode)
    {
        if(screenMode == 1)
            super.app.displayPopup(3, null, "Failed to synchronize contact list.", this);
    }

    /**
     * Finishes enabling keepContactList, which applySettings deliberately leaves unset. The flag and
     * the password hash are committed only when a roster-hash reply carries a hash and the session
     * is still active. Any other item, or a missing hash, closes the screen with keepContactList
     * unchanged.
     */
    public void onStanzaReceived(XmlElement xmlItem, int iqType)
    {
        if(xmlItem instanceof IqPacket)
        {
            IqPacket response = (IqPacket)xmlItem;
            if(ChatMessage.isRosterHash(response))
            {
                String hash = ChatMessage.getHash(response);
                if(hash != null && super.app.isSessionActive())
                {
                    settings.password = hash;
                    settings.keepContactList = true;
                    if(!ChatMessage.saveSettings(settings))
                    {
                        super.app.displayPopup(3, null, "Failed to write settings.", this);
                        // Returns early so the error popup stays up and the screen stays open.
                        return;
                    }
                }
            }
        }
        // Reached for every stanza whose hash was not saved, and after a successful save. The
        // screen closes either way.
        super.app.closeAndShow();
        super.app.dismissPopup();
    }

    /**
     * Handles the select action on the focused item. The pages that need it behave as one-choice
     * groups: after the action, each box in the same group other than the focused one is
     * unchecked. Mode 7 is handled in the last branch, mode 8 in the first, mode 10 in the camera
     * block, and mode 6 in the contact-link branch.
     */
    public void onMenuRequested()
    {
        if(screenMode != 7)
        {
            if(screenMode == 8)
            {
                // Two separate groups, list text size and chat text size. Selecting a box in one
                // group only clears the others in that same group.
                if(getFocusedItem() == listTextSmallItem)
                {
                    listTextLargeItem.setChecked(false);
                    listTextMediumItem.setChecked(false);
                } else
                if(getFocusedItem() == listTextMediumItem)
                {
                    listTextLargeItem.setChecked(false);
                    listTextSmallItem.setChecked(false);
                } else
                if(getFocusedItem() == listTextLargeItem)
                {
                    listTextSmallItem.setChecked(false);
                    listTextMediumItem.setChecked(false);
                } else
                if(getFocusedItem() == chatTextSmallItem)
                {
                    chatTextLargeItem.setChecked(false);
                    chatTextMediumItem.setChecked(false);
                } else
                if(getFocusedItem() == chatTextMediumItem)
                {
                    chatTextLargeItem.setChecked(false);
                    chatTextSmallItem.setChecked(false);
                } else
                if(getFocusedItem() == chatTextLargeItem)
                {
                    chatTextSmallItem.setChecked(false);
                    chatTextMediumItem.setChecked(false);
                }
            } else
            if(screenMode != 6)
            {
                if(screenMode == 10)
                {
                    // choiceFocused is true as soon as any resolution choice is focusable. An
                    // encoding without a size has no choice (a null slot) and is skipped here and
                    // below.
                    boolean choiceFocused = false;
                    boolean errorShown = false;
                    for(int i = 0; i < sizeChoices.length; i++)
                    {
                        if(sizeChoices[i] == null || !sizeChoices[i].isInFocus())
                            continue;
                        choiceFocused = true;
                        break;
                    }

                    if(choiceFocused)
                    {
                        for(int i = 0; i < sizeChoices.length; i++)
                        {
                            if(sizeChoices[i] != null && !sizeChoices[i].isInFocus() && sizeChoices[i].isChecked())
                                sizeChoices[i].setChecked(false);
                        }

                    } else
                    {
                        // Shown whenever no resolution choice has focus, before any attempt to
                        // start the camera.
                        super.app.displayPopup(38, null, ChatMessage.getText(RosterScreen.CAMERA_CHECK_TEXT), this);
                        if(cameraTestLink != null && cameraTestLink.isInFocus())
                        {
                            player = null;
                            videoControl = null;
                            try
                            {
                                try
                                {
                                    // If the image capture locator throws, the video capture
                                    // locator is tried next. An exception from that second attempt
                                    // reaches the IOException or MediaException handlers below.
                                    player = Manager.createPlayer("capture://image");
                                }
                                catch(Exception e)
                                {
                                    player = Manager.createPlayer("capture://video");
                                }
                                if(player != null)
                                {
                                    // The player must be realized before getControl can return its
                                    // VideoControl.
                                    player.realize();
                                    videoControl = (VideoControl)player.getControl("VideoControl");
                                    if(videoControl != null)
                                    {
                                        // USE_DIRECT_VIDEO needs the Canvas passed as the second argument.
                                        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, super.app.getVideoDisplay());
                                        if(player != null)
                                        {
                                            player.addPlayerListener(this);
                                            // Starting the player leads to the "started" event,
                                            // which playerUpdate uses to launch the snapshot
                                            // thread.
                                            player.start();
                                        }
                                        // The preview is kept hidden after starting.
                                        videoControl.setVisible(false);
                                    }
                                }
                            }
                            catch(IOException e)
                            {
                                errorShown = true;
                                super.app.displayPopup(40, null, ChatMessage.getText(RosterScreen.CAMERA_ERROR_TEXT), this);
                            }
                            catch(MediaException e)
                            {
                                errorShown = true;
                                super.app.displayPopup(40, null, ChatMessage.getText(RosterScreen.CAMERA_ERROR_TEXT), this);
                            }
                            finally
                            {
                                // On failure the player is closed and both fields are cleared, so
                                // the accessors below return null rather than a broken player.
                                if(errorShown)
                                {
                                    if(player != null)
                                        player.close();
                                    player = null;
                                    videoControl = null;
                                }
                            }
                        }
                    }
                }
            } else
            if(contactUsItem != null && contactUsItem.isFocusable())
            {
                String contactUrl = "http://services.chatapp.example/redir/mobile/contact_us";
                // The contact link reaches screen 54 through app.password.
                super.app.password = contactUrl;
                super.app.showScreen(54, super.app);
            }
        } else
        if(getFocusedItem() == tcpOption)
        {
            httpOption.setChecked(false);
            autoOption.setChecked(false);
        } else
        if(getFocusedItem() == httpOption)
        {
            tcpOption.setChecked(false);
            autoOption.setChecked(false);
        } else
        if(getFocusedItem() == autoOption)
        {
            tcpOption.setChecked(false);
            httpOption.setChecked(false);
        }
    }

    /**
     * Leaves without applying anything. The camera page returns through its own path, the same one
     * applySettings uses.
     */
    public void onRightSoftKey()
    {
        if(screenMode != 10)
            super.app.closeAndShow();
        else
            super.app.returnFromCameraSettings();
    }

    /**
     * The left soft key (Save, or Reset on the statistics) applies the screen's values.
     */
    public void onLeftSoftKey()
    {
        applySettings();
    }

    /**
     * Finds the first checked resolution item and returns its raw encoding. For example, with
     * items [default, null, "320 x 240" checked], the loop stops at index 2 and returns
     * choiceEncodings[2]. If nothing is checked, index 0 is used. A null encoding, as in the
     * one-slot fallback closeMenu builds when no encodings exist, becomes "".
     */
    private String getSelectedValue()
    {
        int selectedIndex;
        for(selectedIndex = 0; selectedIndex < sizeChoices.length; selectedIndex++)
            if(sizeChoices[selectedIndex] != null && sizeChoices[selectedIndex].isChecked())
                break;

        if(selectedIndex >= sizeChoices.length)
            selectedIndex = 0;
        String selectedItem = choiceEncodings[selectedIndex];
        if(selectedItem == null)
            selectedItem = "";
        return selectedItem;
    }

    /**
     * settings is read from app before any item exists, so closeMenu can initialise the items from
     * it. Modes 2–4, the alert sliders, turn showMidHint off; all others turn it on.
     */
    public SettingsScreen(int screenMode, MainController owner)
    {
        this.screenMode = screenMode;
        this.owner = owner;
        // The settings object is read here, before any item exists, so closeMenu can initialise
        // the items from it.
        settings = super.app.getSettings();
        switch(this.screenMode)
        {
        case 2:
        case 3:
        case 4:
            super.showMidHint = false;
            return;

        default:
            super.showMidHint = true;
            return;
        }
    }

    /**
     * The key test means a LEFT or RIGHT game action counts only when it does not come from the 4
     * or 6 number key.
     */
    public boolean handleKey(int keyCode, int gameAction)
    {
        // Only the alert modes react here, and only to these gameAction and keyCode pairs. The method
        // always returns false.
        if((screenMode == 2 || screenMode == 3 || screenMode == 4) && (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4 || gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6))
        {
            if(getFocusedItem() == volumeSlider)
            {
                // Playback is started only when textOrName is null. After that the slider's level
                // is applied and the sound is played on every key press.
                if(super.app.getChatScreen().textOrName == null)
                {
                    String soundName = null;
                    switch(screenMode)
                    {
                    case 2:
                        soundName = "call";
                        break;
                    case 3:
                        soundName = "chat";
                        break;
                    case 4:
                        soundName = "chat";
                        break;
                    }
                    super.app.getChatScreen().startPlayback(soundName);
                }
                // The slider step becomes a stored volume by multiplying by 10: step 7 plays at
                // 70.
                super.app.getChatScreen().setVolume(volumeSlider.getValue() * 10);
                super.app.getChatScreen().playSound();
                return false;
            }
            if(getFocusedItem() == vibrationSlider)
            {
                // Each vibration step is 200 units: step 3 calls vibrate(600). Step 0 vibrates
                // nothing.
                int vibrationSteps = vibrationSlider.getValue();
                if(vibrationSteps > 0)
                    super.app.vibrate(vibrationSteps * 200);
            }
        }
        return false;
    }

    /**
     * Focus wraps around the list on every page except the about page.
     */
    public boolean canWrap()
    {
        return screenMode != 6;
    }

    public void onOptionChosen(MenuItem popup)
    {
    }

    /**
     * Builds the items for the current mode, then sets the soft key labels in a second switch. Any
     * mode not listed gets no items and no labels.
     */
    public void closeMenu()
    {
        int centerX = super.width / 2;
        switch(screenMode)
        {
        case 1:
            setTitle(ChatMessage.truncateWithSuffix(super.titleFont, super.width, ChatMessage.getText(RosterScreen.SETTINGS_TITLE)));
            statusMessagesItem = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, super.font, 1, ChatMessage.getText(RosterScreen.SHOW_STATUS_OPTION));
            addItem(statusMessagesItem);
            playSoundsItem = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, super.font, 1, ChatMessage.getText(RosterScreen.PLAY_SOUNDS_OPTION));
            addItem(playSoundsItem);
            typingNotifyItem = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, super.font, 1, ChatMessage.getText(RosterScreen.TYPING_NOTICE_OPTION));
            addItem(typingNotifyItem);
            autoSignInItem = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, super.font, 1, ChatMessage.getText(RosterScreen.AUTO_SIGN_IN_OPTION));
            addItem(autoSignInItem);
            keepContactsItem = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, super.font, 1, ChatMessage.getText(RosterScreen.KEEP_CONTACTS_OPTION));
            addItem(keepContactsItem);
            vibrateItem = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, super.font, 1, ChatMessage.getText(RosterScreen.VIBRATE_OPTION));
            addItem(vibrateItem);
            hideItem = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, super.font, 1, ChatMessage.getText(RosterScreen.HIDE_OPTION));
            addItem(hideItem);
            // The items are created first and checked afterwards, each from its own settings
            // field.
            statusMessagesItem.setChecked(settings.showStatusMessages);
            playSoundsItem.setChecked(settings.playSounds);
            typingNotifyItem.setChecked(settings.showTypingNotices);
            autoSignInItem.setChecked(settings.autoSignIn);
            keepContactsItem.setChecked(settings.keepContactList);
            vibrateItem.setChecked(settings.vibrateEnabled);
            hideItem.setChecked(settings.hideOfflineContacts);
            break;

        case 2:
        case 3:
        case 4:
        {
            int vibration = 0;
            String alertName = "";
            setTitle(ChatMessage.truncateWithSuffix(super.titleFont, super.width, ChatMessage.getText(RosterScreen.ALERTS_TITLE)));
            int volume = 0;
            switch(screenMode)
            {
            case 2:
                alertName = ChatMessage.getText(RosterScreen.CALL_ALERT_LABEL);
                // Stored values are turned back into slider steps with integer division. A volume
                // of 75 becomes step 7, and a vibration of 650 becomes step 3, so any remainder is
                // lost when the screen saves again.
                volume = settings.callVolume / 10;
                vibration = settings.callVibration / 200;
                break;
            case 3:
                alertName = ChatMessage.getText(RosterScreen.CHAT_ALERT_LABEL);
                volume = settings.chatVolume / 10;
                vibration = settings.chatVibration / 200;
                break;
            case 4:
                alertName = ChatMessage.getText(RosterScreen.MESSAGE_ALERT_LABEL);
                volume = settings.messageVolume / 10;
                vibration = settings.messageVibration / 200;
                break;
            }
            addItem(new TextItem(0, 20, 4, 0, 2, 2, this, alertName + ":", super.font));
            volumeSlider = new SegmentedBar(0, 20, 4, 2, 2, 2, this, super.font, ChatMessage.getText(RosterScreen.VOLUME_LABEL), super.font.getHeight(), 10, true);
            addItem(volumeSlider);
            volumeSlider.setValue(volume);
            vibrationSlider = new SegmentedBar(0, 20, 4, 2, 2, 2, this, super.font, ChatMessage.getText(RosterScreen.VIBRATION_LABEL), super.font.getHeight(), 10, false);
            addItem(vibrationSlider);
            vibrationSlider.setValue(vibration);
            break;
        }

        case 5:
        {
            setTitle(ChatMessage.truncateWithSuffix(super.titleFont, super.width, ChatMessage.getText(RosterScreen.STATISTICS_TITLE)));
            // Keeps the counters object so leftKeyPressed can reset it after confirmation.
            transferStats = super.app.getTransferStats();
            addItem(new TextItem(centerX, 17, 4, 0, 2, 2, this, ChatMessage.getText(RosterScreen.STATS_SINCE_LABEL), super.font));
            addItem(new TextItem(centerX, 17, 4, 0, 2, 2, this, ChatMessage.formatDate(transferStats.timestamp) + " " + ChatMessage.formatTime(transferStats.timestamp), super.titleFont));
            // The sent figure comes from recordId, the same field leftKeyPressed zeroes.
            String sent = ChatMessage.formatDecimal(transferStats.recordId);
            addItem(new TextItem(0, 20, 16, 0, 2, 2, this, ChatMessage.formatMessage(RosterScreen.SENT_DATA_FORMAT, sent) + " kB", super.font));
            String received = ChatMessage.formatDecimal(transferStats.bytesReceived);
            addItem(new TextItem(0, 20, 4, 0, 2, 2, this, ChatMessage.formatMessage(RosterScreen.RECEIVED_DATA_FORMAT, received) + " kB", super.font));
            break;
        }

        case 6:
        {
            String appName = ChatMessage.getText(RosterScreen.APP_NAME);
            setTitle(ChatMessage.truncateWithSuffix(super.titleFont, super.width, ChatMessage.getText(RosterScreen.ABOUT_TITLE) + " " + appName));
            Image logo = super.app.getChatScreen().loadIcon("splash");
            if(logo != null)
                addItem(new ImageLabel(centerX, 17, 10, 4, 0, 0, this, logo));
            addItem(new TextItem(centerX, 17, 4, 0, 2, 2, this, ChatMessage.getText(RosterScreen.VERSION_LABEL) + ":", super.titleFont));
            addItem(new TextItem(centerX, 17, 2, 0, 2, 2, this, "0.9.5", super.font));
            String revision = "revision: " + "2172";
            addItem(new TextItem(centerX, 17, 2, 0, 2, 2, this, revision, super.font));
            addItem(new TextItem(centerX, 17, 4, 0, 2, 2, this, ChatMessage.getText(RosterScreen.COPYRIGHT_LABEL) + ":", super.titleFont));
            addItem(new TextItem(centerX, 17, 2, 0, 2, 2, this, Nimbuzz.getInstance().getAppProperty("Copyright"), super.font));
            addItem(new TextItem(centerX, 17, 4, 0, 2, 2, this, ChatMessage.getText(RosterScreen.PLATFORM_LABEL) + ":", super.titleFont));
            addItem(new TextItem(centerX, 17, 2, 0, 2, 2, this, Nimbuzz.getPlatformName() + " - " + Nimbuzz.getPlatformVersion(), super.font));
            addItem(new TextItem(centerX, 17, 4, 0, 2, 2, this, ChatMessage.getText(RosterScreen.CONNECTION_LABEL) + ":", super.titleFont));
            String transport;
            // Transport type 2 is shown as HTTP, and every other value as TCP.
            if(super.app.getConnection().getTransportType() != 2)
                transport = "TCP";
            else
                transport = "HTTP";
            addItem(new TextItem(centerX, 17, 2, 0, 2, 2, this, transport, super.font));
            // underlined link-style entry
            contactUsItem = new CheckBoxItem(0, 65, 12, 0, 4, 2, this, Font.getFont(super.font.getFace(), 4, super.font.getSize()), null, null, null, ChatMessage.getText(RosterScreen.CONTACT_US_LINK));
            contactUsItem.setHighlighted(true);
            addItem(contactUsItem);
            break;
        }

        case 7:
        {
            setTitle(ChatMessage.truncateWithSuffix(super.titleFont, super.width, ChatMessage.getText(RosterScreen.CONNECTION_TITLE)));
            addItem(new TextItem(0, 20, 4, 0, 2, 2, this, ChatMessage.getText(RosterScreen.CONNECTION_PROMPT), super.font));
            tcpOption = new CheckBoxItem(0, 20, 4, 0, 2, 2, this, super.font, 2, ChatMessage.getText(RosterScreen.TCP_OPTION));
            addItem(tcpOption);
            httpOption = new CheckBoxItem(0, 20, 2, 0, 2, 2, this, super.font, 2, ChatMessage.getText(RosterScreen.HTTP_OPTION));
            addItem(httpOption);
            autoOption = new CheckBoxItem(0, 20, 2, 2, 2, 2, this, super.font, 2, ChatMessage.getText(RosterScreen.AUTO_OPTION));
            addItem(autoOption);
            // Stored value 1 checks TCP and 2 checks HTTP. Any other value checks Auto, which
            // applySettings then saves as 3.
            int transportType = settings.connectionMode;
            if(transportType == 1)
                tcpOption.setChecked(true);
            else
            if(transportType == 2)
                httpOption.setChecked(true);
            else
                autoOption.setChecked(true);
            break;
        }

        case 8:
        {
            setTitle(ChatMessage.truncateWithSuffix(super.titleFont, super.width, ChatMessage.getText(RosterScreen.DISPLAY_TITLE)));
            // Sizes 1, 2 and 3 check small, medium and large. Any other value leaves the whole
            // group unchecked.
            int listTextSize = ChatMessage.getListTextSize();
            int chatTextSize = ChatMessage.getChatTextSize();
            addItem(new TextItem(1, 20, 4, 0, 2, 2, this, ChatMessage.getText(RosterScreen.LIST_TEXT_SIZE_LABEL), super.font));
            listTextSmallItem = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, ChatMessage.smallPlainFont, 2, ChatMessage.getText(RosterScreen.SMALL_OPTION));
            addItem(listTextSmallItem);
            if(listTextSize == 1)
                listTextSmallItem.setChecked(true);
            listTextMediumItem = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, ChatMessage.mediumPlainFont, 2, ChatMessage.getText(RosterScreen.MEDIUM_OPTION));
            addItem(listTextMediumItem);
            if(listTextSize == 2)
                listTextMediumItem.setChecked(true);
            listTextLargeItem = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, ChatMessage.largePlainFont, 2, ChatMessage.getText(RosterScreen.LARGE_OPTION));
            addItem(listTextLargeItem);
            if(listTextSize == 3)
                listTextLargeItem.setChecked(true);
            addItem(new TextItem(1, 20, 4, 0, 2, 2, this, ChatMessage.getText(RosterScreen.CHAT_TEXT_SIZE_LABEL), super.font));
            chatTextSmallItem = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, ChatMessage.smallPlainFont, 2, ChatMessage.getText(RosterScreen.SMALL_OPTION));
            addItem(chatTextSmallItem);
            if(chatTextSize == 1)
                chatTextSmallItem.setChecked(true);
            chatTextMediumItem = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, ChatMessage.mediumPlainFont, 2, ChatMessage.getText(RosterScreen.MEDIUM_OPTION));
            addItem(chatTextMediumItem);
            if(chatTextSize == 2)
                chatTextMediumItem.setChecked(true);
            chatTextLargeItem = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, ChatMessage.largePlainFont, 2, ChatMessage.getText(RosterScreen.LARGE_OPTION));
            addItem(chatTextLargeItem);
            if(chatTextSize == 3)
                chatTextLargeItem.setChecked(true);
            break;
        }

        case 10:
        {
            setTitle(ChatMessage.truncateWithSuffix(super.titleFont, super.width, ChatMessage.getText(RosterScreen.CAMERA_TITLE)));
            String encodings[] = ChatMessage.getSnapshotEncodings(super.app);
            // With no encodings, a single null slot still gives the screen a default choice, and
            // getSelectedValue turns it into "".
            if(encodings == null)
            {
                encodings = new String[1];
                encodings[0] = null;
            }
            String choiceLabels[] = new String[encodings.length];
            // choiceEncodings shares the encodings array, so getSelectedValue returns the raw encoding
            // string, not the displayed label.
            choiceEncodings = encodings;
            sizeChoices = new CheckBoxItem[encodings.length];
            for(int i = 0; i < encodings.length; i++)
            {
                // Index 0 is always shown as the default choice, whatever encodings[0] holds.
                // Later entries get an item only if they contain both "width=" and "height=".
                // Otherwise their sizeChoices slot stays null.
                if(i != 0)
                {
                    int widthIndex = encodings[i].indexOf("width=");
                    int heightIndex = encodings[i].indexOf("height=");
                    if(widthIndex != -1 && heightIndex != -1)
                    {
                        // The offsets 6 and 7 are the lengths of "width=" and "height=", so
                        // readDigits starts at the first character of each value. The label joins
                        // the two results with " x ".
                        String imageWidth = ChatMessage.readDigits(encodings[i], widthIndex + 6);
                        String imageHeight = ChatMessage.readDigits(encodings[i], heightIndex + 7);
                        choiceLabels[i] = imageWidth + " x " + imageHeight;
                        sizeChoices[i] = new CheckBoxItem(0, 20, 2, 0, 4, 2, this, super.font, 2, choiceLabels[i]);
                        addItem(sizeChoices[i]);
                    }
                } else
                {
                    choiceLabels[0] = ChatMessage.getText(RosterScreen.DEFAULT_RESOLUTION_OPTION);
                    sizeChoices[0] = new CheckBoxItem(0, 20, 2, 0, 4, 2, this, super.font, 2, choiceLabels[0]);
                    addItem(sizeChoices[0]);
                }
            }

            // The stored resolution is matched against the raw encodings. An empty value, or one
            // that matches nothing, selects the default at index 0.
            if(!super.app.getSettings().cameraResolution.equals(""))
            {
                int selected;
                for(selected = 0; selected < encodings.length; selected++)
                    if(encodings[selected] != null && encodings[selected].equals(super.app.getSettings().cameraResolution))
                        break;

                if(selected >= encodings.length)
                    selected = 0;
                sizeChoices[selected].setChecked(true);
            } else
            {
                sizeChoices[0].setChecked(true);
            }
            // The test link is added after all the size choices, so its focus is checked
            // separately from theirs in onMenuRequested.
            cameraTestLink = new CheckBoxItem(0, 20, 2, 0, 4, 2, this, Font.getFont(super.font.getFace(), 4, super.font.getSize()), null, null, null, ChatMessage.getText(RosterScreen.CAMERA_TEST_LINK));
            cameraTestLink.setHighlighted(true);
            addItem(cameraTestLink);
            addItem(new TextItem(0, 20, 4, 0, 2, 2, this, ChatMessage.getText(RosterScreen.CAMERA_HINT), super.font));
            break;
        }

        default:
            break;
        }
        switch(screenMode)
        {
        case 1:
        case 8:
            setRightText(ChatMessage.getText(RosterScreen.CANCEL_COMMAND));
            setLeftText(ChatMessage.getText(RosterScreen.SAVE_COMMAND));
            return;

        case 2:
        case 3:
        case 4:
            setLeftText(ChatMessage.getText(RosterScreen.SAVE_COMMAND));
            setRightText(ChatMessage.getText(RosterScreen.CANCEL_COMMAND));
            break;

        case 5:
            setRightText(ChatMessage.getText(RosterScreen.BACK_COMMAND));
            setLeftText(ChatMessage.getText(RosterScreen.RESET_COMMAND));
            return;

        case 6:
            setRightText(ChatMessage.getText(RosterScreen.BACK_COMMAND));
            // The about page has no left command. applySettings also returns at once for mode 6.
            setLeftText(null);
            return;

        case 7:
            setRightText(ChatMessage.getText(RosterScreen.BACK_COMMAND));
            setLeftText(ChatMessage.getText(RosterScreen.SAVE_COMMAND));
            return;

        case 10:
            setRightText(ChatMessage.getText(RosterScreen.BACK_COMMAND));
            setLeftText(ChatMessage.getText(RosterScreen.SAVE_COMMAND));
            return;

        default:
            break;
        }
    }

    /**
     * Writes the items of the current mode into settings and computes changed. It then notifies
     * the owner once and closes the screen. Modes 5 and 6, and the start of a contact sync in mode
     * 1, return early and skip both the notification and the close.
     */
    public void applySettings()
    {
        boolean changed = false;
        switch(screenMode)
        {
        case 1:
            // keepContactList is left out of this comparison because it is handled separately below.
            changed = settings.showStatusMessages != statusMessagesItem.isChecked() || settings.playSounds != playSoundsItem.isChecked() || settings.showTypingNotices != typingNotifyItem.isChecked() || settings.autoSignIn != autoSignInItem.isChecked() || settings.vibrateEnabled != vibrateItem.isChecked() || settings.hideOfflineContacts != hideItem.isChecked();
            if(changed)
            {
                settings.showStatusMessages = statusMessagesItem.isChecked();
                settings.playSounds = playSoundsItem.isChecked();
                settings.showTypingNotices = typingNotifyItem.isChecked();
                settings.autoSignIn = autoSignInItem.isChecked();
                settings.vibrateEnabled = vibrateItem.isChecked();
                settings.hideOfflineContacts = hideItem.isChecked();
            }
            // keepContactList is compared on its own because turning it on and turning it off
            // follow different paths.
            if(settings.keepContactList != keepContactsItem.isChecked())
            {
                // Turning notifications on does not set the flag. It starts a contact sync and
                // returns with the screen still open; onStanzaReceived sets the flag once the roster
                // hash arrives.
                if(keepContactsItem.isChecked())
                {
                    // The owner is told here because the return below skips the notification at
                    // the end, and the other options may already have been copied above.
                    if(owner != null)
                        owner.onSettingsChanged();
                    super.app.displayProgress(1, null, null, ChatMessage.getText(RosterScreen.SYNCING_CONTACTS_TEXT), this, null);
                    super.app.getConnection().setListener(this);
                    super.app.getConnection().requestRosterHash();
                    return;
                }
                // Turning it off takes effect at once: the stored roster is cleared with null, and
                // the change is reported.
                ChatMessage.saveRoster(null);
                changed = true;
                settings.keepContactList = false;
            }
            break;

        case 2:
        {
            int oldVolume = settings.callVolume;
            int oldVibration = settings.callVibration;
            // Slider steps are scaled back to the stored units: volume step 7 is saved as 70, and
            // vibration step 3 as 600.
            settings.callVolume = volumeSlider.getValue() * 10;
            settings.callVibration = vibrationSlider.getValue() * 200;
            changed = oldVolume != settings.callVolume || oldVibration != settings.callVibration;
            // Stops any preview sound that handleKey started while the sliders were being
            // adjusted.
            super.app.getChatScreen().stopPlayback();
            break;
        }

        case 3:
        {
            int oldVolume = settings.chatVolume;
            int oldVibration = settings.chatVibration;
            settings.chatVolume = volumeSlider.getValue() * 10;
            settings.chatVibration = vibrationSlider.getValue() * 200;
            changed = oldVolume != settings.chatVolume || oldVibration != settings.chatVibration;
            super.app.getChatScreen().stopPlayback();
            break;
        }

        case 4:
        {
            int oldVolume = settings.messageVolume;
            int oldVibration = settings.messageVibration;
            settings.messageVolume = volumeSlider.getValue() * 10;
            settings.messageVibration = vibrationSlider.getValue() * 200;
            changed = oldVolume != settings.messageVolume || oldVibration != settings.messageVibration;
            super.app.getChatScreen().stopPlayback();
            break;
        }

        case 5:
            // The reset happens only after confirmation, in leftKeyPressed.
            super.app.displayPopup(7, null, ChatMessage.getText(RosterScreen.RESET_STATS_CONFIRM), this);
            return;

        case 6:
            return;

        case 7:
            // TCP takes priority, then HTTP, and otherwise mode 3 is saved. This page writes
            // settings itself and ignores the result of the save. changed stays false here, so the
            // owner is not notified.
            if(!tcpOption.isChecked())
            {
                if(!httpOption.isChecked())
                    settings.connectionMode = 3;
                else
                    settings.connectionMode = 2;
            } else
            {
                settings.connectionMode = 1;
            }
            ChatMessage.saveSettings(settings);
            break;

        case 8:
        {
            // With nothing checked, listTextSize falls to 0 and chatTextSize to 2. If several boxes are
            // checked, the last one tested wins.
            int listTextSize = 0;
            int oldListTextSize = settings.listTextSize;
            int oldChatTextSize = settings.chatTextSize;
            if(listTextSmallItem.isChecked())
                listTextSize = 1;
            if(listTextMediumItem.isChecked())
                listTextSize = 2;
            if(listTextLargeItem.isChecked())
                listTextSize = 3;
            int chatTextSize = 2;
            if(chatTextSmallItem.isChecked())
                chatTextSize = 1;
            if(chatTextMediumItem.isChecked())
                chatTextSize = 2;
            if(chatTextLargeItem.isChecked())
                chatTextSize = 3;
            if(oldListTextSize != listTextSize || oldChatTextSize != chatTextSize)
            {
                // The new levels are stored before both setLayoutValid calls.
                settings.chatTextSize = chatTextSize;
                settings.listTextSize = listTextSize;
                // Both list layouts are marked invalid so they are measured again with the new
                // text sizes.
                ListScreen.setLayoutValid(false);
                changed = true;
                RosterScreen.setLayoutValid(false);
            }
            break;
        }

        case 10:
        {
            String oldResolution = settings.cameraResolution;
            String selected = getSelectedValue();
            settings.cameraResolution = selected;
            // The old value is compared with equals, so cameraResolution must not be null.
            // closeMenu relies on the same thing.
            changed = !oldResolution.equals(selected);
            break;
        }

        default:
            break;
        }
        if(changed && owner != null)
            owner.onSettingsChanged();
        // The camera page always leaves through returnFromCameraSettings and every other page
        // through closeAndShow. This matches onRightSoftKey.
        if(screenMode != 10)
            super.app.closeAndShow();
        else
            super.app.returnFromCameraSettings();
    }

    /**
     * Static setters and getters give code outside this class access to the camera fields and to
     * the chosen encoding. Each setter returns the value it assigned.
     */
    public static VideoControl setVideoControl(SettingsScreen settingsScreen, VideoControl newControl)
    {
        return settingsScreen.videoControl = newControl;
    }

    public static Player setPlayer(SettingsScreen settingsScreen, Player player)
    {
        return settingsScreen.player = player;
    }

    public static String getSelectedValueOf(SettingsScreen settingsScreen)
    {
        return settingsScreen.getSelectedValue();
    }

    public static Player getPlayer(SettingsScreen settingsScreen)
    {
        return settingsScreen.player;
    }

    public static VideoControl getVideoControl(SettingsScreen settingsScreen)
    {
        return settingsScreen.videoControl;
    }

    /**
     * getMidlet, getMidletRoot and getMidletContext all return the same app reference.
     */
    public static MainController getMidlet(SettingsScreen settingsScreen)
    {
        return settingsScreen.app;
    }

    public static MainController getMidletRoot(SettingsScreen settingsScreen)
    {
        return settingsScreen.app;
    }

    public static MainController getMidletContext(SettingsScreen settingsScreen)
    {
        return settingsScreen.app;
    }
}
