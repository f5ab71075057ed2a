/*
 * Drives one screen that, by formType, edits or shows a profile, takes a search term or lists
 * search results. closeMenu builds the items and soft-key labels, and the soft-key, menu and
 * option handlers act on them, reading payload as a UserProfile or a Vector of ChatMessage to
 * match the type. A search starts from form 3 through startRequest, and onStanzaReceived takes the
 * reply and opens the results through the app. A results screen asks for the next page with the
 * term kept in the static lastInput. Leaving a results screen with the right key turns the same
 * object back into a search form.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Content and soft keys depend on formType. Forms 2, 9 and 10 edit a UserProfile. Form 3 asks for a
 * search term. Form 4 lists results from a Vector of ChatMessage. Forms 5 to 8 show a UserProfile
 * read-only.
 */
public class FormScreen extends ListScreen implements StatusDialogListener, ServerStanzaListener {
    /**
     * Static so the term outlives one screen instance: the search form stores it, and a results
     * screen reuses it when it asks for the next page.
     */
    private static String lastInput;
    /**
     * Created only for form 4; while it is non-null, content height and scroll offset come from it
     * instead of the base class.
     */
    private CheckableMenu listBox;
    /**
     * Built from the selected result when the form-4 menu opens; the select and add-contact
     * actions in onOptionChosen read it.
     */
    private RosterItem foundContact;
    private CheckBoxItem maleOption;
    private TextInputField searchTermField;
    /**
     * A UserProfile for forms 2 and 5 to 10, a Vector of ChatMessage for form 4; form 3 never
     * reads it. Every cast in this class depends on that match.
     */
    private Object payload;
    private CheckBoxItem femaleOption;
    private TextInputField countryField;
    private CheckBoxItem unspecifiedOption;
    private TextInputField cityField;
    private TextInputField regionField;
    private TextInputField dayBox;
    private TextInputField monthBox;
    /**
     * Decides whether form 4 shows a left "more" key and whether pressing it requests another
     * page.
     */
    private boolean hasMoreResults = false;
    private TextInputField yearBox;
    /**
     * Not fixed after construction: the right key on form 4 switches it to 3.
     */
    private int formType;
    /**
     * Range and total of the shown results, used only for the form-4 header; the short constructor
     * leaves all three at 0.
     */
    private int firstResult = 0;
    private int lastResult = 0;
    private int resultTotal = 0;

    public boolean handleKey(int keyCode, int keyAction) {
        return false;
    }

    public void keyPressed(int keyCode, int keyAction) {
        super.keyPressed(keyCode, keyAction);
    }

    public void paintOverlay(Graphics g) {
    }

    /**
     * The third argument becomes hasMoreResults, and all paging values start at 0.
     */
    public FormScreen(int formType, Object payload, boolean hasMoreResults) {
        this(formType, payload, hasMoreResults, 0, 0, 0);
    }

    public FormScreen(int formType, Object payload, boolean hasMoreResults, int firstResult, int lastResult, int resultTotal) {
        this.formType = formType;
        this.payload = payload;
        this.hasMoreResults = hasMoreResults;
        this.firstResult = firstResult;
        this.lastResult = lastResult;
        this.resultTotal = resultTotal;
        // Runs after formType is stored, so showMidHint matches the type.
        this.updateMidHint();
    }

    /**
     * Shows progress dialog 1 and registers this screen as listener before sending, so the reply
     * reaches onStanzaReceived.
     */
    public void startRequest(String name, int requestType, String paging) {
        app.showDialog(1, null, null, ChatMessage.getText(RosterScreen.SEARCH_PROGRESS), this, null);
        app.getDisplayHandler().setListener(this);
        // requestType 0 with no paging value starts a new search; the results screen passes 1 and
        // the last shown result's value to fetch the next page.
        app.getDisplayHandler().searchContacts(name, requestType, paging);
    }

    public void rightKeyPressed(int dialogMode) {
        // Dialog 1 is the progress dialog from startRequest; cancelling it unregisters this
        // screen, so a reply that arrives later no longer reaches onStanzaReceived.
        if (dialogMode == 1) {
            app.getDisplayHandler().setListener(null);
            app.showCurrentPanel();
        }

    }

