package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The application controller. One instance, made by the MIDlet, holds the display, the main
 * canvas and the screen shown on it with the screens to go back to, the protocol session and the
 * roster, and is the listener of the dialogs and replies that no screen takes. Every screen and
 * job reaches it as app, session or getInstance().
 *
 * The class is also the settings record: ChatMessage.loadSettings builds one with the no-argument
 * constructor from the settings store and saveSettings writes its settings fields back, in the
 * same order. The controller keeps its record in settings; getSettings, getAccountInfo,
 * getPresence, getDataForm and getConfig all return it.
 */
public class MainController implements StatusDialogListener, ServerStanzaListener, SessionListener {

    private static MainController instance;

    // ---------------------------------------------------------------------------------------
    // Settings record. The fields below up to the next rule are the slots of the settings store,
    // in the order ChatMessage.saveSettings writes them and loadSettings reads them.

    /** The four general options of settings screen 1. */
    public boolean showStatusMessages;
    public boolean playSounds;
    /** Alert volume (0 to 100, steps of 10) and vibration length (ms, steps of 200). */
    public int callVolume;
    public int callVibration;
    public int chatVolume;
    public int chatVibration;
    public int messageVolume;
    public int messageVibration;
    /** The roster hash the server gave when notifications were turned on. */
    public String password;
    /** The country code chosen for the phone number. */
    public String region;
    public boolean showTypingNotices;
    public boolean autoSignIn;
    /** The chosen camera encoding; empty for the default. */
    public String cameraResolution;
    public boolean keepContactList;
    public boolean vibrateEnabled;
    /** The own phone number and whether the server validated it. */
    public String phoneNumber;
    /** 1 TCP, 2 HTTP binding, 3 automatic. */
    public int connectionMode;
    /** Display levels 1 (low) to 3 (high) of settings screen 8. */
    public int listTextSize;
    public int chatTextSize;
    /** Offline contacts are left out of the contact list's groups (BuddyGroup.applyFilter). */
    public boolean hideOfflineContacts;
    public boolean autoDetectEnabled;
    public boolean invoicingNoticeShown;
    /** The account setting "allowbuzz", "True" or "False" as the server stores it. */
    public String allowBuzz;
    public boolean unavailableNoticeShown;
    /** Incoming call requests are answered through the call-in screen instead of a dialog. */
    public boolean incomingCallDialog;
    public boolean phoneVerified;
    public String serverHost;
    /**
     * sortByNetwork sorts each group by network (BuddyGroup.applyFilter's second value); sortMode is
     * read nowhere; directCall, the direct call entry of the main menu.
     */
    public boolean sortMode;
    public boolean sortByNetwork;
    public boolean directCall;

    // Record fields that are not stored.

    /** 0 no choice remembered, 1 first, 2 second, 3 third choice of connection dialogs 8-10. */
    public int savedChoice;
    public long invoicingNoticeTime;
    /** Own presence show code: 0 available, 2 away, 4 do not disturb. */
    public int status;
    public boolean online;
    public int maxParticipants;
    public int lastDialogResult;

    // ---------------------------------------------------------------------------------------
    // Application state.

    /**
     * The client's feature list, sent with every available presence. refreshSettings builds it
     * from the session's current feature names; the phone screens add or remove the voice
     * feature.
     */
    public static String presenceFeatures;
    /** The title bar shows the connection icon when both are set. */
    public static boolean showConnectionIcon = true;
    public static boolean connected;
    /**
     * Unread notifications per kind: 0 messages, 1 calls, 2 voice messages, 3 authorization
     * requests, 4 chat-room invites, 5 outgoing messages, 6 outgoing calls. lastNotification is the
     * kind of the newest one, -1 for none.
     */
    public static int[] counts = new int[7];
    public static int lastNotification = -1;
    /** Chats arrived that the chats screen has not shown since (the chat notice, kind 5). */
    private static boolean chatsWaiting;
    /** Shows the progress of an upload run by QueueSender. */
    public static ProgressMeter progressListener;
    private static boolean busy;
    /** 0 normal, 1 the connection was lost and is to be made again. */
    private static int state;
    private static Vector authRequests = new Vector();
    /** "{0} wants to add you to their contacts. Accept?" */
    private static final int AUTH_REQUEST_TEXT = 5514;

    /** The chat screen allows buzzes (set with the own buzz setting). */
    public boolean chatBuzzAllowed;
    private ContactActionRunner contactActionRunner;
    /**
     * The phone records voice messages (it captures AMR or audio): the entries that send them and
     * the camera settings are offered.
     */
    public boolean voiceCaptureSupported;
    /** The kind of vCard request whose answer is being waited for ("voicemessage" or other). */
    public String requestType = "";
    /** Upload size and blocks of a QueueSender run on this host. */
    public long byteTotal;
    public int blockCount;

    private MIDlet midlet;
    private Display display;
    private MainCanvas canvas;
    private ListScreen screen;
    private final Stack history = new Stack();
    private MessageBox activeInput;
    private MenuItem requestHandler;
    private ChatMessage session;
    /** The account signed in with, apart from the session, whose nickname a call request overwrites. */
    private ChatMessage account;
    private MainController settings;
    private boolean newAccount;
    private boolean saving;
    private boolean verifying;
    private boolean reloading;
    private boolean reconnecting;
    /** A lost connection is being taken up (onConnectionLost): its sign-in keeps the screen. */
    private boolean resuming;
    private boolean loggedIn;
    private Timer reconnectTimer;
    private String contentType = "audio";
    private ChatMessage transferStats;

    private RosterScreen contactListScreen;
    private ChatsScreen chatScreen;
    private RecentRoomList chatroomEntry;
    private Vector groups = new Vector();
    private Vector services = new Vector();
    /** The networks of the accounts list (ChatAccountForm state 19). */
    private static final String[] NETWORKS = {"aim", "gtalk", "hyves", "icq", "xmpp", "live", "skype", "yahoo", "studivz", "gadugadu"};
    private int registrationAnswers;
    private RosterItem[] selectedContacts;
    private RosterItem[] callTargets;
    private Object selectedObject;
    private ChatRoom currentRoom;
    private String roomPassword;
    private String roomName;
    // The chat-room screen last opened: a room's password prompt and configuration go to it.
    private ChatRoomScreen roomScreen;
    // Each room's occupants by nick, with their roles: a presence from one already there is no entry.
    private final Hashtable occupants = new Hashtable();
    private int profileCommand;
    private String profileJid;

    // QueueSender host state.
    private Vector queue;
    private boolean closing;
    private Object activeRequest;
    private String uploadStreamId;
    private int sentItems;
    private QueueSender uploader;
    /** A stored file coming in-band from the file service, and the last one received. */
    private java.io.ByteArrayOutputStream download;
    private String downloadName;
    public byte[] downloaded;

    // ---------------------------------------------------------------------------------------
    // Construction and start.

    /**
     * A settings record with the values used before anything is stored. Strings are empty, not
     * null, because saveSettings writes each one.
     */
    public MainController() {
        password = "";
        region = "";
        cameraResolution = "";
        phoneNumber = "";
        allowBuzz = "";
        serverHost = "";
        callVolume = 100;
        chatVolume = 100;
        messageVolume = 100;
        connectionMode = 3;
        listTextSize = 2;
        chatTextSize = 2;
        playSounds = true;
        showTypingNotices = true;
        sortByNetwork = true;
        lastDialogResult = -1;
    }

    /**
     * The controller: loads the settings and the stored account, then shows the splash. The
     * splash's timer calls showFirstScreen, which shows the login screen on the main canvas.
     */
    public MainController(MIDlet midlet) {
        this();
        instance = this;
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        settings = ChatMessage.loadSettings();
        if (settings == null) {
            settings = new MainController();
        }
        session = ChatMessage.loadAccount();
        if (session == null) {
            session = new ChatMessage("", "", "", false);
        }
        ChatMessage.setSession(this);
        voiceCaptureSupported = ChatMessage.isAmrSupported("capture");
        canvas = new MainCanvas(this);
        display.setCurrent(new SplashCanvas(this));
    }

    public static MainController getInstance() {
        return instance;
    }

    /**
     * The server's domain, from the application property Server-Domain.
     */
    public static String getDomain() {
        return Nimbuzz.getMidlet().getAppProperty("Server-Domain");
    }

    public static void runGarbageCollection() {
        System.gc();
    }

    /**
     * The server takes UTF-8 only, so text is always encoded and decoded as UTF-8.
     */
    public static boolean isUtf8Enabled() {
        return true;
    }

    public static boolean needsUtf8Encoding() {
        return isUtf8Enabled();
    }

    /**
     * The stream readers decode the server's text as UTF-8 themselves: it needs no second decode.
     */
    public static boolean needsUtf8Decoding() {
        return false;
    }

    public static int getDisplayWidth() {
        return instance.getScreenWidth();
    }

    public static void setBusy(boolean value) {
        busy = value;
        instance.refreshView();
    }

    public static int getState() {
        return state;
    }

    /**
     * The text box being edited; the smiley picker inserts its choice there.
     */
    public static MessageBox getActiveScreen() {
        return instance.activeInput;
    }

    /**
     * Unread chat messages: kind 0 of counts.
     */
    public static int getUnreadTotal() {
        return counts[0];
    }

    public static int getChatroomInviteCount() {
        return counts[4];
    }

    /**
     * The contacts whose authorization requests are not answered yet.
     */
    public static Vector getAuthRequests() {
        return authRequests;
    }

    public static RosterItem[] getAuthContacts() {
        RosterItem[] contacts = new RosterItem[authRequests.size()];
        authRequests.copyInto(contacts);
        return contacts;
    }

    /**
     * Called by the splash once it has been shown: the stored account decides the first screen.
     * Without one the login screen asks for a new or an existing account; an account that logs
     * in by itself connects at once; any other asks for its password first.
     */
    public void showFirstScreen() {
        ChatMessage account = ChatMessage.loadAccount();
        if (account != null) {
            // The stored account connects the way the connection setting says (1 TCP, 2 HTTP
            // binding, 3 automatic).
            ChatMessage.setTransportType(account, settings.connectionMode);
        }
        if (account == null) {
            openNew(new LoginForm(1));
        } else if (account.autoLogin || settings.autoSignIn) {
            applySession(account, false);
            openNew(new LoginForm(3));
            connect(this, true);
        } else {
            applySession(account, false);
            openNew(new LoginForm(3));
        }
        display.setCurrent(canvas);
    }

    // ---------------------------------------------------------------------------------------
    // Display and canvas.

