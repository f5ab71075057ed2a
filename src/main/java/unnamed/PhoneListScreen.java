package unnamed;

import java.util.Vector;

/**
 * The kept phone book (showPhoneBook): a row for each number, with its entry's name; picking one
 * offers Call, which hands the number to the phone (dialNumber), and Invite friends, the
 * invitation to that number. The invitation (openComposer 20): the phone-number field, then a
 * row for each language the server sent; picking one sends the invitation in that language from
 * the user's own name (sendSmsInvite), whose answer shows dialog 53 or 54.
 */
public class PhoneListScreen extends ListScreen {
    /** Each row's {number, text} or, for the invitation, {language code, name}. */
    private Vector rows = new Vector();
    private TextInputField numberField;

    public PhoneListScreen(Contact[] entries) {
        for (int i = 0; i < entries.length; i++) {
            String[] numbers = entries[i].getTelNumbers();
            for (int j = 0; numbers != null && j < numbers.length; j++) {
                rows.addElement(new String[] {numbers[j], entries[i].fullName() + " " + numbers[j]});
            }
        }
        setTitle(ChatMessage.getText(RosterScreen.TEXT_1082));
    }

    public PhoneListScreen(Vector languages, String to) {
        rows = languages;
        numberField = new TextInputField(0, 20, 6, 0, 2, 2, this, font, ChatMessage.getPhoneNumberConstraint(), 32, ChatMessage.getText(RosterScreen.PHONE_LABEL), titleFont);
        numberField.setText(to != null ? to : "+");
        setTitle(ChatMessage.getText(RosterScreen.INVITE_TITLE));
    }

    public void closeMenu() {
        if (numberField != null) {
            addItem(numberField);
        } else {
            setMenuOptions(new MenuItem[] {new MenuItem(1, ChatMessage.getText(RosterScreen.CALL_ACTION)),
                    new MenuItem(2, ChatMessage.getText(RosterScreen.TEXT_4099))});
        }
        for (int i = 0; i < rows.size(); i++) {
            addItem(new CheckBoxItem(0, 20, 1, 0, 2, 2, this, font, null, null, null, ((String[]) rows.elementAt(i))[1]));
        }
        setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_BACK));
    }

    /** Fire on a phone-book row opens its menu; on a language, the invitation goes. */
    public void onMenuRequested() {
        int row = numberField != null ? focusIndex - 1 : focusIndex;
        if (row < 0 || row >= rows.size()) {
            return;
        }
        if (numberField == null) {
            menuOpen = true;
            mainMenu.open();
            app.refreshView();
            return;
        }
        String to = numberField.getText().trim();
        // More than the "+" the field starts with.
        if (to.length() > 1) {
            app.goBack();
            app.showDialog(1, null, null, ChatMessage.getText(RosterScreen.TEXT_6070), app, null);
            app.getSession().setListener(app);
            app.getSession().sendSmsInvite(new String[] {to}, app.getAccount().nickname, ((String[]) rows.elementAt(row))[0]);
        }
    }

    /** 1 calls the number in focus, 2 invites it. */
    public void onOptionChosen(MenuItem item) {
        if (focusIndex < 0 || focusIndex >= rows.size()) {
            return;
        }
        String to = ((String[]) rows.elementAt(focusIndex))[0];
        if (item.id == 1) {
            app.getSession().dialNumber(to);
        } else {
            app.invite(14, to);
        }
    }

    public void onRightSoftKey() {
        app.goBack();
    }
}
