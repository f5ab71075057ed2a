/*
 * A multi-step account setup screen whose current step is held in the integer state. The steps
 * cover the buzz setting, phone number registration (continent, then country, then number, then
 * confirmation), login to a chat transport, a list of chat services and an email update. closeMenu
 * adds the title, items and soft-key labels for the current state. The key and menu handlers send
 * a request through app.getService() after opening a progress dialog and registering this form as
 * the listener. onStanzaReceived reads each reply, moves state forward and calls resetScreen. The
 * dialog callbacks route the user after alerts, and static fields carry country and phone data
 * between instances.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements three callback interfaces: typed-text matching for the country list, dialog results
 * (leftKeyPressed, rightKeyPressed, onDialogTimeout) and stanza replies (onStanzaReceived).
 */
public class ChatAccountForm extends ListScreen
implements TypeAheadListener, StatusDialogListener, ServerStanzaListener
{
    /**
     * Current step. The code uses the values 1, 2, 4, 5, 6, 7, 9, 11, 12, 13, 16, 19 and 21. The
     * constructor rewrites the entry values 10, 12, 15, 17, 18 and 20 to 9, 11, 13, 16, 4 and 19,
     * so a form never holds 10 after construction, although several switches still list 10 next to
     * 9.
     */
    private int state;
    /**
     * Exists only once state 4 has been built. getScrollOffset and getContentHeight read it
     * unchecked in that state, and onLeftSoftKey maps its selected index to a region code.
     */
    private CheckableMenu regionList;
    /**
     * Exists only once state 5 has been built. onTypedText, onStart and onFinish null-check it
     * because they may run before then.
     */
    private CheckableMenu countryList;
    /**
     * Shared by all instances. countryNames and countryCodes are filled together from the country list reply and
     * kept parallel, so index i of the country list picks element i of countryCodes.
     */
    private static Vector countryNames;
    private static Vector countryCodes;
    /**
     * Static. It is set when a country is confirmed in state 5 and is then sent with the number
     * lookup in state 6 and with the validation request in state 7. Option 1 of onOptionChosen
     * skips country selection and reuses whatever value it still holds.
     */
    private static String selectedCountryCode;
    /**
     * A new field is built in each of states 6 and 7. In state 7 it starts with lookedUpNumber and
     * may be edited before saving.
     */
    private TextInputField phoneNumberField;
    /**
     * Number returned by the lookup reply in state 6. A null or empty value keeps the form in
     * state 6 with an error alert.
     */
    private static String lookedUpNumber;
    /**
     * nameField and passwordField exist in state 9. onLeftSoftKey requires both to be non-empty
     * before it sends a registration.
     */
    private TextInputField nameField;
    private TextInputField passwordField;
    /**
     * Raw text from the state 6 field, sent unchanged with selectedCountryCode.
     */
    private static String enteredNumber;
    /**
     * Service id such as "icq". Registration and removal requests append "." and
     * MainController.getDomain(), so with a domain d the address is "icq.d". It is set from extra
     * in closeMenu states 9/10 and from the focused row in state 19.
     */
    private static String transportId;
    /**
     * Label from RosterItem.protocolLabel for transportId or selectedService, used in titles,
     * progress texts and alerts.
     */
    private static String displayName;
    /**
     * Text of the email field with null replaced by "", sent untrimmed to updateEmail.
     */
    private static String newEmail;
    /**
     * Set when a registration reply has type 3 and reset before each login attempt. Together with
     * unregistrationDone it decides in handleKey whether state 9 leaves the form or returns to the list.
     */
    private boolean registrationDone = false;
    /**
     * Cleared in leftKeyPressed before each removal request and set by a type 3 reply in states
     * 11/12.
     */
    private boolean unregistrationDone = false;
    /**
     * Set when the form is built from an entry state, or later by dialog mode 48 or state 12. It
     * decides whether exits go back with closeAndReturn or open screens 32 or 39, and whether
     * state 19 shows Skip or Close.
     */
    private boolean initialFlow = false;
    private TextInputField emailInputField;
    /**
     * Service chosen in state 19. It is only assigned for supported services and is later used for
     * the label, the "user"/"username" choice and the login screen that opens.
     */
    private String selectedService;
    /**
     * Ids of the state 19 rows in the order their check boxes were added, so a row's focus index
     * is its position here. It is cleared and refilled each time state 19 is built.
     */
    private Vector serviceIds;
    /**
     * Second constructor argument. States 9/10 cast it to String as the transport id, so it must
     * hold a String there. State 21 shows it as the current email and compares the new text with
     * it.
     */
    private Object extra;
    /**
     * buzzCheckbox is built in state 1. buzzEnabled keeps the setting as it was at build time, so
     * onLeftSoftKey can tell whether the user changed anything.
     */
    private CheckBoxItem buzzCheckbox;
    private boolean buzzEnabled;

    public void paintOverlay(Graphics g)
    {}

    /**
     * The first switch sets the title and adds items for the state. The second switch sets
     * soft-key labels, and menu options in states 2/13. States 11, 12 and 16 add no items; 16 only
     * gets labels. Any state without a case gets nothing from that switch.
     */
    public void closeMenu()
    {
        switch (state)
        {
            case 1: // EnableBuzz
                setTitle(ChatMessage.truncateWithSuffix(titleFont, width, ChatMessage.getText(RosterScreen.BUZZ_TITLE)));
                addItem(new TextItem(0, 20, 4, 0, 2, 2, this, ChatMessage.getText(RosterScreen.BUZZ_INFO), font));
                buzzCheckbox = new CheckBoxItem(0, 20, 4, 0, 2, 2, this, font, 1, ChatMessage.getText(RosterScreen.BUZZ_CHECKBOX));
                addItem(buzzCheckbox);
                // allowBuzz is a string. Only a case-insensitive "true" (for example "True") turns
                // the box on; null or any other text leaves it off.
                if (app.getPresence().allowBuzz != null)
                {
                    buzzEnabled = app.getPresence().allowBuzz.toLowerCase().equals("true");
                }
                else
                {
                    buzzEnabled = false;
                }
                buzzCheckbox.setChecked(buzzEnabled);
                break;

            case 2:
            case 13:
                setTitle(ChatMessage.truncateWithSuffix(titleFont, width, ChatMessage.getText(RosterScreen.PHONE_TITLE)));
                // A verified phone shows the stored number with a registered note. Otherwise only
                // the intro text appears and the left key later starts setup.
                if (app.getPresence().phoneVerified)
                {
                    addItem(new TextItem(0, 20, 4, 0, 2, 2, this, new StringBuffer().append(ChatMessage.getText(RosterScreen.PHONE_NUMBER_HEADER)).append(":").toString(), font));
                    addItem(new TextItem(0, 20, 4, 0, 2, 2, this, app.getPresence().phoneNumber, titleFont));
                    addItem(new TextItem(0, 20, 4, 0, 2, 2, this, ChatMessage.getText(RosterScreen.PHONE_REGISTERED_INFO), font));
                }
                else
                {
                    addItem(new TextItem(0, 20, 4, 0, 2, 2, this, ChatMessage.getText(RosterScreen.PHONE_INTRO), font));
                }
                break;

            case 4:
            {
                setTitle(ChatMessage.truncateWithSuffix(titleFont, width, ChatMessage.getText(RosterScreen.PHONE_TITLE)));
                // The list is sized to the current viewportHeight and is the only item, so the
                // form's scrolling is taken from it in this state.
                regionList = new CheckableMenu(width, viewportHeight, 4, this, 3, font);
                addItem(regionList);
                regionList.setHeader(new StringBuffer().append(ChatMessage.getText(RosterScreen.CONTINENT_HEADER)).append(":").toString(), font);
                String[] continents =
                {
                    ChatMessage.getText(RosterScreen.CONTINENT_AFRICA),
                    ChatMessage.getText(RosterScreen.CONTINENT_ANTARCTICA),
                    ChatMessage.getText(RosterScreen.CONTINENT_ASIA),
                    ChatMessage.getText(RosterScreen.CONTINENT_EUROPE),
                    ChatMessage.getText(RosterScreen.CONTINENT_NORTH_AMERICA),
                    ChatMessage.getText(RosterScreen.CONTINENT_OCEANIA),
                    ChatMessage.getText(RosterScreen.CONTINENT_SOUTH_AMERICA)
                };
                // The continent order here must match the index-to-code switch in onLeftSoftKey:
                // index 3 is Europe here and maps to "EUR" there.
                regionList.setItems(continents);
                // Preselecting row 0 means OK always has a valid index from 0 to 6.
                regionList.setChecked(0, true);
                break;
            }

            case 5:
            {
                setTitle(ChatMessage.truncateWithSuffix(titleFont, width, ChatMessage.getText(RosterScreen.PHONE_TITLE)));
                countryList = new CheckableMenu(width, viewportHeight, 4, this, 3, font);
                addItem(countryList);
                countryList.setHeader(new StringBuffer().append(ChatMessage.getText(RosterScreen.COUNTRY_HEADER)).append(":").toString(), font);
                // countryNames must have been filled by the country list reply in state 4 before this
                // state is built.
                String[] countries = new String[countryNames.size()];
                for (int i = 0, size = countryNames.size(); i < size; ++i)
                {
                    countries[i] = (String) countryNames.elementAt(i);
                }
                countryList.setItems(countries);
                // Row 0 is preselected, so OK picks the first country unless the user moves or
                // types.
                countryList.setChecked(0, true);
                break;
            }

            case 6:
                setTitle(ChatMessage.truncateWithSuffix(titleFont, width, ChatMessage.getText(RosterScreen.PHONE_TITLE)));
                addItem(new TextItem(0, 20, 4, 0, 2, 2, this, ChatMessage.getText(RosterScreen.PHONE_ENTRY_INFO), font));
                phoneNumberField = new TextInputField(0, 20, 4, 0, 2, 2, this, font, 3, 25, ChatMessage.getText(RosterScreen.PHONE_NUMBER_FIELD), titleFont);
                addItem(phoneNumberField);
                break;

            case 7:
                setTitle(ChatMessage.truncateWithSuffix(titleFont, width, ChatMessage.getText(RosterScreen.PHONE_TITLE)));
                addItem(new TextItem(0, 20, 4, 0, 2, 2, this, ChatMessage.getText(RosterScreen.PHONE_CONFIRM_INFO), font));
                phoneNumberField = new TextInputField(0, 20, 4, 0, 2, 2, this, font, 3, 25, ChatMessage.getText(RosterScreen.PHONE_NUMBER_FIELD), titleFont);
                addItem(phoneNumberField);
                // Prefilled with the number from the lookup reply. The user can still edit it
                // before OK saves it.
                phoneNumberField.setText(lookedUpNumber);
                break;

            case 9:
            case 10:
                // Both 9 and 10 read the transport id from extra. A non-String extra would make
                // this cast throw ClassCastException.
                transportId = (String) extra;
                displayName = RosterItem.protocolLabel(transportId);
                setTitle(ChatMessage.truncateWithSuffix(titleFont, width, ChatMessage.formatMessage(RosterScreen.TRANSPORT_TITLE, displayName)));
                addItem(new TextItem(0, 20, 4, 0, 2, 2, this, ChatMessage.formatMessage(RosterScreen.TRANSPORT_LOGIN_INFO, displayName), font));
                nameField = new TextInputField(0, 20, 4, 0, 2, 2, this, font, 0, 100, ChatMessage.getText(RosterScreen.USERNAME_FIELD), titleFont);
                addItem(nameField);
                // The password field is given 50 characters; the user name field above it is given
                // 100.
                passwordField = new TextInputField(0, 20, 4, 0, 2, 2, this, font, 65536, 50, ChatMessage.getText(RosterScreen.PASSWORD_FIELD), titleFont);
                addItem(passwordField);
                break;

            case 19:
            {
                setTitle(ChatMessage.truncateWithSuffix(titleFont, width, ChatMessage.getText(RosterScreen.TRANSPORT_LIST_TITLE)));
                Vector supported = new Vector();
                Vector unsupported = new Vector();
                Vector registeredIds;
                // The Vector is reused across rebuilds and emptied so ids from an earlier build do
                // not shift the row-to-id mapping.
                if (serviceIds == null)
                {
                    serviceIds = new Vector();
                }
                else
                {
                    serviceIds.removeAllElements();
                }

                // Ten fixed ids are split by app.isSupported. Supported ones are listed first,
                // sorted by label, then unsupported ones, also sorted.
                partitionService("aim", supported, unsupported);
                partitionService("gtalk", supported, unsupported);
                partitionService("hyves", supported, unsupported);
                partitionService("icq", supported, unsupported);
                partitionService("xmpp", supported, unsupported);
                partitionService("live", supported, unsupported);
                partitionService("skype", supported, unsupported);
                partitionService("yahoo", supported, unsupported);
                partitionService("studivz", supported, unsupported);
                partitionService("gadugadu", supported, unsupported);
                supported = sortedCopy(supported);
                // first is true for the first row and is cleared only when a loop reaches its
                // second element. If the supported group has exactly one entry, the first
                // unsupported row also receives flag 1; if it is empty, the first unsupported row
                // is the one that gets it.
                boolean first = true;
                unsupported = sortedCopy(unsupported);
                // Ids in this list get the registered mark in the supported loop; the unsupported
                // loop does not mark them.
                registeredIds = app.getRegisteredServices();
                // Built once for all unsupported rows. Each row adds it after the label and a
                // further space.
                String notSupportedSuffix = " (" + ChatMessage.getText(RosterScreen.NOT_SUPPORTED) + ")";
                for (int i = 0, size = supported.size(); i < size; ++i)
                {
                    if (i != 0 && first)
                    {
                        first = false;
                    }
                    String id = (String) supported.elementAt(i);
                    // Keeps serviceIds free of duplicates and in the order the rows are added.
                    if (!serviceIds.contains(id))
                    {
                        serviceIds.addElement(id);
                    }
                    String name = RosterItem.protocolLabel(id);
                    // Ids in registeredIds get the registered mark; a null list marks none.
                    if (registeredIds != null && registeredIds.indexOf(id) != -1)
                    {
                        name += " (" + ChatMessage.getText(RosterScreen.REGISTERED_MARK) + ")";
                    }
                    addItem(new CheckBoxItem(0, 20, first ? 1 : 0, 0, 2, 2, this, font, getStatusIcon(id, registeredIds), null, null, name));
                }
                // Same id bookkeeping as the supported loop, so serviceIds ends with supported ids
                // followed by unsupported ones, matching the row order.
                for (int i = 0; i < unsupported.size(); ++i)
                {
                    if (i != 0 && first)
                    {
                        first = false;
                    }
                    String id = (String) unsupported.elementAt(i);
                    if (!serviceIds.contains(id))
                    {
                        serviceIds.addElement(id);
                    }
                    addItem(new CheckBoxItem(0, 20, first ? 1 : 0, 0, 2, 2, this, font, getStatusIcon(id, registeredIds), null, null, RosterItem.protocolLabel(id) + " " + notSupportedSuffix));
                }
                break;
            }

            case 21:
                setTitle(ChatMessage.truncateWithSuffix(titleFont, width, ChatMessage.getText(RosterScreen.EMAIL_TITLE)));
                addItem(new TextItem(0, 20, 4, 0, 2, 2, this, ChatMessage.getText(RosterScreen.EMAIL_INFO), font));
                String value = "";
                // Only a String extra prefills the field; null or another type leaves it empty.
                if ((extra != null) && (extra instanceof String))
                {
                    value = (String) extra;
                }
                emailInputField = new TextInputField(0, 20, 4, 0, 2, 2, this, font, 1, 60, ChatMessage.getText(RosterScreen.EMAIL_FIELD), titleFont);
                emailInputField.setText(value);
                addItem(emailInputField);
                break;
        }
        switch (state)
        {
            case 1: // EnableBuzz
                setRightText(ChatMessage.getText(RosterScreen.CMD_CANCEL));
                setLeftText(ChatMessage.getText(RosterScreen.CMD_OK));
                break;

            case 2:
            case 13:
                // Verified phones get a Change/Remove menu plus Close; unverified ones get Later
                // and Setup, which lead to onRightSoftKey and onLeftSoftKey.
                if (app.getPresence().phoneVerified)
                {
                    // Action numbers 3 and 4 are handled in onOptionChosen as change and remove.
                    setMenuOptions(new MenuItem[]
                    {
                        new MenuItem(3, ChatMessage.getText(RosterScreen.CMD_CHANGE)),
                        new MenuItem(4, ChatMessage.getText(RosterScreen.CMD_REMOVE))
                    });
                    setRightText(ChatMessage.getText(RosterScreen.CMD_CLOSE));
                }
                else
                {
                    setRightText(ChatMessage.getText(RosterScreen.CMD_LATER));
                    setLeftText(ChatMessage.getText(RosterScreen.CMD_SETUP));
                }
                break;

            case 4:
                setRightText(ChatMessage.getText(RosterScreen.CMD_CANCEL));
                setLeftText(ChatMessage.getText(RosterScreen.CMD_OK));
                break;

            case 5:
                setRightText(ChatMessage.getText(RosterScreen.CMD_CANCEL));
                setLeftText(ChatMessage.getText(RosterScreen.CMD_OK));
                break;

            case 6:
                setRightText(ChatMessage.getText(RosterScreen.CMD_CANCEL));
                setLeftText(ChatMessage.getText(RosterScreen.CMD_OK));
                break;

            case 7:
                setRightText(ChatMessage.getText(RosterScreen.CMD_CANCEL));
                setLeftText(ChatMessage.getText(RosterScreen.CMD_OK));
                break;

            case 9:
            case 10:
                setRightText(ChatMessage.getText(RosterScreen.CMD_CANCEL));
                setLeftText(ChatMessage.getText(RosterScreen.CMD_OK));
                break;

            case 16:
                setRightText(ChatMessage.getText(RosterScreen.CMD_LATER));
                setLeftText(ChatMessage.getText(RosterScreen.CMD_SETUP));
                break;

            case 19:
                // In the initial flow the right key reads Skip and onRightSoftKey opens screen 39;
                // otherwise it reads Close and returns.
                if (initialFlow)
                {
                    setRightText(ChatMessage.getText(RosterScreen.CMD_SKIP));
                }
                else
                {
                    setRightText(ChatMessage.getText(RosterScreen.CMD_CLOSE));
                }
                break;

            case 21:
                setRightText(ChatMessage.getText(RosterScreen.CMD_CANCEL));
                setLeftText(ChatMessage.getText(RosterScreen.CMD_OK));
                break;
        }
    }

    /**
     * Entry states that start the initial flow are rewritten to their working state. For example,
     * new ChatAccountForm(20) ends in state 19 with initialFlow true, while 19 keeps initialFlow
     * false. Any other value is kept as it is.
     */
    public ChatAccountForm(int state)
    {
        this.state = state;
        switch (state)
        {
            case 10:
                this.state = 9;
                initialFlow = true;
                break;

            case 12:
                this.state = 11;
                initialFlow = true;
                break;

            case 17:
                this.state = 16;
                initialFlow = true;
                break;

            case 15:
                this.state = 13;
                initialFlow = true;
                break;

            case 18:
                this.state = 4;
                initialFlow = true;
                break;

            case 20:
                this.state = 19;
                initialFlow = true;
                break;
        }
        // Sets the popup and the middle hint for the final state. Both run again in the
        // two-argument constructor.
        updateCountryPopup();
        updateMidHint();
    }

    /*
    ** Handles an option chosen from the menu
    */
    public void onOptionChosen(MenuItem mi)
    {
        // Options 2 and 3 restart at continent selection, 1 jumps to number entry and 4 removes
        // the number. Each state change sets the popup and hint before resetScreen.
        switch (mi.id)
        {
            case 2:
                state = 4;
                updateMidHint();
                updateCountryPopup();
                resetScreen();
                break;

            case 4:
                // Sending "set" with an empty number is the removal request. In states 2/13, a
                // phone validation reply with no code reaches the branch in onStanzaReceived that
                // shows the not-validated alert and turns buzz off.
                app.openDialog(1, null, null, ChatMessage.getText(RosterScreen.PROGRESS_PHONE_REMOVE), this, null);
                // The form is registered as listener before the request goes out, so its reply
                // reaches onStanzaReceived.
                app.getService().setListener(this);
                app.getService().validatePhoneNumber("set", "", null, null);
                break;

            // Goes straight to number entry, reusing the country code already in selectedCountryCode.
            case 1:
                state = 6;
                updateMidHint();
                updateCountryPopup();
                resetScreen();
                break;

            case 3:
                state = 4;
                updateMidHint();
                updateCountryPopup();
                resetScreen();
                break;
        }
    }

    /*
    ** Shows the popup on the country list and hides it elsewhere
    */
    private void updateCountryPopup()
    {
        // A new popup is created each time state 5 is entered. Other states only disable an
        // existing one, since popup may still be null.
        switch (state)
        {
            case 5:
                popup = new MenuItem(1, font, softKeyHeight, this);
                popup.setEnabled(true);
                break;

            default:
                if (popup != null)
                {
                    popup.setEnabled(false);
                }
                break;
        }
    }

    /*
    ** Sets the middle hint flag for the current state
    */
    private void updateMidHint()
    {
        // Only the phone information states 2 and 13 show the middle hint.
        switch (state)
        {
            case 2:
            case 13:
                showMidHint = true;
                break;

            default:
                showMidHint = false;
                break;
        }
    }

    /*
    ** Our overriden getScrollOffset. Modified based on state
    */
    public int getScrollOffset()
    {
        // In states 4 and 5 the whole view is one list that scrolls itself, so its offset is
        // reported instead of the form's.
        if (state == 4)
        {
            return regionList.getScrollOffset();
        }
        else if (state == 5)
        {
            return countryList.getScrollOffset();
        }
        return super.getScrollOffset();
    }

    /*
    ** Our overriden getContentHeight. Modified based on state
    */
    public int getContentHeight()
    {
        // Same delegation as getScrollOffset; regionList or countryList must exist when state is 4
        // or 5.
        switch(state)
        {
            case 4:
                return regionList.getContentHeight();
            case 5:
                return countryList.getContentHeight();
            default:
                return super.getContentHeight();
        }
    }

    /*
    ** Called when a dialog is closed, passing its type
    */
    public void leftKeyPressed(int dialogMode)
    {
        // Branches test state before dialogMode, so in states 9, 11 and 12 every dialog result is
        // handled by the state.
        if (state == 9)
        {
            // The first closeCurrentPanel always runs. If neither a registration nor a removal
            // succeeded, a second one runs and the form stays in state 9.
            app.closeCurrentPanel();
            if (!registrationDone && !unregistrationDone)
            {
                app.closeCurrentPanel();
                return;
            }
            // After a success, outside the initial flow the session is cleared before returning to
            // the service list. In the initial flow the popup update is skipped.
            if (!initialFlow)
            {
                app.clearSession();
                state = 19;
                updateCountryPopup();
                updateMidHint();
            }
            else
            {
                state = 19;
                updateMidHint();
            }
            resetScreen();
            return;
        }
        if (state == 11)
        {
            app.closeCurrentPanel();
            // Only mode 3 goes back to the service list after a removal attempt; any other mode
            // only closes the panel.
            if (dialogMode == 3)
            {
                state = 19;
                updateCountryPopup();
                updateMidHint();
                resetScreen();
            }
            return;
        }
        if (state == 12)
        {
            app.closeCurrentPanel();
            if (dialogMode == 3)
            {
                state = 19;
                updateCountryPopup();
                updateMidHint();
                initialFlow = true;
                resetScreen();
            }
            return;
        }
        // Mode 45 is tested before state 7, so the dialog that the state 7 reply opens with the
        // validated text ends here. In the initial flow it leads to screen 32, otherwise the form
        // returns.
        if (dialogMode == 45)
        {
            if (initialFlow)
            {
                app.openScreen(32, this);
            }
            else
            {
                app.closeAndReturn();
            }
            return;
        }
        // In state 7 every other mode (for example an error alert) only closes the panel, so the
        // user can edit the number and retry.
        if (state == 7)
        {
            app.closeCurrentPanel();
            return;
        }
        if (state == 16)
        {
            state = 19;
            updateCountryPopup();
            updateMidHint();
            resetScreen();
            return;
        }
        // Mode 3 in states 6 and 21 closes only the panel so the user can correct the input. In
        // other states it leaves the form.
        if (dialogMode == 3)
        {
            if ((state == 6) || (state == 21))
            {
                app.closeCurrentPanel();
                return;
            }
            app.closeAndReturn();
            return;
        }
        if (dialogMode == 2)
        {
            app.closeCurrentPanel();
            return;
        }
        // Any mode other than 2, 3, 47 or 48 leaves the form.
        if ((dialogMode != 47) && (dialogMode != 48))
        {
            app.closeAndReturn();
            return;
        }
        // Modes 47 and 48 come from the "already registered" dialog opened in state 19. 47 sets
        // state 11 and 48 sets state 12, which leftKeyPressed later treats as the initial flow.
        if (dialogMode == 47)
        {
            state = 11;
            updateMidHint();
        }
        else if (dialogMode == 48)
        {
            state = 12;
            updateMidHint();
        }
        // Cleared before the request so a reply with a type other than 3 cannot leave an earlier
        // success in place.
        unregistrationDone = false;
        app.showAlert(1, null, ChatMessage.formatMessage(RosterScreen.PROGRESS_UNREGISTER, displayName), this);
        app.getService().setListener(this);
        app.getService().removeTransportRegistration(new StringBuffer().append(transportId).append(".").append(MainController.getDomain()).toString());
    }

    /*
    ** Process the response from server once a Iq has been sent
    */
    public void onStanzaReceived(XmlElement iqPacket, int packetType)
    {
        // Only IQ replies are handled; any other stanza is ignored.
        if (!(iqPacket instanceof IqPacket))
        {
            return;
        }
        IqPacket packet = (IqPacket) iqPacket;
        String text;
        // packetType 4 takes the error path. Code 406 gets its own text; otherwise the packet's
        // error text is used, and a generic failure text if that is null. The state never changes
        // here.
        if (packetType == 4)
        {
            text = null;
            int errorCode = ChatMessage.getErrorCode(packet);
            switch (errorCode)
            {
                case 406: // NotAcceptableError
                    text = ChatMessage.getText(RosterScreen.ERROR_NOT_ACCEPTABLE);
                    break;
            }
            if (text == null)
            {
                text = ChatMessage.getErrorText(packet);
            }
            if (text != null)
            {
                app.showAlert(3, null, text, this);
            }
            else
            {
                app.showAlert(3, null, ChatMessage.getText(RosterScreen.ERROR_REQUEST_FAILED), this);
            }
            return;
        }
        if (ChatMessage.isSetOrGetStanza(packet))
        {
            // A set/get acknowledgement in state 1 confirms the buzz request. The form closes and
            // an alert reports the save.
            if (state == 1) // Got reply to buzz setting request
            {
                // The setting as saved, which the buzz entry of the chat menu asks for.
                app.getPresence().allowBuzz = buzzCheckbox.isChecked() ? "True" : "False";
                text = ChatMessage.getText(RosterScreen.BUZZ_SAVED);
                app.closeAndReturn();
                app.showAlert(3, null, text, this);
                return;
            }
            if (state == 7)
            {
                // Acknowledgement of the saved number. It marks the phone verified, enables buzz,
                // adds the voice feature to presence features only if absent, and resends presence
                // before showing the validated dialog (mode 45).
                app.getPresence().phoneVerified = true;
                app.getPresence().allowBuzz = "True";
                MainController.presenceFeatures = ChatMessage.appendIfAbsent(" ", MainController.presenceFeatures, ChatMessage.voiceFeatureV1);
                app.getService().sendPresence(2, null, "10", app.getPresence().status);
                app.closeCurrentPanel();
                app.openDialog(45, null, null, ChatMessage.getText(RosterScreen.PHONE_VALIDATED), this, null);
                return;
            }
        }
        else if (ChatMessage.isIpLocationStanza(packet))
        {
            // Location replies serve two steps. In state 4 they carry the country list, and in
            // state 6 the looked-up number.
            if (state == 4) // Got reply to country list request
            {
                // New Vectors are made for every reply, so names and codes from an earlier
                // continent never mix and the two stay the same length.
                countryNames = new Vector(50);
                countryCodes = new Vector(50);
                ChatMessage.parseCountryList(packet, countryNames, countryCodes);
                state = 5;
                updateCountryPopup();
                updateMidHint();
                resetScreen();
                app.closeCurrentPanel();
            }
            else if (state == 6)
            {
                // An empty or missing value keeps state 6 with an alert, so the user can change
                // the number and send again.
                lookedUpNumber = ChatMessage.getCorrectValue(packet);
                if ((lookedUpNumber == null) || (lookedUpNumber.length() == 0))
                {
                    app.showAlert(3, null, ChatMessage.getText(RosterScreen.ERROR_PHONE_LOOKUP), this);
                    return;
                }
                state = 7;
                updateCountryPopup();
                updateMidHint();
                resetScreen();
                app.closeCurrentPanel();
            }
        }
        else if (ChatMessage.isTransportRegStanza(packet))
        {
            // Replies to the login request of state 9 (10 is checked too).
            if ((state == 9) || (state == 10))
            {
                // Type 3 sets registrationDone and shows the registered text; any other type shows the
                // failure text.
                if (packet.getType() == 3)
                {
                    registrationDone = true;
                    // registeredServices is updated on success so the rebuilt state 19 list shows
                    // the registered mark.
                    app.getRegisteredServices().addElement(transportId);
                    String registeredText = ChatMessage.formatString(RosterScreen.TRANSPORT_REGISTERED, new String[]
                    {
                        displayName, displayName
                    });
                    app.showAlert(3, null, registeredText, this);
                }
                else
                {
                    app.showAlert(3, null, ChatMessage.getText(RosterScreen.ERROR_REGISTER_FAILED), this);
                }
            }
            else if ((state == 11) || (state == 12))
            {
                if (packet.getType() == 3)
                {
                    // Type 3 sets unregistrationDone and removes the protocol from the blocked list, so
                    // the rebuilt list drops its registered mark.
                    unregistrationDone = true;
                    app.getRegisteredServices().removeElement(transportId);
                    app.showAlert(3, null, ChatMessage.formatMessage(RosterScreen.TRANSPORT_UNREGISTERED, displayName), this);
                }
                else
                {
                    app.showAlert(3, null, ChatMessage.getText(RosterScreen.ERROR_UNREGISTER_FAILED), this);
                }
            }
            else if (state == 19) // Got reply to account registration status
            {
                // Reply to the registration check sent from onMenuRequested. A registration with a
                // name asks whether to remove it. A registration whose name element is missing
                // does nothing further. No registration opens the login screen.
                if (ChatMessage.isRegistered(packet))
                {
                    displayName = RosterItem.protocolLabel(selectedService);
                    String nameElement;

                    // The "msn" reply carries the name in "user"; every other service uses
                    // "username".
                    if (selectedService.equals("msn"))
                    {
                        nameElement = "user";
                    }
                    else
                    {
                        nameElement = "username";
                    }

                    String fetchedName = ChatMessage.getQueryChildText(packet, nameElement);
                    if (fetchedName != null)
                    {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append(new StringBuffer().append(ChatMessage.formatMessage(RosterScreen.TRANSPORT_ALREADY_REGISTERED, displayName)).append("\n\n").toString());
                        buffer.append(new StringBuffer().append(fetchedName).append("\n\n").toString());
                        buffer.append(ChatMessage.getText(RosterScreen.ASK_UNREGISTER));
                        // 47 and 48 come back to leftKeyPressed and rightKeyPressed, where 48 also sets
                        // initialFlow.
                        if (!initialFlow)
                        {
                            app.openDialog(47, null, null, buffer.toString(), this, null);
                        }
                        else
                        {
                            app.openDialog(48, null, null, buffer.toString(), this, null);
                        }
                        return;
                    }
                }
                else
                {
                    app.closeCurrentPanel();
                    if (initialFlow)
                    {
                        // Screen 10 is used in the initial flow and 9 otherwise.
                        app.openServiceScreen(10, selectedService);
                    }
                    else
                    {
                        app.openServiceScreen(9, selectedService);
                    }
                    return;
                }
            }
        }
        else if (ChatMessage.isPhoneValidationStanza(packet))
        {
            // Phone validation replies. States 1, 2 and 13 go to the else branch; of the other
            // states only 7 acts, and the rest ignore the reply.
            if ((state != 1)
                    && (state != 2)
                    && (state != 13))
            {
                if (state == 7)
                {
                    // A non-empty validation code in state 7 leads straight to setting buzz to
                    // "True". A missing code only shows an alert.
                    String code = ChatMessage.getValidateCode(packet);
                    if ((code != null) && (code.length() > 0))
                    {
                        app.openDialog(1, null, null, ChatMessage.getText(RosterScreen.PROGRESS_BUZZ_SETTING), this, null);
                        app.getService().setListener(this);
                        app.getService().setAccountSetting("allowbuzz", "True");
                        return;
                    }
                    app.showAlert(3, null, ChatMessage.getText(RosterScreen.ERROR_NO_VALIDATION_CODE), this);
                    return;
                }
            }
            else
            {
                text = ChatMessage.getValidateCode(packet);
                // In state 1 a code means the phone is validated, so turning buzz on is sent. In
                // states 2 and 13 a non-empty code does nothing.
                if ((text != null) && (text.length() > 0))
                {
                    if (state == 1)
                    {
                        app.openDialog(1, null, null, ChatMessage.getText(RosterScreen.PROGRESS_BUZZ_SETTING), this, null);
                        app.getService().setListener(this);
                        app.getService().setAccountSetting("allowbuzz", "True");
                        return;
                    }
                }
                else if (state == 1)
                {
                    state = 2;
                    updateCountryPopup();
                    updateMidHint();
                    resetScreen();
                    app.closeCurrentPanel();
                    return;
                }
                else
                {
                    // States 2 and 13 without a code show the not-validated alert, remove the
                    // voice feature from presence features, resend presence and set buzz to
                    // "False".
                    app.showAlert(3, null, ChatMessage.getText(RosterScreen.PHONE_NOT_VALIDATED), this);
                    MainController.presenceFeatures = ChatMessage.removeSubstring(" ", MainController.presenceFeatures, ChatMessage.voiceFeatureV1);
                    app.getService().sendPresence(2, null, "10", 0);
                    app.getService().setAccountSetting("allowbuzz", "False");
                    return;
                }
            }
        }
        else if (ChatMessage.isUpdateEmail(packet))
        {
            // Arrives after state 21 has already returned, so only a notice is shown, with no
            // state change.
            app.showNotice(ChatMessage.getText(RosterScreen.EMAIL_UPDATED), false, false);
        }
    }

    public boolean handleKeyEvent(int keyCode, int modifier)
    {
        return false;
    }

    /*
    ** Called when left softkey is pressed
    */
    public void onLeftSoftKey()
    {
        // The left key is OK or Setup depending on the state. Most cases open a progress dialog,
        // register this form as listener and send one request whose reply is handled in
        // onStanzaReceived.
        switch (state)
        {
            case 2:
            case 13:
                state = 4;
                updateCountryPopup();
                updateMidHint();
                resetScreen();
                return;

            case 4:
            {
                String id = null;
                // Index to region code, in the continent order used by closeMenu. An index outside
                // 0 to 6 leaves id null, which is still sent.
                switch (regionList.getSelectedIndex())
                {
                    case 0: // Africa
                        id = "AFR";
                        break;
                    case 1: // Antarctica
                        id = "ANT";
                        break;
                    case 2: // Asia
                        id = "ASI";
                        break;
                    case 3: // Europe
                        id = "EUR";
                        break;
                    case 4: // North America
                        id = "NAM";
                        break;
                    case 5: // Oceania
                        id = "OCE";
                        break;
                    case 6: // South America
                        id = "SAM";
                        break;
                }
                app.openDialog(1, null, null, ChatMessage.getText(RosterScreen.PROGRESS_COUNTRY_LIST), this, null);
                app.getService().setListener(this);
                app.getService().requestCountryList(id);
                return;
            }

            case 9:
            case 10:
            {
                // Cleared before validation so only a success reply to this attempt sets it.
                registrationDone = false;
                // The exception carries the name of the first empty field into one alert. The user
                // name is checked first, so if both are empty the focus moves to the name field
                // and only that field is named.
                try
                {
                    if (nameField.getText().length() == 0)
                    {
                        setFocusedItem(nameField);
                        throw new Exception(ChatMessage.getText(RosterScreen.USERNAME_FIELD));
                    }
                    if (passwordField.getText().length() == 0)
                    {
                        setFocusedItem(passwordField);
                        throw new Exception(ChatMessage.getText(RosterScreen.PASSWORD_FIELD));
                    }
                }
                catch (Exception e)
                {
                    String error = e.getMessage();
                    error = ChatMessage.formatMessage(RosterScreen.ERROR_FIELD_MISSING, error);
                    app.showAlert(3, null, error, this);
                    return;
                }
                app.openDialog(1, null, null, ChatMessage.formatMessage(RosterScreen.PROGRESS_REGISTER, displayName), this, null);
                app.getService().setListener(this);
                app.getService().registerTransport(new StringBuffer().append(transportId).append(".").append(MainController.getDomain()).toString(), nameField.getText(), passwordField.getText());
                return;
            }

            case 1: // EnableBuzz
            {
                // No change leaves without a request. Turning buzz off sends "False" at once.
                // Turning it on first sends a phone "get"; that reply, in state 1, either enables
                // buzz or moves to the phone setup intro.
                if (buzzEnabled == buzzCheckbox.isChecked())
                {
                    app.closeAndReturn();
                }
                else if (!buzzCheckbox.isChecked())
                {
                    app.openDialog(1, null, null, ChatMessage.getText(RosterScreen.PROGRESS_BUZZ_SETTING), this, null);
                    app.getService().setListener(this);
                    app.getService().setAccountSetting("allowbuzz", "False");
                }
                else
                {
                    app.openDialog(1, null, null, ChatMessage.getText(RosterScreen.PROGRESS_PHONE_CHECK), this, null);
                    app.getService().setListener(this);
                    app.getService().validatePhoneNumber("get", null, null, null);
                }
                return;
            }

            case 5:
            {
                // countryCodes is parallel to countryNames, so the list index selects the matching code. The code
                // is also saved as the region setting.
                selectedCountryCode = (String) countryCodes.elementAt(countryList.getSelectedIndex());
                // The chosen code is saved as the region setting before moving to number entry.
                app.getSettings().region = selectedCountryCode;
                ChatMessage.saveSettings(app.getSettings());
                state = 6;
                updateCountryPopup();
                updateMidHint();
                resetScreen();
                return;
            }

            case 6:
                enteredNumber = phoneNumberField.getText();
                app.openDialog(1, null, null, ChatMessage.getText(RosterScreen.PROGRESS_PHONE_LOOKUP), this, null);
                app.getService().setListener(this);
                app.getService().requestIpLocation(selectedCountryCode, enteredNumber);
                return;

            case 7:
                // The number is stored in presence and saved to settings before the server
                // confirms it; the reply is handled in state 7 of onStanzaReceived.
                app.getPresence().phoneNumber = phoneNumberField.getText();
                ChatMessage.saveSettings(app.getSettings());
                app.openDialog(1, null, null, ChatMessage.getText(RosterScreen.PROGRESS_PHONE_SAVE), this, null);
                app.getService().setListener(this);
                app.getService().validatePhoneNumber("set", app.getPresence().phoneNumber, null, selectedCountryCode);
                return;

            case 21:
            {
                // Null text counts as empty. An empty or whitespace-only entry skips the format
                // check and is sent, while other text must pass isValidJid.
                newEmail = emailInputField.getText();
                if (newEmail == null)
                {
                    newEmail = "";
                }
                if (newEmail.trim().equals(extra)) // No change attempted
                {
                    app.closeAndReturn();
                }
                else if (!newEmail.trim().equals("") && !ChatMessage.isValidJid(newEmail))
                {
                    setFocusedItem(emailInputField);
                    app.showAlert(3, null, ChatMessage.getText(RosterScreen.ERROR_INVALID_EMAIL), this);
                }
                else
                {
                    // The form returns before the request is sent; the update reply then only
                    // shows a notice.
                    app.closeAndReturn();
                    app.openDialog(1, null, null, ChatMessage.getText(RosterScreen.PROGRESS_EMAIL_UPDATE), this, null);
                    app.getService().setListener(this);
                    app.getService().updateEmail(newEmail);
                }
                return;
            }
        }
    }

    /*
    ** Called when the focused item is selected
    */
    public void onMenuRequested()
    {
        // Selecting the focused item. In states 4 and 5 it acts like OK; in state 19 it starts
        // work on the focused service.
        switch (state)
        {
            case 4:
            case 5:
                onLeftSoftKey();
                return;

            case 19:
            {
                // focusIndex works as an index into serviceIds because state 19 adds exactly one
                // check box per id, in serviceIds order.
                String service = (String) serviceIds.elementAt(focusIndex);
                // Supported services get a registration check, answered in onStanzaReceived state
                // 19. Unsupported ones open a fixed screen per id, and an id with no branch does
                // nothing.
                if (app.isSupported(service))
                {
                    selectedService = service;
                    if (selectedService != null)
                    {
                        transportId = selectedService;
                        displayName = RosterItem.protocolLabel(selectedService);
                        app.openDialog(1, null, null, ChatMessage.formatMessage(RosterScreen.PROGRESS_REGISTRATION_CHECK, displayName), this, null);
                        app.getService().setListener(this);
                        app.getService().requestTransportRegistration(new StringBuffer().append(selectedService).append(".").append(MainController.getDomain()).toString());
                    }
                }
                else
                {
                    if (service.equals("gtalk"))
                    {
                        app.openScreen(24, this);
                    }
                    else if (service.equals("live"))
                    {
                        app.openScreen(34, this);
                    }
                    else if (service.equals("aim"))
                    {
                        app.openScreen(20, this);
                    }
                    else if (service.equals("icq"))
                    {
                        app.openScreen(21, this);
                    }
                    else if (service.equals("skype"))
                    {
                        app.openScreen(23, this);
                    }
                    else if (service.equals("yahoo"))
                    {
                        app.openScreen(22, this);
                    }
                    else if (service.equals("hyves"))
                    {
                        app.openScreen(25, this);
                    }
                    else if (service.equals("xmpp"))
                    {
                        app.openScreen(26, this);
                    }
                    else if (service.equals("studivz"))
                    {
                        app.openScreen(27, this);
                    }
                    else if (service.equals("gadugadu"))
                    {
                        app.openScreen(65, this);
                    }
                }
                return;
            }
        }
    }

    /*
    ** Called when a dialog is confirmed
    */
    public void rightKeyPressed(int dialogMode)
    {
        // In state 9 the right dialog key returns to the service list; both branches do the same
        // thing.
        if (state == 9)
        {
            if (initialFlow)
            {
                state = 19;
                updateCountryPopup();
                updateMidHint();
            }
            else
            {
                state = 19;
                updateCountryPopup();
                updateMidHint();
            }
            resetScreen();
            return;
        }
        // dialogMode 47 or state 12 returns to the list as is; 48 does the same but sets initialFlow.
        if ((dialogMode == 47) || (state == 12))
        {
            app.closeCurrentPanel();
            state = 19;
            updateCountryPopup();
            updateMidHint();
            resetScreen();
            return;
        }
        if (dialogMode == 48)
        {
            app.closeCurrentPanel();
            state = 19;
            updateCountryPopup();
            updateMidHint();
            initialFlow = true;
            resetScreen();
            return;
        }
        // Any other mode or state only closes the panel.
        app.closeCurrentPanel();
    }

    /*
    ** Called when an option is selected from the dialog
    */
    public void onDialogTimeout(int dialogMode)
    {
        // State is tested before the mode, so state 11 always navigates to 19 and state 12 to 20,
        // whatever the mode.
        if ((state == 11) || (dialogMode == 47))
        {
            app.navigateTo(19);
        }
        else if ((state == 12) || (dialogMode == 48))
        {
            app.navigateTo(20);
        }
        else
        {
            app.closeCurrentPanel();
        }
    }

    /*
    ** Called when right soft key is pressed
    */
    public void onRightSoftKey()
    {
        // The right key is Cancel, Later, Skip or Close. State 13 always opens screen 32, even
        // outside the initial flow.
        if (state == 13)
        {
            app.openScreen(32, this);
            return;
        }
        // States 9 and 16 return to the service list, 19 leaves, and 21 closes. States 11 and 12
        // fall through with no action.
        if (state >= 9)
        {
            if (state == 9 || state == 16)
            {
                if (initialFlow)
                {
                    state = 19;
                    updateCountryPopup();
                    updateMidHint();
                }
                else
                {
                    state = 19;
                    updateCountryPopup();
                    updateMidHint();
                }
                resetScreen();
                return;
            }
            if (state == 19)
            {
                // Outside the initial flow, Close returns; in the initial flow, Skip opens screen
                // 39 with no form passed.
                if (!initialFlow)
                {
                    app.closeAndReturn();
                }
                else
                {
                    app.openScreen(39, null);
                }
                return;
            }
            if (state == 21)
            {
                app.closeAndReturn();
            }
        }
        else if (!initialFlow)
        {
            app.closeAndReturn();
        }
        else
        {
            app.openScreen(32, this);
        }
    }

    /*
    ** Partitions the service list based on support
    */
    private void partitionService(String serviceId, Vector supportedIds, Vector unsupportedIds)
    {
        // Adds serviceId to exactly one of the two Vectors, in call order.
        if (app.isSupported(serviceId))
        {
            supportedIds.addElement(serviceId);
        }
        else
        {
            unsupportedIds.addElement(serviceId);
        }
    }

    /*
    ** Sorts the services in alphabetical order
    */
    public static Vector sortedCopy(Vector list)
    {
        // Insertion sort by protocolLabel, using String.compareTo, which is case-sensitive.
        // Non-String elements are dropped. An empty input is returned as the same Vector, not a
        // copy. Labels B, A, C: B goes first; A sorts before B and is inserted at 0; C is not
        // below A or B and is appended, giving A, B, C.
        int size = list.size();
        if (size > 0)
        {
            Vector sortedList = new Vector(size);
            for (int i = 0; i < size; ++i)
            {
                Object element = list.elementAt(i);
                if (element instanceof String)
                {
                    String labelText = RosterItem.protocolLabel((String) element);
                    if (sortedList.size() != 0)
                    {
                        boolean unplaced = true;
                        for (int j = 0, sortedCount = sortedList.size(); j < sortedCount; ++j)
                        {
                            // Equal labels are never inserted ahead of earlier ones, so elements
                            // with the same label keep their input order.
                            if (labelText.compareTo(RosterItem.protocolLabel((String) sortedList.elementAt(j))) < 0)
                            {
                                sortedList.insertElementAt(element, j);
                                unplaced = false;
                                break;
                            }
                            else
                            {
                                if (j != sortedCount - 1)
                                {
                                    continue;
                                }
                                sortedList.addElement(element);
                                unplaced = false;
                                break;
                            }
                        }
                        if (!unplaced)
                        {
                            continue;
                        }
                    }
                    // Reached only for the first element, while sortedList is still empty.
                    sortedList.addElement(element);
                }
            }
            return sortedList;
        }
        return list;
    }

    /*
    ** Returns the icon for status for a particular protocol
    */
    public Image getStatusIcon(String id, Vector registeredIds)
    {
        // Maps each service id to an icon name; "live" and "msn" share one. Any other id returns
        // null.
        if (id.equals("aim"))
        {
            return app.getIcons().loadIcon("aimonline");
        }
        if (id.equals("icq"))
        {
            return app.getIcons().loadIcon("icqonline");
        }
        if (id.equals("live") || id.equals("msn"))
        {
            return app.getIcons().loadIcon("msnonline");
        }
        if (id.equals("gtalk"))
        {
            return app.getIcons().loadIcon("gtalkonline");
        }
        if (id.equals("yahoo"))
        {
            return app.getIcons().loadIcon("yahooonline");
        }
        if (id.equals("skype"))
        {
            return app.getIcons().loadIcon("skypeonline");
        }
        if (id.equals("hyves"))
        {
            return app.getIcons().loadIcon("hyvesonline");
        }
        if (id.equals("xmpp"))
        {
            return app.getIcons().loadIcon("xmpponline");
        }
        if (id.equals("studivz"))
        {
            return app.getIcons().loadIcon("studivzonline");
        }
        if (id.equals("gadugadu"))
        {
            return app.getIcons().loadIcon("gadugaduonline");
        }
        return null;
    }

    /*
    ** Selects the list entry matching the given text
    */
    public synchronized void onTypedText(String typedText)
    {
        if (countryList != null)
        {
            // Typed text is matched against the list's numbered lines. A result of -1 means no
            // match and keeps the current selection.
            String[] numberedLines = countryList.getNumberedLines();
            if (numberedLines != null)
            {
                int match = ChatMessage.lookupCode(numberedLines, typedText);
                if ((match != -1))
                {
                    countryList.setSelectedIndex(match);
                    countryList.ensureSelectedVisible();
                    app.refreshView();
                }
            }
        }
    }

    /*
    ** Gives the popup's height back to the list
    */
    public synchronized void onFinish()
    {
        // Undoes onStart by giving the popup's height back to the list, then resets the scroll to
        // the top and keeps the selection visible. It reads popup without a null check, so the
        // popup must already exist.
        viewportHeight += popup.getHeight();
        if (countryList != null)
        {
            countryList.setViewHeight(viewportHeight);
            countryList.setScrollOffset(0);
            countryList.ensureSelectedVisible();
        }
    }

    /*
    ** Takes the popup's height from the list
    */
    public synchronized void onStart()
    {
        // Shrinks the list by the popup's height while it is shown. Each call must be followed by
        // one onFinish, or viewportHeight drifts.
        viewportHeight -= popup.getHeight();
        if (countryList != null)
        {
            countryList.setViewHeight(viewportHeight);
        }
    }

    /*
    ** Creates the form for the given state with an extra argument
    */
    public ChatAccountForm(int state, Object extra)
    {
        // updateCountryPopup and updateMidHint run again here, after this(state) has already run
        // them.
        this(state);
        // extra is assigned only after this(state) has finished.
        this.extra = extra;
        updateCountryPopup();
        updateMidHint();
    }
}