    public Canvas getCanvas() {
        return canvas;
    }

    public Display getDisplay() {
        return display;
    }

    /**
     * The alert on the display, or null when the display shows something else.
     */
    public Alert getCurrentAlert() {
        Displayable current = display.getCurrent();
        if (current instanceof Alert) {
            return (Alert) current;
        }
        return null;
    }

    /**
     * The camera viewfinder is drawn on the main canvas.
     */
    public Object getVideoDisplay() {
        return canvas;
    }

    public int getScreenWidth() {
        return canvas.getWidth();
    }

    public int getScreenHeight() {
        return canvas.getHeight();
    }

    /**
     * Items centred on the screen sit at half of this (the screen's width).
     */
    public int getCenterX() {
        return getScreenWidth();
    }

    public String getPhoneModel() {
        return Nimbuzz.getModel();
    }

    public String getAudioContentType() {
        return contentType;
    }

    public void setContentType(String type) {
        contentType = type;
    }

    /**
     * The file extension of recorded audio: amr for audio/amr, otherwise the subtype.
     */
    public String getAudioExtension() {
        int slash = contentType.indexOf('/');
        if (slash == -1) {
            return "amr";
        }
        return contentType.substring(slash + 1);
    }

    public void refreshView() {
        canvas.repaint();
    }

    public void repaint() {
        refreshView();
    }

    /**
     * Also the session's request to refresh while it is busy connecting.
     */
    public void refreshScreen() {
        // The chat-room screen refreshes when its request is answered or its busy dialog is
        // left: the dialog over it closes.
        if (screen instanceof StatusDialog && !history.empty() && history.peek() instanceof ChatRoomScreen) {
            goBack();
        }
        refreshView();
    }

    /**
     * Shows the main canvas again, after a text box or another displayable.
     */
    public void updateDisplay() {
        display.setCurrent(canvas);
        refreshView();
    }

    public void closeInput() {
        updateDisplay();
    }

    /**
     * Shows the text box being edited again, after the picker or the smiley screen.
     */
    public void restoreDisplay() {
        if (activeInput != null) {
            display.setCurrent(activeInput);
        } else {
            updateDisplay();
        }
    }

    public boolean vibrate(int duration) {
        return display.vibrate(duration);
    }

    public void stopAlerts() {
        display.vibrate(0);
        session.stopPlayback();
    }

    // ---------------------------------------------------------------------------------------
    // The current screen and the screens to go back to.

    public ListScreen getCurrentScreen() {
        return screen;
    }

    public ListScreen getActiveItem() {
        return screen;
    }

    public ListScreen getShownScreen() {
        return screen;
    }

    /**
     * Puts a screen back (the text box uses it to return to the screen it was opened from, past
     * the smiley list); kept to go back to, it is no longer.
     */
    public void returnToScreen(ListScreen scheme) {
        history.removeElement(scheme);
        setScreen(scheme);
    }

    /**
     * Shows a screen. The screen shown so far is kept to go back to, unless it is a dialog: a
     * dialog is replaced, never returned to. A screen that is already kept is returned to, and
     * the screens above it are dropped.
     */
    public void showScreen(ListScreen next) {
        if (next == screen) {
            refreshView();
            return;
        }
        if (history.contains(next)) {
            while (history.peek() != next) {
                history.pop();
            }
            history.pop();
        } else if (screen != null && !(screen instanceof StatusDialog)) {
            history.push(screen);
        }
        if (next == chatScreen && roomScreen != null) {
            // The chat-room form that led to a room is not gone back to from the room's chat.
            history.removeElement(roomScreen);
        }
        setScreen(next);
    }

    /**
     * Builds a new screen's items (its closeMenu) and shows it. The display is not switched: a
     * text box stays in front until one of its commands brings the canvas back (updateDisplay).
     */
    private void openNew(ListScreen next) {
        next.reset();
        showScreen(next);
    }

    /**
     * The contact list brings its list up to date and lays it out each time it is shown.
     */
    private void setScreen(ListScreen next) {
        if (screen instanceof StatusDialog && screen != next) {
            ((StatusDialog) screen).cancelTimer();
        }
        screen = next;
        if (next != null && !ListScreen.isLayoutValid()) {
            // The display settings changed the text sizes: the screen is laid out and built anew.
            next.layout();
            next.reset();
        }
        if (next != null && next == contactListScreen) {
            recount(false);
            contactListScreen.refreshIfNeeded();
            contactListScreen.onEnter();
        }
        refreshView();
    }

    /**
     * Leaves the current screen (a dialog, a form, a list) for the one shown before it. With
     * nothing to go back to, the screen stays: the contact list, the first screen, also calls this
     * each time it is built.
     */
    public void goBack() {
        if (history.empty()) {
            return;
        }
        setScreen((ListScreen) history.pop());
    }

    public void back() {
        goBack();
    }

    /**
     * Leaves the current screen; from a dialog (a progress or a notice over a form), the dialog
     * and the screen under it.
     */
    public void closeAndReturn() {
        if (screen instanceof StatusDialog) {
            goBack();
        }
        goBack();
    }

    public void closeCurrentPanel() {
        goBack();
    }

    public void showCurrentPanel() {
        goBack();
    }

    public void dismissPopup() {
        goBack();
    }

    public void closeAndShow() {
        goBack();
    }

    public void returnFromCameraSettings() {
        goBack();
    }

    /**
     * The main screen: the contact list once logged in, the login screen before.
     */
    public void goHome() {
        history.removeAllElements();
        if (loggedIn) {
            showContactList();
        } else {
            openNew(new LoginForm(1));
        }
        history.removeAllElements();
    }

    public void showHome() {
        goHome();
    }

    public void returnToMain() {
        goHome();
    }

    public void showContactPanel() {
        goHome();
    }

    public void restoreContactList() {
        goHome();
    }

    public void resumeAfterLogin() {
        goHome();
    }

    public void refreshMainScreen() {
        if (contactListScreen != null) {
            contactListScreen.refreshList();
        }
        refreshView();
    }

    private void showContactList() {
        if (!groups.contains(getChatroomEntry())) {
            groups.addElement(getChatroomEntry());
        }
        showScreen(getContactListScreen());
    }

    /**
     * The contact list, the main screen once logged in. It is built the first time it is asked
     * for.
     */
    public RosterScreen getContactListScreen() {
        if (contactListScreen == null) {
            contactListScreen = new RosterScreen();
            contactListScreen.reset();
        }
        return contactListScreen;
    }

    /**
     * The contact list as the contact dialogs see it (showContact).
     */
    public MainController getContactList() {
        return this;
    }

    /**
     * Shows the contact list with the contact selected.
     */
    public void showContact(RosterItem contact, boolean open) {
        selectJid(contact.jid);
    }

    public RosterScreen getCurrentPanel() {
        return getContactListScreen();
    }

    /**
     * The chat screen, holding the open chats and chat rooms.
     */
    public ChatsScreen getChatsScreen() {
        if (chatScreen == null) {
            chatScreen = new ChatsScreen();
            chatScreen.reset();
        }
        return chatScreen;
    }

    /**
     * The panel that runs the contact and group menus' actions on the selected item.
     */
    public ContactActionRunner getContactActionRunner() {
        if (contactActionRunner == null) {
            contactActionRunner = new ContactActionRunner(this);
        }
        return contactActionRunner;
    }

    public void restoreChatList() {
        showScreen(getChatsScreen());
    }

    public void showChatrooms() {
        showScreen(getChatsScreen());
        recount(true);
    }

    /**
     * The chat-room entry of the contact list.
     */
    public RecentRoomList getChatroomEntry() {
        if (chatroomEntry == null) {
            chatroomEntry = new RecentRoomList(ChatMessage.getText(RosterScreen.TEXT_509));
        }
        return chatroomEntry;
    }

    public boolean hasChatroomActivity() {
        return chatroomEntry != null && chatroomEntry.headerRow > 0;
    }

    /**
     * The chat-room screen in the state asked: 1 room search, 2 create a room, 3 create a
     * protected room, 5 search by room name.
     */
    public void openRoomScreen(int mode) {
        roomScreen = new ChatRoomScreen(mode);
        openNew(roomScreen);
    }

    /**
     * The menu screens: 25 the smiley picker, 4 the menu list. No other view exists; the screen
     * asking for one is left.
     */
    public void showView(int mode) {
        if (mode == 25 || mode == 4) {
            openNew(new MenuScreen(mode));
        } else {
            goBack();
        }
    }

    // ---------------------------------------------------------------------------------------
    // The request overlay: a popup over every screen (an incoming call request).

    public MenuItem getRequestHandler() {
        return requestHandler;
    }

    public void showMenu(MenuItem menu) {
        requestHandler = menu;
        refreshView();
    }

    public void clearRequestPanel() {
        requestHandler = null;
        refreshView();
    }

    /**
     * The dialog on screen, if the current screen is one.
     */
    public StatusDialog getActiveDialog() {
        if (screen instanceof StatusDialog) {
            return (StatusDialog) screen;
        }
        return null;
    }

    /**
     * Something arrived for panel n (2 chat, 3 message, 4 request, 6 buzz): the screen is repainted so
     * that its notification shows. A message stored in the inbox counts its unread records and
     * shows the message icon, a chat message the chat icon unless the chats are on screen (the
     * contact list's paintOverlay: 1 message, 2 buzz, 3 call, 4 authorization, 5 chat, 6 file, 7
     * voicemail). Each plays its alert: messages and chats as set for them, buzzes and call
     * requests as set for calls.
     */
    public void showPanel(int panel) {
        if (panel == 3) {
            counts[0] = ChatMessage.getCount(1);
            lastNotification = 1;
            playAlert("chat", settings.messageVolume, settings.messageVibration);
        } else if (panel == 2) {
            if (screen != chatScreen) {
                lastNotification = 5;
                chatsWaiting = true;
            }
            playAlert("chat", settings.chatVolume, settings.chatVibration);
        } else if (panel == 6) {
            // A buzz was kept with the calls' records (store 3), which count as kind 1.
            counts[1] = ChatMessage.getCount(3);
            lastNotification = 2;
            playAlert("call", settings.callVolume, settings.callVibration);
        } else if (panel == 4) {
            playAlert("call", settings.callVolume, settings.callVibration);
        }
        refreshView();
    }

    /**
     * An arrival's alert the way the alert settings preview it: the sound ("call" or "chat") at
     * the volume set, none at 0 or with "Play sounds" off, and the vibration for the time set
     * when vibrating is on.
     */
    private void playAlert(String sound, int volume, int vibration) {
        if (settings.playSounds && volume > 0) {
            session.startPlayback(sound);
            session.setVolume(volume);
            session.playSound();
        }
        if (settings.vibrateEnabled && vibration > 0) {
            vibrate(vibration);
        }
    }