    public void onDialogTimeout(int dialogMode) {
        // A timed-out progress dialog is handled exactly like a cancelled one.
        if (dialogMode == 1) {
            app.getDisplayHandler().setListener(null);
            app.showCurrentPanel();
        }

    }

    public void leftKeyPressed(int dialogMode) {
        if (dialogMode == 49) {
            app.showCurrentPanel();
        }

    }

    public int getContentHeight() {
        // Uses the list box's height once form 4 has built it, otherwise the base class value;
        // getScrollOffset follows the same rule.
        return this.listBox != null ? this.listBox.getContentHeight() : super.getContentHeight();
    }

    public int getScrollOffset() {
        return this.listBox != null ? this.listBox.getScrollOffset() : super.getScrollOffset();
    }

    // the read-only forms 5 to 8 hide the middle hint
    private void updateMidHint() {
        switch (formType) {
            case 5:
            case 6:
            case 7:
            case 8:
                super.showMidHint = false;
                break;
            default:
                super.showMidHint = true;
        }

    }

    public void onRightSoftKey() {
        switch (formType) {
            case 2:
            case 5:
            case 10:
                app.closeAndReturn();
                break;
            case 3:
                app.closeAndReturn();
                break;
            case 4:
                // Form 4 becomes form 3 in this same object: dropping listBox sends height and
                // scroll back to the base class, the hint is recomputed for type 3, and
                // resetScreen runs after both.
                this.listBox = null;
                this.formType = 3;
                this.updateMidHint();
                this.resetScreen();
                break;
            case 6:
                app.showContactPanel();
                break;
            case 7:
                app.restoreContactList();
                break;
            case 8:
                app.restoreChatList();
                break;
            case 9:
                app.resumeAfterLogin();
        }

    }

    private void submitForm() {
        // Feedback type is 5 for form 2, 7 for form 9 and 6 for form 10. Only the male and female
        // boxes go into the option string; the unspecified box is not read here.
        int feedbackType = 5;
        UserProfile feedback = new UserProfile(this.dayBox.getText(), this.monthBox.getText(), this.yearBox.getText(), UserProfile.buildOptionString(this.maleOption.isChecked(), this.femaleOption.isChecked()), this.countryField.getText(), this.regionField.getText(), this.cityField.getText());
        switch (formType) {
            case 9:
                feedbackType = 7;
                break;
            case 10:
                feedbackType = 6;
        }

        app.sendFeedback(feedback, feedbackType);
    }

    public void onOptionChosen(MenuItem item) {
        // Only form 4 reacts; ids 2 and 3 are the select and add-contact entries that
        // onMenuRequested puts in the popup.
        switch (formType) {
            case 4:
                switch (item.id) {
                    case 2:
                        app.selectJid(this.foundContact.jid);
                        break;
                    case 3:
                        app.insertContact(this.foundContact);
                        // The server's roster gets it too: a subscription request, as the chat
                        // room's add contact sends.
                        app.getRosterStore().addStatusEntry(5, this.foundContact.jid, null, 0);
                        app.showContactWindow(this.foundContact.jid, 2);
                }

        }
    }

    /**
     * Handles the reply to startRequest. iqType 4 marks an error reply; any other value is
     * treated as a result.
     */
    public void onStanzaReceived(XmlElement stanza, int iqType) {
        // Stanzas that are not IQ packets are ignored.
        if ((stanza instanceof IqPacket)) {
            IqPacket searchResult = (IqPacket) stanza;
            if (iqType != 4) {
                // A result that is not a contact-search reply is ignored, and the screen is left
                // as it is.
                if (ChatMessage.isSearchContacts(searchResult)) {
                    boolean showMore = false;
                    int firstResult = 0;
                    int lastResult = 0;
                    int resultTotal = 0;
                    Vector items = ChatMessage.parseSearchResults(searchResult);
                    if (items != null) {
                        XmlElement query = searchResult.getQuery();
                        // Paging status 0 or 4 turns the more key on; every other status leaves it
                        // off.
                        switch (ChatMessage.getPagingStatus(query, items.size())) {
                            case 0:
                            case 4:
                                showMore = true;
                        }

                        if (items.size() > 0) {
                            // Example: a paging start of 11, a total of 37 and 10 items give first
                            // 11, last 20 and total 37.
                            int[] paging = ChatMessage.getPagingRange(query);
                            firstResult = paging[0];
                            lastResult = firstResult - 1 + items.size();
                            resultTotal = paging[1];
                        }
                    }

                    // The current panel is shown before either the results screen or the
                    // no-results message, whether or not parsing returned a Vector.
                    app.showCurrentPanel();
                    if (items != null && items.size() > 0) {
                        app.showSearchResults(4, items, false, showMore, firstResult, lastResult, resultTotal);
                    } else {
                        app.showMessage(ChatMessage.getText(RosterScreen.NO_RESULTS), false, false);
                    }
                }
            } else {
                String errorMessage;
                if (ChatMessage.isSearchContacts(searchResult)) {
                    app.showCurrentPanel();
                    // On a search reply, error condition 10 counts as an empty search and shows
                    // the no-results text. Other conditions show the server's error text, or the
                    // generic failure text when there is none.
                    if (ChatMessage.getErrorCondition(searchResult) != 10) {
                        errorMessage = ChatMessage.getErrorText(searchResult);
                        if (errorMessage == null) {
                            errorMessage = ChatMessage.getText(RosterScreen.REQUEST_FAILED);
                        }
                    } else {
                        errorMessage = ChatMessage.getText(RosterScreen.NO_RESULTS);
                    }
                } else {
                    // An error reply to any other request shows its message without first
                    // returning to the current panel.
                    errorMessage = ChatMessage.getErrorText(searchResult);
                    if (errorMessage == null) {
                        errorMessage = ChatMessage.getText(RosterScreen.REQUEST_FAILED);
                    }
                }

                if (errorMessage != null) {
                    app.showMessage(errorMessage, true, false);
                }
            }
        }

    }