    /**
     * The counts follow the records: unread received messages (store 1), buzzes (store 3), voice
     * messages (store 4) and authorization requests. A message, buzz or voice message notice with
     * nothing of its kind unread gives way to what is still unread, or to the chat notice while
     * chats that arrived were not shown, or goes; so does the chat notice once the chats were shown.
     */
    public void recount(boolean chatsShown) {
        if (chatsShown) {
            chatsWaiting = false;
        }
        counts[0] = ChatMessage.getCount(1);
        counts[1] = ChatMessage.getCount(3);
        counts[2] = ChatMessage.getCount(4);
        counts[3] = authRequests.size();
        if (lastNotification == 1 || lastNotification == 2 || lastNotification == 7 || chatsShown && lastNotification == 5) {
            lastNotification = unreadNotice();
        }
    }

    /** The notice of what is still unread, else the chat notice while chats wait, else none (-1). */
    public static int unreadNotice() {
        return counts[0] > 0 ? 1 : counts[1] > 0 ? 2 : counts[2] > 0 ? 7 : counts[3] > 0 ? 4 : chatsWaiting ? 5 : -1;
    }

    /**
     * A request waiting while signed in (-1 for none) is shown like a panel.
     */
    public void handleRequest(int request) {
        if (request != -1) {
            showPanel(request);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Dialogs. Every dialog is a StatusDialog in the mode asked, shown over the current screen;
    // its listener gets the soft keys and the timeout and usually goes back.

    /**
     * contact is the dialog's contact when it is a RosterItem (some callers pass a null screen).
     */
    public void showDialog(int mode, Object contact, String message, StatusDialogListener listener) {
        RosterItem dialogContact = null;
        if (contact instanceof RosterItem) {
            dialogContact = (RosterItem) contact;
        }
        openNew(new StatusDialog(mode, dialogContact, message, listener));
    }

    /**
     * contact is the dialog's contact when it is a RosterItem. The title goes to the title bar.
     */
    public void showDialog(int mode, Object contact, String title, String message, StatusDialogListener listener, TextEntryListener input) {
        RosterItem dialogContact = null;
        if (contact instanceof RosterItem) {
            dialogContact = (RosterItem) contact;
        }
        openNew(new StatusDialog(mode, dialogContact, title, message, listener));
    }

    public void openDialog(int mode, Object contact, String title, String message, StatusDialogListener listener, TextEntryListener input) {
        showDialog(mode, contact, title, message, listener, input);
    }

    public void showBusy(int mode, Object contact, String title, String message, StatusDialogListener listener, TextEntryListener input) {
        showDialog(mode, contact, title, message, listener, input);
    }

    public void displayProgress(int mode, Object contact, String title, String message, StatusDialogListener listener, TextEntryListener input) {
        showDialog(mode, contact, title, message, listener, input);
    }

    public void showAlert(int mode, RosterItem contact, String message, StatusDialogListener listener) {
        showDialog(mode, contact, message, listener);
    }

    public void displayPopup(int mode, RosterItem contact, String message, StatusDialogListener listener) {
        showDialog(mode, contact, message, listener);
    }

    public void showPrompt(int mode, RosterItem contact, String message, StatusDialogListener listener) {
        showDialog(mode, contact, message, listener);
    }

    public void showScreen(int mode, RosterItem contact, String message, StatusDialogListener listener) {
        showDialog(mode, contact, message, listener);
    }

    /**
     * A dialog without text: the sign-in notices of the services (20-27, 34, 65) and the notices
     * of the account forms.
     */
    public void openScreen(int mode, StatusDialogListener listener) {
        showDialog(mode, null, null, listener);
    }

    /**
     * A call dialog (58-66) about a contact.
     */
    public void showCall(int mode, RosterItem contact, String message, StatusDialogListener listener) {
        showDialog(mode, contact, message, listener);
    }

    /**
     * A notice: an error stays until it is closed (dialog 3), other notices close after two
     * seconds (dialog 2).
     */
    public void showMessage(String message, boolean isError, boolean keep) {
        if (isError) {
            showDialog(3, null, message, this);
        } else {
            showDialog(2, null, message, this);
        }
    }

    public void showAlert(String message, boolean isError, boolean keep) {
        showMessage(message, isError, keep);
    }

    public void showNotice(String message, boolean isError, boolean keep) {
        showMessage(message, isError, keep);
    }

    /**
     * The invoicing notice (dialog 39) was answered: back to the screen before it.
     */
    public void showNotice(String message, int mode) {
        goBack();
    }

    /**
     * Redraws the dialog on screen after its text changed.
     */
    public void updateDialog() {
        if (screen instanceof StatusDialog) {
            ((StatusDialog) screen).updateDialog();
        }
        refreshView();
    }

    public long getTimeout() {
        return 60000L;
    }

    /**
     * Shows the text box: the title, the text to start with, its size and constraints. The
     * listener gets the text (or null when cancelled); field is the text field being edited, if
     * any. The picker and smiley commands are added when asked.
     */
    public void showTextInput(Object field, TextEntryListener listener, String title, String text, int maxSize, int constraints, boolean pickerEnabled, String ignoredLabel, String ignoredHint, boolean emoticonEnabled) {
        activeInput = new MessageBox(title, text, maxSize, constraints, this, (TextInputField) field, listener, pickerEnabled, ignoredLabel, ignoredHint, emoticonEnabled);
        display.setCurrent(activeInput);
    }

    public void startInput(Object field, TextEntryListener listener, String title, String text, int maxSize, int constraints, boolean pickerEnabled, String ignoredLabel, String ignoredHint, boolean emoticonEnabled) {
        showTextInput(field, listener, title, text, maxSize, constraints, pickerEnabled, ignoredLabel, ignoredHint, emoticonEnabled);
    }

    public void showDialog(Object field, TextEntryListener listener, String title, String text, int maxSize, int constraints, boolean pickerEnabled, String ignoredLabel, String ignoredHint, boolean emoticonEnabled) {
        showTextInput(field, listener, title, text, maxSize, constraints, pickerEnabled, ignoredLabel, ignoredHint, emoticonEnabled);
    }

    // ---------------------------------------------------------------------------------------
    // The dialogs the controller itself listens to.

    /**
     * Left soft key: the call dialogs call back the contacts they were opened for; any other
     * dialog is closed.
     */
    public void leftKeyPressed(int mode) {
        if ((mode == 58 || mode == 61 || mode == 62) && callTargets != null) {
            startCall(callTargets);
            return;
        }
        goBack();
    }

    /**
     * Right soft key: the connecting dialog (1) stops the login; any other dialog is closed.
     */
    public void rightKeyPressed(int mode) {
        if (mode == 1 && !loggedIn) {
            session.closeSession();
        }
        goBack();
    }

    /**
     * A dialog's timer ran out: the connecting dialog gives up the login, a notice closes.
     */
    public void onDialogTimeout(int mode) {
        if (mode == 1 && !loggedIn) {
            session.closeSession();
        }
        if (screen instanceof StatusDialog) {
            goBack();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Screens.

    /**
     * Settings screen n: 1 general, 2-4 alerts, 5 statistics, 6 about, 7 connection, 8 display,
     * 10 camera.
     */
    public void openSettings(int mode) {
        openNew(new SettingsScreen(mode, this));
    }

    /**
     * The account form in the state asked: 1 buzz, 2 phone number, 19 service accounts, ... The
     * accounts list marks the networks whose gateway has the account: each gateway is asked
     * first, behind a progress dialog, and the list opens once all have answered (onStanzaReceived).
     */
    public void openForm(int state) {
        if (state == 19) {
            services.removeAllElements();
            registrationAnswers = 0;
            showDialog(1, null, null, ChatMessage.getText(RosterScreen.TEXT_6015), this, null);
            session.setListener(this);
            for (int i = 0; i < NETWORKS.length; i++) {
                session.requestTransportRegistration(NETWORKS[i] + "." + getDomain());
            }
            return;
        }
        openNew(new ChatAccountForm(state));
    }

    /**
     * Opened from the reply to a request whose progress dialog is still shown (the e-mail form
     * 21): the form goes behind the dialog, and the caller's goBack then closes the dialog.
     */
    public void openFormWithValue(int state, String value) {
        openBehindDialog(new ChatAccountForm(state, value));
    }

    /**
     * Over a dialog the screen waits behind it and shows when the dialog closes; otherwise it
     * opens now.
     */
    private void openBehindDialog(ListScreen next) {
        if (screen instanceof StatusDialog) {
            next.reset();
            history.push(next);
        } else {
            openNew(next);
        }
    }

    /**
     * A network's sign-in form takes the place of the accounts list it is opened from: the form
     * turns into the list again when it is done.
     */
    public void openServiceScreen(int state, String service) {
        ChatAccountForm form = new ChatAccountForm(state, service);
        form.reset();
        setScreen(form);
    }

    public void navigateTo(int state) {
        openForm(state);
    }

    /**
     * A record (message, call, buzz) and what can be done with it.
     */
    public void showRecord(int mode, ChatMessage record, boolean isInvite) {
        openNew(new ContactListPage(mode, record, isInvite));
    }

    public void openRecord(int mode, ChatMessage record) {
        openNew(new ContactListPage(mode, record, false));
    }

    /**
     * The results form; more (further pages can be asked for) is what the form keeps as ignoredFlag
     * and offers as its "more" key.
     */
    public void showSearchResults(int formType, Vector results, boolean ignoredFlag, boolean more, int firstResult, int lastResult, int resultTotal) {
        openNew(new FormScreen(formType, results, more, firstResult, lastResult, resultTotal));
    }

    /**
     * The chat menu's Edit contact: edits the name of the contact kept by rememberContacts, as the
     * contact list's Edit contact does; the chat comes back afterwards.
     */
    public void openProfileEditor() {
        openContact(4, selectedContacts[0]);
    }

    /**
     * The contact search form.
     */
    public void openSearch(int mode, Object request) {
        openNew(new FormScreen(3, null, false));
    }

    /**
     * Asks for a contact's profile; the reply opens it. command tells where it is asked from
     * (1 contact, 2 search, 3 request, 4 chat room) and so where the profile returns to.
     */
    public void openByJid(String jid, int command) {
        requestProfile(jid, command);
    }

    public void openChat(String jid, int command) {
        requestProfile(jid, command);
    }

    public void showContactWindow(String jid, int command) {
        requestProfile(jid, command);
    }

    /**
     * command 1-4 asks for a contact's profile, 5 the own profile, 6 the own profile settings, 7
     * the profile of the first-login wizard.
     */
    private void requestProfile(String jid, int command) {
        profileCommand = command;
        profileJid = jid;
        showDialog(1, null, null, ChatMessage.getText(RosterScreen.SEARCH_PROGRESS), this, null);
        session.setListener(this);
        session.requestProfile(jid, command);
    }

    /**
     * Sends the edited own profile.
     */
    public void sendFeedback(UserProfile feedback, int formType) {
        session.sendProfileUpdate(feedback, formType);
        goBack();
    }

    /**
     * Shows a contact: its chat when the chat screen is shown, otherwise the contact list.
     */
    public void selectJid(String jid) {
        RosterItem contact = findContact(jid);
        if (screen == chatScreen && contact != null) {
            chatScreen.setSelectedItem(contact);
        } else if (screen != chatScreen) {
            showContactList();
        }
    }

    public void showSection(int section) {
        showContactList();
    }

    /**
     * The dialog's contact is shown in the contact list.
     */
    public void open(Object item) {
        if (item instanceof RosterItem) {
            selectJid(((RosterItem) item).jid);
        } else {
            showContactList();
        }
    }

    public void showEdit() {
        goBack();
    }

    /**
     * The list of the records in store list (8 the inbox: the received messages).
     */
    public void openInbox(int list) {
        openNew(new RecordListScreen(list, null));
    }

    /**
     * A record list. A list kept to go back to (the one a message page was opened from) is shown
     * again, built anew, rather than another one stacked above the page. With none kept, a new
     * list takes the place of the page (and of the dialog over it).
     */
    public void showScreen(int list) {
        for (int i = history.size() - 1; i >= 0; i--) {
            if (history.elementAt(i) instanceof RecordListScreen) {
                openNew((ListScreen) history.elementAt(i));
                return;
            }
        }
        if (screen instanceof StatusDialog) {
            goBack();
        }
        ListScreen next = new RecordListScreen(list, null);
        next.reset();
        setScreen(next);
    }

    public void openRecordList(int list, boolean unreadFirst) {
        openInbox(list);
    }

    /**
     * 4 edits the contact's name (a text box; the roster item is set with the name given), 5
     * blocks it: it no longer gets the own presence (RosterItem.isBlocked). The server's roster push
     * updates the list. 18 records a voice message for the group's available contacts (the
     * contact list's selection), 19 calls them (startCall), 17 writes a text message
     * (sendGroupMessage), 2 invites a friend (invite). Other modes show nothing.
     */
    public void openContact(int mode, RosterItem contact) {
        final RosterItem edited = contact;
        if (mode == 4) {
            showTextInput(null, new TextEntryListener() {
                public void onTextEntered(String text) {
                    if (text != null) {
                        session.updateRosterItem(edited.jid, text, 0, edited.groups);
                    }
                    closeInput();
                }
            }, ChatMessage.getText(RosterScreen.TEXT_4019), edited.getLabel(), 64, 0, false, null, null, false);
        } else if (mode == 5) {
            session.sendPresence(Presence.TYPE_UNSUBSCRIBED, edited.jid, null, 0);
        } else if (mode == 18) {
            openComposer(30, null, false, getContactListScreen().getSelectedContacts(), null, 0L);
        } else if (mode == 19) {
            startCall(getContactListScreen().getSelectedContacts());
        } else if (mode == 17) {
            sendGroupMessage();
        } else if (mode == 2) {
            invite(12, null);
        }
    }

    /** The phone number a phone-book entry's invitation goes to, or null. */
    private String inviteNumber;

    /**
     * Asks the languages of an SMS invitation (12 from My account or Contacts, or 14 from the phone
     * book, for the number): the contact list's answer opens the invitation (composer 20) in place
     * of this progress.
     */
    public void invite(int request, String number) {
        inviteNumber = number;
        showDialog(1, null, null, ChatMessage.getText(RosterScreen.TEXT_6070), getContactListScreen(), null);
        session.setListener(getContactListScreen());
        session.requestInviteLang(request);
    }

    /**
     * With request set, the contact's authorization request: Yes sends "subscribed", No
     * "unsubscribed"; either way the request is answered. The server's roster push then brings an
     * accepted contact into the list.
     */
    public void openContactDetails(int mode, RosterItem contact, boolean request) {
        if (!request) {
            return;
        }
        final RosterItem asking = contact;
        showDialog(7, asking, ChatMessage.formatMessage(AUTH_REQUEST_TEXT, asking.getLabel()), new StatusDialogListener() {
            public void leftKeyPressed(int mode) {
                answerAuthRequest(asking, Presence.TYPE_SUBSCRIBED);
            }

            public void rightKeyPressed(int mode) {
                answerAuthRequest(asking, Presence.TYPE_UNSUBSCRIBED);
            }

            public void onDialogTimeout(int mode) {
                goBack();
            }
        });
    }

    private void answerAuthRequest(RosterItem contact, int type) {
        session.sendPresence(type, contact.jid, null, 0);
        authRequests.removeElement(contact);
        counts[3] = authRequests.size();
        if (counts[3] == 0 && lastNotification == 4) {
            lastNotification = unreadNotice();
        }
        goBack();
        if (screen instanceof RecordListScreen) {
            // The list of requests the request was picked from is shown without it.
            screen.resetScreen();
        }
    }

    /**
     * Asks for the contact's user name (or jid), then puts it on the roster and asks for its
     * authorization; the server's roster push shows it in the list.
     */
    public void openAddContact(int mode, String jid, boolean fromSearch, boolean fromRequest) {
        showTextInput(null, new TextEntryListener() {
            public void onTextEntered(String text) {
                // A user name, or an address that isValidJid takes.
                if (text != null && (!ChatMessage.isValidJidChars(text) || text.indexOf('@') != -1 && !ChatMessage.isValidJid(text))) {
                    showMessage(ChatMessage.formatMessage(RosterScreen.INVALID_FIELD_ERROR, text), true, false);
                } else if (text != null && text.length() > 0) {
                    String contact = text.indexOf('@') == -1 ? text + "@" + getDomain() : text;
                    session.updateRosterItem(contact, null, 0, null);
                    session.sendPresence(Presence.TYPE_SUBSCRIBE, contact, null, 0);
                }
                closeInput();
            }
        }, ChatMessage.getText(RosterScreen.TEXT_4002), jid, 64, 0, false, null, null, false);
    }

    /**
     * 1 edits the group's members: the contacts to check into it (ContactListPage's selection).
     */
    public void openGroup(int mode, BuddyGroup group) {
        if (mode == 1) {
            openNew(new ContactListPage(group));
        }
    }

    /**
     * The help text in a plain dialog (3) whose Back closes it.
     */
    public void openHelp(int topic) {
        showDialog(3, null, ChatMessage.getText(RosterScreen.TEXT_4023), ChatMessage.getText(RosterScreen.TEXT_6075), this, null);
    }

    /**
     * 54, About's "Contact us": hands the address kept in host.password to the phone.
     */
    public void showScreen(int mode, MainController host) {
        if (mode == 54) {
            try {
                Nimbuzz.getMidlet().platformRequest(host.password);
            } catch (ConnectionNotFoundException e) {
            }
        }
    }

    /**
     * 30 records a voice message for the contacts (VoiceMessageScreen); 20 is the SMS invitation
     * in one of the languages given (PhoneListScreen), behind the progress that asked them.
     */
    public void openComposer(int mode, Vector inviteLanguages, boolean reply, RosterItem[] contacts, String text, long recordId) {
        if (mode == 30) {
            openNew(new VoiceMessageScreen(contacts));
        } else if (mode == 20) {
            openBehindDialog(new PhoneListScreen(inviteLanguages, inviteNumber));
            inviteNumber = null;
        }
    }

    /**
     * The chat screen's group chat: 11 lets the user pick among the contacts given (the contact
     * picker) and invites them to its room; 10 lists its members given.
     */
    public void runAction(int mode, TextEntryListener listener, RosterItem[] contacts) {
        if (mode == 11) {
            openNew(new ContactListPage((BuddyGroup) getChatsScreen().getSelectedItem(), contacts));
        } else if (mode == 10) {
            String names = "";
            for (int i = 0; contacts != null && i < contacts.length; i++) {
                names += contacts[i].label + "\n";
            }
            showDialog(3, null, null, names, this, null);
            ((StatusDialog) screen).setDialogTitle(ChatMessage.getText(RosterScreen.TXT_GROUP_MEMBERS));
        }
    }

    /**
     * 32 buzzes the contacts: a text box asks for the buzz's message, then each contact is sent
     * the buzz through the buzz service; its answer (onStanzaReceived) tells whether it went.
     */
    public void runAction(int mode, TextEntryListener listener, boolean reply, RosterItem[] contacts, RosterItem contact, long recordId) {
        final RosterItem[] buzzed = contacts;
        if (mode == 32 && contacts != null) {
            showTextInput(null, new TextEntryListener() {
                public void onTextEntered(String text) {
                    closeInput();
                    if (text != null) {
                        session.setListener(MainController.this);
                        for (int i = 0; i < buzzed.length; i++) {
                            session.sendBuzz(buzzed[i].jid, text, BUZZ_TYPE);
                        }
                    }
                }
            }, ChatMessage.getText(RosterScreen.TXT_BUZZ), null, 160, 0, false, null, null, false);
        }
    }

    /**
     * The kind of a buzz this program sends: the recipient shows it in dialog 5 (the sender and
     * the message; its left key opens the sender).
     */
    private static final String BUZZ_TYPE = "5";

    /**
     * A text message for the contact list's focused row (its contact, or a group's available
     * contacts): the text box asks for it, and a text that is not empty goes to each of them as a
     * normal message, which they keep in their inbox.
     */
    public void sendGroupMessage() {
        final RosterItem[] to = getContactListScreen().getFocusedContacts();
        if (to.length == 0) {
            showMessage(ChatMessage.getText(RosterScreen.NOTHING_SELECTED), false, false);
            return;
        }
        String names = to[0].label;
        for (int i = 1; i < to.length; i++) {
            names += ", " + to[i].label;
        }
        showTextInput(null, new TextEntryListener() {
            public void onTextEntered(String text) {
                closeInput();
                if (text != null && text.length() > 0) {
                    for (int i = 0; i < to.length; i++) {
                        MessageStanza message = new MessageStanza(to[i].jid, ChatMessage.escapeXml(text));
                        message.setMessageType(MessageStanza.TYPE_NORMAL);
                        session.sendPacket(message);
                    }
                    showMessage(ChatMessage.getText(RosterScreen.MESSAGES_SENT), false, false);
                }
            }
        }, ChatMessage.formatMessage(RosterScreen.TXT_COMPOSE_TITLE, names), null, 250, 0, false, null, null, false);
    }

    /**
     * The message templates (mode 2) to pick one from; the listener gets it, or null.
     */
    public void openPicker(int mode, MessageListener listener) {
        openNew(new RecordListScreen(0, listener));
    }

    /**
     * The kept phone book (8) whose numbers can be called or invited (PhoneListScreen).
     */
    public void showPhoneBook(int mode, Contact[] entries) {
        openNew(new PhoneListScreen(entries));
    }

    /**
     * The stored phone book whose entries can be called.
     */
    public Contact[] loadPhoneBook() {
        return ChatMessage.loadPhoneList();
    }

    public void startLookup(int mode, MessageListener listener) {
        openPicker(mode, listener);
    }

    // ---------------------------------------------------------------------------------------
    // Login and the protocol session.

    /**
     * The protocol session: one object sends and receives everything for the account.
     */
    public ChatMessage getSession() {
        return session;
    }

    public ChatMessage getActiveSession() {
        return getSession();
    }

    public ChatMessage getService() {
        return getSession();
    }

    public ChatMessage getChatService() {
        return getSession();
    }

    public ChatMessage getConnection() {
        return getSession();
    }

    public ChatMessage getRoomSession() {
        return getSession();
    }

    public ChatMessage getDisplayHandler() {
        return getSession();
    }

    public ChatMessage getBuddyActions() {
        return getSession();
    }

    /**
     * The roster on the server: entries are set with addEntry and asked for with addStatusEntry.
     */
    public MainController getRosterStore() {
        return this;
    }

    /**
     * Sets a roster item on the server (subscription 4 removes it).
     */
    public void addEntry(String jid, String name, int subscription, String[] groups) {
        session.updateRosterItem(jid, name, subscription, groups);
    }

    /**
     * Sends a presence of the type given to a roster entry (5 asks for its subscription).
     */
    public void addStatusEntry(int type, String jid, String priority, int show) {
        session.sendPresence(type, jid, priority, show);
    }

    public ChatMessage getSessionInfo() {
        return getSession();
    }

    public ChatMessage getChatScreen() {
        return getSession();
    }

    public ChatMessage getAccount() {
        return account != null ? account : session;
    }

    public ChatMessage getCurrentAccount() {
        return getAccount();
    }

    /** The session also loads the images and sounds. */
    public ChatMessage getChatMessage() {
        return getSession();
    }

    public ChatMessage getResources() {
        return getSession();
    }

    public ChatMessage getIcons() {
        return getSession();
    }

    public ChatMessage getIconLoader() {
        return getSession();
    }

    public ChatMessage getImageLoader() {
        return getSession();
    }

    /**
     * The traffic counters (since timestamp: bytesReceived received, recordId sent), loaded once
     * from their store; the session adds to them.
     */
    public ChatMessage getTransferStats() {
        if (transferStats == null) {
            transferStats = ChatMessage.loadByteCount();
            if (transferStats == null) {
                transferStats = new ChatMessage();
                transferStats.timestamp = System.currentTimeMillis();
            }
        }
        return transferStats;
    }

    /** Own address without a resource. */
    public String getBareJid() {
        return new StringBuffer().append(getAccount().nickname).append("@").append(getDomain()).toString();
    }

    public String getUserJid() {
        return getBareJid();
    }

    public String getJid() {
        return getBareJid();
    }

    /**
     * The account that logs in next (from the login form); newAccount registers it first.
     */
    public void applySession(ChatMessage account, boolean newAccount) {
        this.session = account;
        this.account = new ChatMessage(account.nickname, account.password, account.body, account.autoLogin);
        this.newAccount = newAccount;
        resuming = false;
    }

    /**
     * The session registers the account before logging in when it is new.
     */
    public boolean isNewAccount() {
        return newAccount;
    }

    public boolean isSessionActive() {
        return loggedIn;
    }

    /**
     * An account on another network was added (ChatAccountForm, before it returns to the
     * accounts list). The user stays signed in: the network's contacts come as roster pushes.
     */
    public void clearSession() {
    }

    public void setSaving(boolean value) {
        saving = value;
    }

    public void setVerifying(boolean value) {
        verifying = value;
    }

    public void setReloading(boolean value) {
        reloading = value;
    }

    public void setReconnecting(boolean value) {
        reconnecting = value;
    }

    /**
     * The contact list's call after a new stored message or buzz (onNotification 1 and 6): the
     * screen shows its notification; the session is not touched (a lost one is onConnectionLost).
     */
    public void setDisconnected(boolean value) {
        refreshView();
    }

    /**
     * The roster is loaded again after the next login.
     */
    public void refreshRoster() {
        groups.removeAllElements();
        if (contactListScreen != null) {
            contactListScreen.refreshList();
        }
    }

    /**
     * Before a new login: the old session is signed out (offline) and the account is to be saved
     * when the login succeeds.
     */
    public void updateStatus(boolean online, boolean save) {
        settings.online = online;
        saving = save;
    }

    /**
     * The outcome of LoginTask's attempt over testState (1 TCP, 2 HTTP binding): result 0 is none
     * yet; 1 or 2 means it gave up, and the user chooses how to connect in the dialog that fits
     * the connection setting: 9 after TCP, 10 after HTTP binding, 8 after automatic.
     */
    public void updateStatus(int testState, int result) {
        if (result != 0) {
            // The attempt is over, so the choice made in the dialog can connect again.
            session.clearConnecting();
            int mode = 8;
            if (settings.connectionMode == 1) {
                mode = 9;
            } else if (settings.connectionMode == 2) {
                mode = 10;
            }
            showDialog(mode, null, null, null, this, null);
        }
        refreshView();
    }

    /**
     * Logs in with the session's account, behind the connecting dialog. The reply comes to
     * onStanzaReceived; the roster and presences to the SessionListener callbacks.
     */
    public void connect(MainController listener, boolean showProgress) {
        loggedIn = false;
        ChatMessage.setRosterListener(session, listener);
        session.setListener(listener);
        if (showProgress) {
            // LoginTask shows the connecting dialog, listens to the login as the roster listener
            // and, when the first attempt gives up, tries again over HTTP binding.
            new LoginTask(session, null).run();
            return;
        }
        session.reconnect();
    }

    /**
     * The login form (a new account, or the password of the stored one) logs in; the account is
     * stored when the login succeeds.
     */
    public void openScreen(LoginForm form, boolean showProgress) {
        saving = true;
        connect(this, showProgress);
    }

    /**
     * Logs in again without the connecting dialog (the caller shows its own).
     */
    public void reconnect() {
        connect(this, false);
    }

    public void showSignIn() {
        connect(this, true);
    }

    public void retrySignIn() {
        connect(this, true);
    }

    public void scheduleReconnect(int delay) {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        reconnectTimer = new Timer();
        reconnectTimer.schedule(new TimerTask() {
            public void run() {
                reconnect();
            }
        }, delay);
    }

    /**
     * A lost connection is no longer taken up (the sign-in was refused, or the user exits).
     */
    public void stopReconnect() {
        resuming = false;
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
    }

    /**
     * The incoming request was answered or withdrawn: its overlay closes.
     */
    public void cancelPolling() {
        clearRequestPanel();
    }

    /**
     * The other side cancelled a call request: its dialog is closed.
     */
    public void handleCancel(String from, String type) {
        requestHandler = null;
        if (screen instanceof StatusDialog) {
            goBack();
        }
    }

    /**
     * The session's feature names changed: the feature list sent with the presence is built
     * again, with the voice feature once the phone number is validated.
     */
    public void refreshSettings() {
        presenceFeatures = ChatMessage.baseFeatureList;
        if (settings.phoneVerified) {
            presenceFeatures = ChatMessage.appendIfAbsent(" ", presenceFeatures, ChatMessage.voiceFeatureV1);
        }
    }

    public void applySettings() {
        ChatMessage.saveSettings(settings);
    }

    public void onSettingsChanged() {
        ChatMessage.saveSettings(settings);
        for (int i = 0; i < groups.size(); i++) {
            if (groups.elementAt(i) instanceof BuddyGroup) {
                ((BuddyGroup) groups.elementAt(i)).applyFilter(settings.hideOfflineContacts, settings.sortByNetwork);
            }
        }
        refreshMainScreen();
    }

    public void clearNotifications() {
        recount(false);
        lastNotification = -1;
    }

    /**
     * A query was answered with a redirect error: it is asked again, with the same id and
     * payload, of the address the error names. The error reply carries the query it answers.
     */
    public void followRedirect(IqPacket packet, String target) {
        IqPacket request = new IqPacket();
        request.setAttribute("id", packet.getId());
        request.setAttribute("type", "get");
        request.setAttribute("to", target);
        Vector children = packet.getChildren();
        for (int i = 0; children != null && i < children.size(); i++) {
            XmlElement child = (XmlElement) children.elementAt(i);
            if (!"error".equals(child.getTagName())) {
                request.addChild(child);
            }
        }
        session.sendPacket(request);
    }

    /**
     * The entries read from the phone's address book: stored as the phone list (replace empties
     * the stored list first) and backed up to the server's phone book.
     */
    public void storePhoneBook(Contact[] phoneEntries, boolean replace) {
        Contact[] stored = replace ? ChatMessage.loadPhoneList() : null;
        for (int i = 0; stored != null && i < stored.length; i++) {
            ChatMessage.deletePhoneListRecord(stored[i].phoneRecordId);
        }
        for (int i = 0; i < phoneEntries.length; i++) {
            ChatMessage.savePhoneEntry(phoneEntries[i]);
        }
        session.uploadPhoneBook(phoneEntries);
    }

    /**
     * All gateway services are offered by the server.
     */
    public boolean isSupported(String service) {
        return true;
    }

    /**
     * The gateway services the account is registered with.
     */
    public Vector getRegisteredServices() {
        return services;
    }

    /**
     * Calls need a validated phone number.
     */
    public boolean isCallingEnabled() {
        return settings.phoneVerified;
    }

    public boolean isCallPossible(boolean group) {
        return isCallingEnabled() && settings.online;
    }

    public void setCallTargets(RosterItem[] contacts) {
        callTargets = contacts;
    }

    /**
     * Asks the server to connect a call with the contacts: one contact, or one request to those
     * of several that can take a call (as a group's call picks them).
     */
    public void startCall(RosterItem[] contacts) {
        callTargets = contacts;
        if (contacts != null && contacts.length == 1) {
            // Waiting for the call (dialog 59) until the service answers; a cancel closes it.
            showCall(59, contacts[0], null, this);
            session.sendRequest(contacts[0], true);
            return;
        }
        Vector callable = new Vector();
        for (int i = 0; contacts != null && i < contacts.length; i++) {
            callable.addElement(contacts[i]);
        }
        callable = ChatMessage.filterContacts(callable, true, new String[] {ChatMessage.voiceFeatureV1, ChatMessage.voiceRpFeature}, true);
        if (callable.size() == 0) {
            showMessage(ChatMessage.getText(RosterScreen.TXT_NO_CALLABLE_MEMBERS), false, false);
            return;
        }
        RosterItem[] targets = new RosterItem[callable.size()];
        callable.copyInto(targets);
        // Waiting for the group call (dialog 63).
        showCall(63, null, null, this);
        session.sendRequest(null, targets, true);
    }

    /**
     * The service cancelled the own call request (its waiting dialog is closed): dialog 61, the
     * contact cannot be called, or 62 for several, the call could not be set up; its Call key
     * tries again (leftKeyPressed).
     */
    public void showCallCancelled() {
        if (callTargets != null && callTargets.length == 1) {
            showCall(61, callTargets[0], null, this);
        } else if (callTargets != null) {
            showCall(62, null, null, this);
        }
    }

    /**
     * Leaves the chat room of the chat screen that is selected.
     */
    public void leaveChatRoom() {
        if (currentRoom != null) {
            session.leaveRoom(currentRoom.name);
            currentRoom = null;
        }
    }

    /**
     * Seconds of a voice message from its duration field.
     */
    public int parseDuration(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------------------------------
    // The settings record of the controller.

    public MainController getSettings() {
        return settings;
    }

    public MainController getAccountInfo() {
        return settings;
    }

    public MainController getPresence() {
        return settings;
    }

    public MainController getDataForm() {
        return settings;
    }

    public MainController getConfig() {
        return settings;
    }

    public boolean isBuzzEnabled() {
        return settings.allowBuzz != null && settings.allowBuzz.toLowerCase().equals("true");
    }

    // ---------------------------------------------------------------------------------------
    // Roster: the groups (BuddyGroup) with their contacts (RosterItem).

    public Vector getGroups() {
        return groups;
    }

    public BuddyGroup findGroup(String name) {
        for (int i = 0; i < groups.size(); i++) {
            // The chat-room entry (a RecentRoomList of rooms) is no roster group.
            if (groups.elementAt(i) == chatroomEntry) continue;
            BuddyGroup group = (BuddyGroup) groups.elementAt(i);
            if (group.title != null && group.title.equals(name)) {
                return group;
            }
        }
        return null;
    }

    public String[] getGroupNames() {
        String[] names = new String[groups.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((ContactListGroup) groups.elementAt(i)).title;
        }
        return names;
    }

    /**
     * A group chat the user was invited to (the session has entered its room): it joins the
     * chats of the chat screen, not the roster groups.
     */
    public void addRosterGroup(BuddyGroup group) {
        getChatsScreen().setSelectedItem(group);
        refreshView();
    }

    /**
     * Every contact once, in group order.
     */
    public RosterItem[] getAllContacts() {
        Vector all = getContactList(true);
        RosterItem[] contacts = new RosterItem[all.size()];
        all.copyInto(contacts);
        return contacts;
    }

    /**
     * The contacts of all groups; with all false only the visible ones.
     */
    public Vector getContactList(boolean all) {
        Vector list = new Vector();
        for (int i = 0; i < groups.size(); i++) {
            if (groups.elementAt(i) == chatroomEntry) continue;
            BuddyGroup group = (BuddyGroup) groups.elementAt(i);
            Vector contacts = all ? group.getContacts() : group.getVisibleContacts();
            for (int j = 0; j < contacts.size(); j++) {
                Object contact = contacts.elementAt(j);
                if (!list.contains(contact)) {
                    list.addElement(contact);
                }
            }
        }
        return list;
    }

    public Vector getRosterContacts(boolean all) {
        return getContactList(all);
    }

    public RosterItem getContact(String jid) {
        if (jid == null) {
            return null;
        }
        Vector all = getContactList(true);
        for (int i = 0; i < all.size(); i++) {
            RosterItem contact = (RosterItem) all.elementAt(i);
            if (contact.matchesJid(jid)) {
                return contact;
            }
        }
        return null;
    }

    public RosterItem findContact(String jid) {
        return getContact(jid);
    }

    /**
     * Puts a contact in its groups, or in the default group when it has none.
     */
    public void insertContact(RosterItem contact) {
        if (contact.groups == null || contact.groups.length == 0) {
            groupOf(ChatMessage.getText(RosterScreen.DEFAULT_GROUP)).addContact(contact);
        } else {
            for (int i = 0; i < contact.groups.length; i++) {
                groupOf(contact.groups[i]).addContact(contact);
            }
        }
    }

    private BuddyGroup groupOf(String name) {
        BuddyGroup group = findGroup(name);
        if (group == null) {
            group = new BuddyGroup(name);
            // The contact list screen reads a roster group's name where BuddyGroup keeps its title.
            group.setName(name);
            group.applyFilter(settings.hideOfflineContacts, settings.sortByNetwork);
            // The chat-room entry stays the last row of the contact list.
            groups.insertElementAt(group, groups.contains(chatroomEntry) ? groups.size() - 1 : groups.size());
        }
        return group;
    }

    public void removeContact(RosterItem contact) {
        for (int i = 0; i < groups.size(); i++) {
            if (groups.elementAt(i) == chatroomEntry) continue;
            ((BuddyGroup) groups.elementAt(i)).removeContact(contact);
        }
    }

    /**
     * Keeps the contacts the chat menu's next action (openProfileEditor) works on; they stay on
     * the list.
     */
    public void rememberContacts(RosterItem[] contacts) {
        selectedContacts = contacts;
    }

    /**
     * Contacts suggested by a contact (rosterx "add") that are not known yet are added.
     */
    public void updateContacts(int kind, RosterItem contact, RosterItem[] added) {
        for (int i = 0; i < added.length; i++) {
            if (getContact(added[i].jid) == null) {
                // As the other suggestions: on the server's roster, asked for authorization.
                addEntry(added[i].jid, added[i].getDisplayName(), 0, added[i].groups);
                addStatusEntry(Presence.TYPE_SUBSCRIBE, added[i].jid, "0", 0);
            }
        }
        refreshMainScreen();
    }

    /**
     * A contact's nickname or presence changed.
     */
    public void onContactChanged(RosterItem contact) {
        if (contactListScreen != null) {
            contactListScreen.refreshContact(contact);
        }
    }

    public void setSelectedContacts(RosterItem[] contacts) {
        selectedContacts = contacts;
    }

    public void setSelectedObject(Object item) {
        selectedObject = item;
    }

    // The chat room being joined or created.

    public void setCurrentContact(ChatRoom room) {
        currentRoom = room;
    }

    public void setPassword(String password) {
        roomPassword = password;
    }

    public void setRoomName(String name) {
        roomName = name;
    }

    /**
     * A room ready to chat in: the chat screen shows it.
     */
    public void showRoom(ChatRoom room) {
        getChatsScreen().setSelectedItem(room);
        showScreen(chatScreen);
    }

    public void setSelected(ChatRoom room) {
        currentRoom = room;
    }

    public ChatRoom getSelectedContact() {
        return currentRoom;
    }

    public void clearInputs() {
        roomPassword = null;
    }

    // ---------------------------------------------------------------------------------------
    // Session hooks: what the session hands on.

    /**
     * A file-transfer or custom iq (3 result, 4 error) goes to the screen that waits for it.
     */
    public void handleIq(IqPacket iq, int type) {
        // An upload under way: the service's acceptance of the offer starts the sender, each
        // answer to a block lets the next one go, and the answer to the last one the close.
        if (queue != null && uploadStreamId != null && uploadStreamId.equals(ChatMessage.getIdSuffix(iq))) {
            if (type == 3 && ChatMessage.isFtStreamInitiation(iq)) {
                activeRequest = iq;
                uploader = new QueueSender(this);
                uploader.start();
            } else if (type == 4 && uploader == null) {
                resetSession();
            } else if (ChatMessage.isFtPacketData(iq) || type == 4) {
                synchronized (queue) {
                    if (queue.size() == 0 || type == 4) {
                        queue.removeAllElements();
                        closing = true;
                        uploader.halt();
                    }
                    queue.notify();
                }
            }
        }
        // The service took the upload's last block and its close: the screen that sent it is left
        // for the sent notice.
        if (type == 3 && ChatMessage.isFtCloseIbb(iq) && progressListener instanceof Item && ((Item) progressListener).screen == screen) {
            goBack();
            showMessage(ChatMessage.getText(RosterScreen.MESSAGES_SENT), false, false);
        }
        if (screen instanceof ServerStanzaListener) {
            ((ServerStanzaListener) screen).onStanzaReceived(iq, type);
        }
    }

    public void handleStanza(XmlElement element, int type) {
        if (screen instanceof ServerStanzaListener) {
            ((ServerStanzaListener) screen).onStanzaReceived(element, type);
        }
    }

    /**
     * A voice message the file service tells of is kept in the voicemail (store 4, counted as
     * kind 2) with its duration; a file in the inbox (store 1), announced like a message.
     */
    public void handleVoiceMessage(MessageStanza message) {
        ChatMessage record = fileRecord(message);
        ChatMessage.addRecord(4, record, ChatMessage.parseFileInfo(message, true)[4]);
        counts[2] = ChatMessage.getCount(4);
        lastNotification = 7;
        refreshView();
        showMessage(ChatMessage.formatMessage(RosterScreen.TEXT_5513, record.displayName), false, false);
    }

    public void handleFileOffer(MessageStanza message) {
        ChatMessage record = fileRecord(message);
        String text = ChatMessage.formatMessage(RosterScreen.TEXT_5591, record.displayName);
        ChatMessage.addRecord(1, record, text);
        showPanel(3);
        showMessage(text, false, false);
    }

    /**
     * The record of a file the service tells of, received now: its sender's address and the
     * contact's name, else the address.
     */
    private ChatMessage fileRecord(MessageStanza message) {
        XmlElement sender = message.getChild("file").getChild("sender");
        String jid = sender != null ? sender.getText() : message.getFrom();
        RosterItem contact = findContact(jid);
        return new ChatMessage(0, jid, contact != null ? contact.getLabel() : jid, null, false);
    }

    /**
     * Asks the file service for a stored file in-band: it opens a stream to the client and sends
     * the blocks, each acknowledged (onStanzaReceived); the bytes are kept in downloaded.
     */
    public void downloadFile(String name) {
        download = new java.io.ByteArrayOutputStream();
        downloadName = name;
        session.setListener(this);
        session.requestFileDownload(name);
    }

    /**
     * A chat message or a chat state from a contact goes to the chat screen.
     */
    public void applyChatMessage(RosterItem contact, String body, String delayStamp, int chatState) {
        ChatsScreen chats = getChatsScreen();
        if (chatState != -1 && settings.showTypingNotices) {
            chats.onChatState(contact, chatState);
        }
        if (body != null && body.length() > 0) {
            chats.appendMessageIfSet(contact, contact.getLabel(), body, delayStamp);
        }
        refreshView();
    }

    /**
     * A group-chat message for a room or group chat of the chat screen.
     */
    public void applyGroupMessage(Object item, RosterItem contact, String body, String delayStamp) {
        getChatsScreen().appendMessageIfSet(item, contact.getLabel(), body, delayStamp);
        refreshView();
    }

    /**
     * A message came back undelivered: the user is told.
     */
    public void showUndelivered(String body, boolean isError, boolean keep) {
        showMessage(body, isError, keep);
    }

    // ---------------------------------------------------------------------------------------
    // SessionListener: the session's roster listener once logged in.

    /**
     * The session's connection is gone (streamEnded: the server ended the stream): the app is marked
     * disconnected and, when it was signed in, connects again whatever screen is shown (as the
     * contact list's resetState does); each failed attempt to take it up tries again 3 s later.
     */
    public void onConnectionLost(boolean streamEnded) {
        if (connected || resuming) {
            resuming = true;
            scheduleReconnect(connected ? 500 : 3000);
        }
        connected = false;
        state = 1;
        if (contactListScreen != null) {
            contactListScreen.onNotification(1);
        }
    }

    public void onStateChanged(int value) {
        refreshView();
    }

    public void onEvent(int value) {
        refreshView();
    }

    /**
     * A presence: the contact's state follows it; a subscription request is kept as an
     * authorization request.
     */
    public void onPresence(Presence presence) {
        String from = presence.getFrom();
        if (RosterItem.extractBareJid(from).endsWith("@conference." + getDomain())) {
            onRoomPresence(presence);
            return;
        }
        if (presence.getType() == Presence.TYPE_ERROR && from.indexOf('@') == -1 && from.endsWith("." + getDomain())) {
            showUnreachable(from);
            return;
        }
        RosterItem contact = getContact(RosterItem.extractBareJid(from));
        if (presence.getType() == Presence.TYPE_SUBSCRIBE) {
            if (contact == null) {
                contact = new RosterItem(RosterItem.extractBareJid(from), null, null, null, 0, null);
            }
            // The server sends a waiting request again at each sign-in: it is kept once per
            // address, and its notice shows again.
            boolean waiting = false;
            for (int i = 0; i < authRequests.size(); i++) {
                waiting |= ((RosterItem) authRequests.elementAt(i)).isSameContact(contact);
            }
            if (!waiting) {
                authRequests.addElement(contact);
                counts[3]++;
            }
            lastNotification = 4;
        } else if (contact != null) {
            int category = contact.getCategory();
            contact.updateFromPresence(from, presence.getType(), presence.getShow(), presence.getPriority());
            contact.setResourceStatus(from, presence.getExtension());
            onContactChanged(contact);
            // "Show status messages": a changed state is noted in the contact's chat, once.
            if (settings.showStatusMessages && contact.getCategory() != category) {
                getChatsScreen().clearStatus(contact);
                getChatsScreen().appendStatus(contact);
            }
        }
        refreshView();
    }

    /**
     * A gateway (<network>.<domain>) tells with an error presence that it cannot reach its
     * network: dialog 61 with the network's name, which either key closes. Over a dialog (the
     * notice that the account was added) it waits behind it.
     */
    private void showUnreachable(String gateway) {
        String network = RosterItem.protocolLabel(gateway.substring(0, gateway.indexOf('.')));
        StatusDialog dialog = new StatusDialog(61, new RosterItem(gateway, network, null, null, 0, null), null, new StatusDialogListener() {
            public void leftKeyPressed(int mode) {
                goBack();
            }

            public void rightKeyPressed(int mode) {
                goBack();
            }

            public void onDialogTimeout(int mode) {
                goBack();
            }
        });
        openBehindDialog(dialog);
    }

    /**
     * A presence from a chat room or group chat (room@conference.<domain>/nick). The user's own
     * presence gives a chat room the user's role (ownRole) and affiliation (ownAffiliation); a room just
     * made (status 201) is set up: a group chat becomes an instant room and the group's
     * available contacts are invited, a chat room gets its configuration from the room screen.
     * Others coming and going (and one made moderator) are noted in the chat. A room that wants
     * a password leaves the chats and the room screen asks for it.
     */
    private void onRoomPresence(Presence presence) {
        String from = presence.getFrom();
        String room = from.substring(0, from.indexOf('@'));
        String nick = from.indexOf('/') == -1 ? "" : from.substring(from.indexOf('/') + 1);
        ChatsScreen chats = getChatsScreen();
        Object item = chats.findItemByName(room);
        if (item == null && currentRoom != null && currentRoom.name.toLowerCase().equals(room)) {
            item = currentRoom;
        }
        // A room may send several status codes (110 marks the user's own presence).
        String codes = "";
        XmlElement x = presence.getChild("x");
        Vector statusNodes = x == null ? null : x.getChildrenNamed("status");
        for (int i = 0; statusNodes != null && i < statusNodes.size(); i++) {
            codes += ((XmlElement) statusNodes.elementAt(i)).getAttribute("code") + " ";
        }
        Hashtable roles = (Hashtable) occupants.get(room);
        if (roles == null || nick.equals(getAccount().nickname) && presence.getType() == Presence.TYPE_UNAVAILABLE) {
            roles = new Hashtable();
            occupants.put(room, roles);
        }
        String role = String.valueOf(x == null ? null : ChatMessage.getItemRole(x));
        Object before = presence.getType() == Presence.TYPE_AVAILABLE ? roles.put(nick, role) : roles.remove(nick);
        if (ChatMessage.isReservedRoomPrompt(presence)) {
            if (chats.findItemByName(room) != null) {
                chats.setSelectedItem(item);
                chats.removeSelected(true);
            }
            if (roomScreen == null) {
                // No chat-room form led here (a kept room): the prompt alone, whose Cancel goes back.
                roomScreen = new ChatRoomScreen(8);
            }
            showScreen(roomScreen);
            roomScreen.enterRoom(room);
        } else if (nick.equals(getAccount().nickname)) {
            if (item instanceof ChatRoom && x != null && presence.getType() == Presence.TYPE_AVAILABLE) {
                ((ChatRoom) item).ownRole = ChatMessage.getItemRole(x);
                ((ChatRoom) item).ownAffiliation = ChatMessage.getItemAffiliation(x);
                // The room menu offers moderation by them.
                chats.onRefresh();
            }
            if (codes.indexOf("201") != -1 && item instanceof BuddyGroup) {
                session.createInstantRoom(room);
                RosterItem[] contacts = ((BuddyGroup) item).getAvailableContacts();
                String[] jids = new String[contacts.length];
                for (int i = 0; i < jids.length; i++) {
                    jids[i] = contacts[i].jid;
                }
                session.inviteToRoom(room, jids);
            } else if (codes.indexOf("201") != -1 && roomScreen != null) {
                showScreen(roomScreen);
                session.setListener(roomScreen);
                session.requestRoomConfig(room);
            }
        } else if (item instanceof ChatRoom) {
            if (presence.getType() == Presence.TYPE_AVAILABLE && before == null) {
                chats.appendGroupJoin((ChatRoom) item, nick);
            } else if (presence.getType() == Presence.TYPE_AVAILABLE && role.equals("moderator") && !role.equals(before)) {
                chats.appendTaggedIfSet(item, "GROUP", ChatMessage.formatMessage(RosterScreen.TXT_ROOM_USER_MODERATOR, nick));
            } else if (codes.indexOf("307") != -1) {
                chats.appendGroupKick((ChatRoom) item, nick);
            } else if (codes.indexOf("301") != -1) {
                chats.appendGroupBan((ChatRoom) item, nick);
            } else if (presence.getType() == Presence.TYPE_UNAVAILABLE) {
                chats.appendGroupLeave((ChatRoom) item, nick);
            }
        } else if (item instanceof BuddyGroup) {
            // The participant is known by its address, which the room shows (its nick may be
            // another name); a group of the contact list keeps its members as they are.
            XmlElement who = x == null ? null : x.getChild("item");
            String jid = who == null || who.getAttribute("jid") == null ? nick + "@" + getDomain() : RosterItem.extractBareJid(who.getAttribute("jid"));
            RosterItem contact = findContact(jid);
            Vector members = ((BuddyGroup) item).getContacts();
            for (int i = 0; contact == null && i < members.size(); i++) {
                if (((RosterItem) members.elementAt(i)).matchesJid(jid)) {
                    contact = (RosterItem) members.elementAt(i);
                }
            }
            if (contact == null) {
                contact = new RosterItem(jid, nick, null, null, 0, null);
            }
            boolean entered = presence.getType() == Presence.TYPE_AVAILABLE && before == null;
            if (groups.contains(item) && (entered || presence.getType() == Presence.TYPE_UNAVAILABLE)) {
                chats.appendTaggedIfSet(item, "GROUP", ChatMessage.formatMessage(entered
                        ? RosterScreen.TXT_GROUP_MEMBER_JOINED : RosterScreen.TXT_GROUP_MEMBER_LEFT, contact.label));
            } else if (entered) {
                chats.addGroupEntry((BuddyGroup) item, contact);
            } else if (presence.getType() == Presence.TYPE_UNAVAILABLE) {
                chats.removeGroupEntry(item, contact);
            }
        }
        refreshView();
    }

    /**
     * The roster: contacts go in their groups and the contact list shows them.
     */
    public void onContactsAdded(RosterItem[] contacts) {
        // An empty roster is parsed as null.
        for (int i = 0; contacts != null && i < contacts.length; i++) {
            RosterItem known = getContact(contacts[i].jid);
            if (known != null) {
                removeContact(known);
            }
            insertContact(contacts[i]);
        }
        if (settings.keepContactList) {
            // With contact sync on, the roster is kept in the record store.
            ChatMessage.saveRoster(getAllContacts());
        }
        refreshMainScreen();
    }

    /**
     * A roster push: an item with subscription "remove" (4) leaves the list, any other is added
     * or updates the one known (which keeps its presence) and puts it in its groups again.
     */
    public void onRosterPush(RosterItem[] contacts) {
        for (int i = 0; i < contacts.length; i++) {
            RosterItem known = getContact(contacts[i].jid);
            if (known != null) {
                removeContact(known);
                if (contacts[i].subscription != 4) {
                    known.setDisplayName(contacts[i].getDisplayName());
                    known.subscription = contacts[i].subscription;
                    known.subscribeRequest = contacts[i].subscribeRequest;
                    known.groups = contacts[i].groups;
                    insertContact(known);
                }
            } else if (contacts[i].subscription != 4) {
                insertContact(contacts[i]);
            }
        }
        refreshMainScreen();
    }

    /**
     * The session's attempt to connect failed (an HTTP-binding request before the stream): while a
     * lost connection is taken up it is a failed attempt, and the next one follows.
     */
    public void onConnectFailed() {
        if (resuming) {
            session.onError(null);
        }
        refreshMainScreen();
    }

    // ---------------------------------------------------------------------------------------
    // ServerStanzaListener: replies to the controller's own requests (login, profiles, room join).

    public void onStanzaReceived(XmlElement element, int type) {
        if (!(element instanceof IqPacket)) {
            return;
        }
        IqPacket iq = (IqPacket) element;
        String id = iq.getAttribute("id");
        if (type == 2 && download != null) {
            // A block of the stored file asked for: each is acknowledged; the close ends it.
            session.answerSafRequest(id, false);
            if (ChatMessage.hasDataTag(iq)) {
                byte[] block = ChatMessage.decodeBase64(ChatMessage.getDataText(iq));
                download.write(block, 0, block.length);
            } else if (ChatMessage.hasCloseTag(iq)) {
                downloaded = download.toByteArray();
                download = null;
                showMessage(ChatMessage.formatMessage(RosterScreen.TEXT_5592, downloadName), false, false);
            }
            return;
        }
        if (id != null && id.startsWith("rh-")) {
            // The roster hash asked at login: an unchanged roster comes from the record store,
            // otherwise (or on an error) from the server, and the new hash is kept.
            String hash = type == 3 ? ChatMessage.getHash(iq) : null;
            RosterItem[] stored = ChatMessage.loadRoster();
            if (hash != null && hash.equals(settings.password) && stored != null) {
                onContactsAdded(stored);
            } else {
                if (hash != null) {
                    settings.password = hash;
                    ChatMessage.saveSettings(settings);
                }
                session.requestRoster();
            }
            // The own presence goes once the roster is in place, or the contacts' come before it.
            session.sendPresence(Presence.TYPE_AVAILABLE, null, "10", settings.status);
            return;
        }
        if (ChatMessage.isTransportRegStanza(iq)) {
            if (ChatMessage.isRegistered(iq)) {
                services.addElement(iq.getFrom().substring(0, iq.getFrom().indexOf('.')));
            }
            if (++registrationAnswers == NETWORKS.length && screen instanceof StatusDialog) {
                openNew(new ChatAccountForm(19));
            }
            return;
        }
        if (ChatMessage.isBuzzStanza(iq)) {
            // The buzz went, or the service's reason why not (the contact does not take buzzes).
            String error = ChatMessage.getErrorText(iq);
            showMessage(type == 3 ? ChatMessage.getText(RosterScreen.TEXT_7005)
                    : error != null ? error : ChatMessage.getText(RosterScreen.TEXT_7006), type != 3, false);
            return;
        }
        if (ChatMessage.isInviteSendSms(iq)) {
            // The SMS invitation went (53) or not (54).
            showDialog(type == 3 ? 53 : 54, null, null, this);
            return;
        }
        if (ChatMessage.isRegisterStanza(iq)) {
            if (type == 3) {
                // The new account exists: now it signs in.
                session.sendLogin(getAccount().nickname, session.password);
            } else {
                // The name is taken (conflict) or refused: the session ends and the user is told.
                session.endSession();
                showMessage(ChatMessage.getText(ChatMessage.getErrorCondition(iq) == 8 ? RosterScreen.TEXT_6049
                        : RosterScreen.ERROR_NOT_ACCEPTABLE), true, false);
            }
            return;
        }
        if (ChatMessage.isLoginStanza(iq)) {
            if (type == 3) {
                loggedIn();
            } else {
                // The server refused the name or the password: the sign-in failed notice, and a
                // lost connection is not tried again.
                loggedIn = false;
                stopReconnect();
                session.endSession();
                showDialog(18, null, null, null, this, null);
            }
        } else if (ChatMessage.isOtherProfile(iq)) {
            if (type == 3) {
                // The profile returns to where it was asked from: 5 back, 6 contact list,
                // 7 contact list, 8 chat screen.
                UserProfile profile = ChatMessage.parseDataForm(iq);
                profile.profileContact = findContact(profileJid);
                if (profile.profileContact == null) {
                    profile.profileContact = new RosterItem(profileJid, null, null, null, 0, null);
                }
                openNew(new FormScreen(4 + profileCommand, profile, false));
            } else {
                goBack();
            }
        } else if (ChatMessage.isProfileGet(iq)) {
            if (type == 3) {
                // Own profile 5 edits it (form 2), 6 its settings (form 10), 7 the wizard (form 9).
                int formType = 2;
                if (profileCommand == 6) {
                    formType = 10;
                } else if (profileCommand == 7) {
                    formType = 9;
                }
                openNew(new FormScreen(formType, ChatMessage.parseDataForm(iq), true));
            } else {
                goBack();
            }
        } else if (ChatMessage.isDiscoverRoomUsers(iq) && currentRoom != null) {
            // The room's users are known: the room is entered and shown in the chat screen.
            // A room being created (setRoomName) that does not exist yet is entered as a new
            // instant room; its configuration follows in onRoomPresence.
            boolean creating = roomName != null;
            roomName = null;
            if (type == 3 || creating) {
                // The room joins the visited rooms, which are kept.
                getChatroomEntry().add(currentRoom);
                ChatMessage.saveVisitedRooms(getChatroomEntry().toArray());
            }
            if (type == 3) {
                if (screen != roomScreen && !history.contains(roomScreen)) {
                    // No chat-room form led here (a kept room): none asks for its password.
                    roomScreen = null;
                }
                session.enterRoom(currentRoom.name, getAccount().nickname, false, roomPassword);
                getChatsScreen().setSelectedItem(currentRoom);
                showScreen(getChatsScreen());
            } else if (creating) {
                session.enterRoom(currentRoom.name, getAccount().nickname, true, null);
            } else {
                goBack();
            }
        }
    }

    /**
     * The login succeeded: the account is stored if asked, the roster is asked for, the user is
     * available and the contact list is shown, unless the login takes up a lost connection; the
     * notice follows what is kept unread when none is set.
     */
    private void loggedIn() {
        loggedIn = true;
        connected = true;
        state = 0;
        // The roster and presences come to the controller again, not to the LoginTask.
        ChatMessage.setRosterListener(session, this);
        if (saving || newAccount) {
            ChatMessage.saveAccount(getAccount());
            saving = false;
            // The account exists: signing in again (a reconnect) registers nothing.
            newAccount = false;
        }
        refreshSettings();
        if (settings.keepContactList) {
            // Contact sync: the roster hash tells whether the stored roster is still the server's.
            session.setListener(this);
            session.requestRosterHash();
        } else {
            session.requestRoster();
            session.sendPresence(Presence.TYPE_AVAILABLE, null, "10", settings.status);
        }
        settings.online = true;
        // The size of a group call (maxParticipants, kept as handlePacket gets the answer).
        session.requestMaxConference();
        // The visited rooms are offered again in the chat-room entry.
        ChatRoom[] rooms = ChatMessage.loadVisitedRooms();
        if (rooms != null) {
            getChatroomEntry().setAll(rooms);
        }
        // The login screens are not returned to; a lost connection taken up keeps the screen
        // and the history.
        if (!resuming) {
            history.removeAllElements();
            showContactList();
            history.removeAllElements();
        }
        if (lastNotification == -1) {
            // Unread records kept from an earlier session (a restart), or the chats a reconnect's
            // reset left unshown, show their notice.
            lastNotification = unreadNotice();
        }
        resuming = false;
    }

    // ---------------------------------------------------------------------------------------
    // Host of an upload run by QueueSender: the queue of lines to send and the request it
    // belongs to.

    public static Vector getQueue(MainController host) {
        return host.queue;
    }

    public static void setQueue(MainController host, Vector queue) {
        host.queue = queue;
    }

    public static ChatMessage getStream() {
        return instance.session;
    }

    /**
     * The stream id of the upload under way: the session opens its stream with it.
     */
    public static Object currentUploadId() {
        return instance.uploadStreamId;
    }

    public static boolean isConnectionReady() {
        return connected;
    }

    public static Object getActiveRequest(MainController host) {
        return host.activeRequest;
    }

    /**
     * The address the upload's chunks go to, and the id of its stream.
     */
    public static String getServerHost(MainController host) {
        return host.serverHost;
    }

    public static String uploadIdOf(MainController host) {
        return host.uploadStreamId;
    }

    public static void onItemSent(MainController host) {
        host.sentItems++;
    }

    public static boolean isClosing(MainController host) {
        return host.closing;
    }

    /**
     * Offers a file to the recipients through the file service and queues its bytes for
     * QueueSender, in base64 blocks of 4096 bytes, the block size of the in-band stream. The
     * service's answer to the offer starts the upload (handleIq).
     */
    public void sendFile(RosterItem[] recipients, String name, byte[] data, String description, boolean voice, long duration) {
        uploadStreamId = Long.toString(System.currentTimeMillis());
        byteTotal = data.length;
        queue = new Vector();
        for (int i = 0; i < data.length; i += 4096) {
            byte[] block = new byte[Math.min(4096, data.length - i)];
            System.arraycopy(data, i, block, 0, block.length);
            queue.addElement(ChatMessage.encodeBase64(block));
        }
        session.sendFileOffer(recipients, name, Long.toString(byteTotal), description, uploadStreamId, voice, duration);
    }

    public void resetSession() {
        queue = null;
        closing = false;
        activeRequest = null;
        sentItems = 0;
        uploader = null;
    }
}