    /**
     * Builds the items and soft-key texts for the current formType. updateMidHint() and resetScreen()
     * must run first, so the layout matches the type.
     */
    public void closeMenu() {
        switch (formType) {
            case 2:
            case 9:
            case 10:
                this.setTitle(ChatMessage.truncateWithSuffix(this.titleFont, super.width, ChatMessage.getText(RosterScreen.EDIT_DETAILS_TITLE)));
                UserProfile info = (UserProfile) this.payload;
                // Each edit field is filled from the profile in payload before it is added, so
                // saving untouched fields sends the stored values back.
                this.addItem(new TextItem(0, 20, 4, 0, 2, 2, this, ChatMessage.getText(RosterScreen.DATE_HEADER), this.titleFont));
                this.dayBox = new TextInputField(0, 20, 4, 2, 2, 2, this, this.font, 2, 2, ChatMessage.getText(RosterScreen.DAY_LABEL) + " (1-31)", this.titleFont);
                this.dayBox.setText(info.day);
                this.addItem(this.dayBox);
                this.monthBox = new TextInputField(0, 20, 2, 2, 2, 2, this, this.font, 2, 2, ChatMessage.getText(RosterScreen.MONTH_LABEL) + " (1-12)", this.titleFont);
                this.monthBox.setText(info.month);
                this.addItem(this.monthBox);
                this.yearBox = new TextInputField(0, 20, 2, 2, 2, 2, this, this.font, 2, 4, ChatMessage.getText(RosterScreen.YEAR_LABEL), this.titleFont);
                this.yearBox.setText(info.year);
                this.addItem(this.yearBox);
                this.addItem(new TextItem(0, 20, 6, 0, 2, 2, this, ChatMessage.getText(RosterScreen.GENDER_HEADER), this.titleFont));
                // The three gender boxes are set from genderValue; onMenuRequested keeps the other
                // two unchecked when one of them has focus.
                this.unspecifiedOption = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, this.font, 2, ChatMessage.getText(RosterScreen.OPTION_NONE));
                this.unspecifiedOption.setChecked(UserProfile.isNoneOption(info.genderValue));
                this.addItem(this.unspecifiedOption);
                this.maleOption = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, this.font, 2, ChatMessage.getText(RosterScreen.GENDER_MALE));
                this.maleOption.setChecked(UserProfile.matchesOption(info.genderValue, true));
                this.addItem(this.maleOption);
                this.femaleOption = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, this.font, 2, ChatMessage.getText(RosterScreen.GENDER_FEMALE));
                this.femaleOption.setChecked(UserProfile.matchesOption(info.genderValue, false));
                this.addItem(this.femaleOption);
                this.countryField = new TextInputField(0, 20, 2, 2, 2, 2, this, this.font, 0, 60, ChatMessage.getText(RosterScreen.COUNTRY_LABEL), this.titleFont);
                this.countryField.setText(info.countryName);
                this.addItem(this.countryField);
                this.regionField = new TextInputField(0, 20, 2, 2, 2, 2, this, this.font, 0, 60, ChatMessage.getText(RosterScreen.REGION_LABEL), this.titleFont);
                this.regionField.setText(info.regionName);
                this.addItem(this.regionField);
                this.cityField = new TextInputField(0, 20, 2, 2, 2, 2, this, this.font, 0, 60, ChatMessage.getText(RosterScreen.CITY_LABEL), this.titleFont);
                this.cityField.setText(info.localityName);
                this.addItem(this.cityField);
                break;
            case 3:
                this.setTitle(ChatMessage.truncateWithSuffix(this.titleFont, super.width, ChatMessage.getText(RosterScreen.SEARCH_TITLE)));
                this.addItem(new TextItem(0, 20, 6, 0, 2, 2, this, ChatMessage.getText(RosterScreen.SEARCH_HEADER), this.font));
                this.searchTermField = new TextInputField(0, 20, 2, 0, 2, 2, this, this.font, 0, 32, ChatMessage.getText(RosterScreen.SEARCH_FIELD_LABEL), this.titleFont);
                this.addItem(this.searchTermField);
                break;
            default:
                break;
            case 4:
                this.setTitle(ChatMessage.truncateWithSuffix(this.titleFont, super.width, ChatMessage.getText(RosterScreen.RESULTS_TITLE)));
                // payload must be the Vector of ChatMessage given to the constructor.
                Vector results = (Vector) this.payload;
                Image image = app.getImageLoader().loadIcon("nimbuzzonline");
                this.listBox = new CheckableMenu(super.width, super.viewportHeight, 4, this, image, image, this.font);
                String[] params;
                // A single result on the last page uses the short two-value template. Other pages,
                // or several results, show first, last and total. If lastResult exceeds resultTotal,
                // no header is set.
                if (this.lastResult == this.resultTotal && results.size() == 1) {
                    // Example: first 37, last 37 and total 37 with one item give the short
                    // template filled with 37 and 37.
                    params = new String[]{Integer.toString(this.firstResult), Integer.toString(this.lastResult)};
                    this.listBox.setHeader(ChatMessage.formatString(RosterScreen.RESULTS_PAGE_SHORT, params), this.font);
                } else if (this.lastResult < this.resultTotal || this.lastResult == this.resultTotal && results.size() > 1) {
                    // Example: first 11, last 20 and total 37 give the range template filled with
                    // 11, 20 and 37.
                    params = new String[]{Integer.toString(this.firstResult), Integer.toString(this.lastResult), Integer.toString(this.resultTotal)};
                    this.listBox.setHeader(ChatMessage.formatString(RosterScreen.RESULTS_PAGE_RANGE, params), this.font);
                }

                this.addItem(this.listBox);
                String[] labels = new String[results.size()];
                int size = results.size();

                for (int i = 0; i < size; ++i) {
                    // Each row is labelled with the result's password field, the same value
                    // onLeftSoftKey sends as the paging value for the next page.
                    labels[i] = ((ChatMessage) results.elementAt(i)).password;
                }

                this.listBox.setItems(labels);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                // On these read-only forms payload is a UserProfile whose profileContact supplies
                // the title.
                UserProfile feedback = (UserProfile) this.payload;
                String contactLabel = feedback.profileContact.getLabel();
                this.setTitle(ChatMessage.truncateWithSuffix(this.titleFont, super.width, contactLabel));
                String birthDateText = "-";
                // The date shows only when day, month and year are all non-blank and the month
                // parses. The month is made zero-based for getMonthName, so day 5, month 3 and
                // year 1990 join 5, getMonthName(2) and 1990 with hyphens; every other case shows
                // "-".
                if (!ChatMessage.isBlank(feedback.day) && !ChatMessage.isBlank(feedback.month)) {
                    if (ChatMessage.isBlank(feedback.year)) {
                        birthDateText = "-";
                    } else {
                        try {
                            birthDateText = feedback.day + "-" + ChatMessage.getMonthName(Integer.parseInt(feedback.month) - 1) + "-" + feedback.year;
                        } catch (NumberFormatException e) {
                            birthDateText = "-";
                        }
                    }
                } else {
                    birthDateText = "-";
                }

                this.addItem(new TextItem(0, 20, 4, 0, 2, 2, this, ChatMessage.getText(RosterScreen.DATE_VIEW_HEADER), this.titleFont));
                this.addItem(new TextItem(0, 20, 2, 0, 2, 2, this, birthDateText, this.font));
                // The options value is stored in genderValue; it is shown formatted, or "-" when
                // blank.
                String genderText = "-";
                if (!ChatMessage.isBlank(feedback.genderValue)) {
                    genderText = UserProfile.formatGender(feedback.genderValue);
                }

                this.addItem(new TextItem(0, 20, 6, 0, 2, 2, this, ChatMessage.getText(RosterScreen.GENDER_HEADER), this.titleFont));
                this.addItem(new TextItem(0, 20, 2, 0, 2, 2, this, genderText, this.font));
                String countryText = "-";
                if (!ChatMessage.isBlank(feedback.countryName)) {
                    countryText = feedback.countryName;
                }

                // Region and city fall back to " - " with spaces, unlike the "-" used for date,
                // gender and country.
                String regionText = " - ";
                this.addItem(new TextItem(0, 20, 6, 0, 2, 2, this, ChatMessage.getText(RosterScreen.COUNTRY_LABEL), this.titleFont));
                this.addItem(new TextItem(0, 20, 2, 0, 2, 2, this, countryText, this.font));
                if (!ChatMessage.isBlank(feedback.regionName)) {
                    regionText = feedback.regionName;
                }

                this.addItem(new TextItem(0, 20, 6, 0, 2, 2, this, ChatMessage.getText(RosterScreen.REGION_LABEL), this.titleFont));
                this.addItem(new TextItem(0, 20, 2, 0, 2, 2, this, regionText, this.font));
                String cityText = " - ";
                if (!ChatMessage.isBlank(feedback.localityName)) {
                    cityText = feedback.localityName;
                }

                this.addItem(new TextItem(0, 20, 6, 0, 2, 2, this, ChatMessage.getText(RosterScreen.CITY_LABEL), this.titleFont));
                this.addItem(new TextItem(0, 20, 2, 0, 2, 2, this, cityText, this.font));
        }

        // Forms 5 and 7 get only a back key. Form 4 offers "more" only when hasMoreResults is set.
        switch (formType) {
            case 2:
            case 9:
            case 10:
                this.setLeftText(ChatMessage.getText(RosterScreen.SAVE_COMMAND));
                this.setRightText(ChatMessage.getText(RosterScreen.CANCEL_COMMAND));
                break;
            case 3:
                this.setLeftText(ChatMessage.getText(RosterScreen.SEARCH_COMMAND));
                this.setRightText(ChatMessage.getText(RosterScreen.BACK_COMMAND));
                break;
            case 4:
                if (this.hasMoreResults) {
                    this.setLeftText(ChatMessage.getText(RosterScreen.MORE_COMMAND));
                } else {
                    this.setLeftText(null);
                }

                this.setRightText(ChatMessage.getText(RosterScreen.BACK_COMMAND));
                break;
            case 5:
            case 7:
                this.setRightText(ChatMessage.getText(RosterScreen.BACK_COMMAND));
                break;
            case 6:
            case 8:
                this.setRightText(ChatMessage.getText(RosterScreen.BACK_COMMAND));
                // The open key on forms 6 and 8 is handled in onLeftSoftKey, which selects the
                // profile's contact.
                this.setLeftText(ChatMessage.getText(RosterScreen.OPEN_COMMAND));
            default:
        }

    }

    public void onLeftSoftKey() {
        switch (formType) {
            case 2:
            case 9:
            case 10:
                String day = this.dayBox.getText();
                String month = this.monthBox.getText();
                String year = this.yearBox.getText();
                // The date is checked only when at least one of its fields has text; with all
                // three blank the profile is sent with an empty date. An invalid date shows a
                // message, and nothing is sent.
                if (!ChatMessage.isBlank(day) || !ChatMessage.isBlank(month) || !ChatMessage.isBlank(year)) {
                    if (!ChatMessage.isValidDate(day.trim(), month.trim(), year.trim())) {
                        app.showMessage(ChatMessage.getText(RosterScreen.INVALID_DATE), true, false);
                    } else {
                        this.submitForm();
                    }
                } else {
                    this.submitForm();
                }
                break;
            case 3:
                // A term made only of spaces is rejected; otherwise the untrimmed text is kept in
                // lastInput for later pages.
                if (this.searchTermField.getText().trim().equals("")) {
                    app.showMessage(ChatMessage.getText(RosterScreen.EMPTY_SEARCH), true, false);
                } else {
                    lastInput = this.searchTermField.getText();
                    this.startRequest(lastInput, 0, null);
                }
                break;
            case 4:
                if (this.hasMoreResults) {
                    // The last shown result's password value becomes the paging value. A results
                    // screen opened from onStanzaReceived holds at least one item, so
                    // elementAt(size - 1) finds one.
                    Vector shownResults = (Vector) this.payload;
                    if (shownResults != null) {
                        ChatMessage message = (ChatMessage) shownResults.elementAt(shownResults.size() - 1);
                        if (message != null) {
                            String searchId = message.password;
                            this.startRequest(lastInput, 1, searchId);
                        }
                    }
                }
                break;
            case 5:
            default:
                break;
            case 6:
                // Form 6 opens the contact panel and then selects the profile's contact; form 8
                // does the same after restoring the chat list. Forms 5 and 7 do nothing here.
                UserProfile feedback = (UserProfile) this.payload;
                app.showContactPanel();
                app.selectJid(feedback.profileContact.jid);
                break;
            case 7:
                break;
            case 8:
                UserProfile info = (UserProfile) this.payload;
                app.restoreChatList();
                app.selectJid(info.profileContact.jid);
        }

    }

    public void onMenuRequested() {
        switch (formType) {
            case 2:
            case 3:
            case 9:
            case 10:
                // On edit forms, whichever gender box has focus, the other two are unchecked, so
                // at most one choice stays set; the focused box's own state is not changed here.
                // Form 3 does nothing here.
                switch (formType) {
                    case 2:
                    case 9:
                    case 10:
                        CheckBoxItem maleChoice = this.maleOption;
                        CheckBoxItem femaleChoice = this.femaleOption;
                        CheckBoxItem unspecifiedChoice = this.unspecifiedOption;
                        if (maleChoice != null && maleChoice.isInFocus()) {
                            if (femaleChoice != null) {
                                femaleChoice.setChecked(false);
                            }

                            if (unspecifiedChoice != null) {
                                unspecifiedChoice.setChecked(false);
                            }
                        } else if (femaleChoice != null && femaleChoice.isInFocus()) {
                            if (maleChoice != null) {
                                maleChoice.setChecked(false);
                            }

                            if (unspecifiedChoice != null) {
                                unspecifiedChoice.setChecked(false);
                            }
                        } else if (unspecifiedChoice != null && unspecifiedChoice.isInFocus()) {
                            if (maleChoice != null) {
                                maleChoice.setChecked(false);
                            }

                            if (femaleChoice != null) {
                                femaleChoice.setChecked(false);
                            }
                        }
                }
                break;
            case 4:
                // The contact is built from the selected result's body field. The add entry is
                // enabled only when its protocol equals the literal tested below. The popup takes
                // the contact's label as its title.
                app.showScreen(this);
                if (this.listBox != null) {
                    int selectedIndex = this.listBox.getSelectedIndex();
                    Vector results = (Vector) this.payload;
                    ChatMessage message = (ChatMessage) results.elementAt(selectedIndex);
                    this.foundContact = new RosterItem(message.body, null, null, "none", 8, null);
                    boolean isNimbuzz = this.foundContact.protocol.equals("nimbuzz");
                    Menu menu = MenuItem.create(new MenuItem[]{new MenuItem(2, ChatMessage.getText(RosterScreen.SELECT_COMMAND), null, true, false), new MenuItem(3, ChatMessage.getText(RosterScreen.ADD_CONTACT_COMMAND), null, isNimbuzz, false)}, this, this, this.foundContact.label);
                    this.pushPopup(menu);
                }
            default:
        }

    }
}
