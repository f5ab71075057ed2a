package unnamed;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Instance fields describe one item. The static members inspect XMPP stanzas and validate user
 * input.
 */
public class ChatMessage implements XmlListener, Runnable, PlayerListener, StateListener, ActionListener, ErrorListener {
    public static final int[] barColors;
    public static final Font smallFont;
    public static final int[] rms;
    public static final Font boldFont;
    public static final Font largeFont2;

    private static String[] emoticonNames;
    private static int[] indexes;
    private static boolean busy2;
    private static int cacheSize;

    private static int connectionState = 1;
    private static int counter2;
    public static int counter;

    private boolean closing;

    public Vector items;
    public String password2;
    public String displayName;
    public int recordId;
    public int requestId;
    public String address2;
    public String body;

    /**
     * names and codes grow in step, so one index pairs a name with its code. The code is null when
     * cc is absent. Exceptions are swallowed, leaving any pairs added before the failure.
     */
    public static void parseCountryList(IqPacket stanza, Vector names, Vector codes) {
        try {
            XmlElement countryListElement = stanza.getChild("countrylist");
            if (countryListElement != null) {
                Vector countries = countryListElement.getChildren();
                if (countries != null && countries.size() > 0) {
                    int count = countries.size();
                    for (int i = 0; i < count; ++i) {
                        XmlElement countryElement = (XmlElement) countries.elementAt(i);
                        String countryCode = countryElement.getAttribute("cc");
                        names.addElement(countryElement.getText());
                        codes.addElement(countryCode);
                    }
                }
            }
        } catch (Exception e) {
            // Silently ignore
        }
    }

    /**
     * Calendar months are zero-based, hence the minus one. Non-numeric input returns false. The
     * date counts only when it is not after the current instant and the year is at least 1900.
     */
    public static boolean isValidDate(String day, String month, String year) {
        try {
            int dayOfMonth = Integer.parseInt(day);
            int monthOfYear = Integer.parseInt(month) - 1;
            int yearValue = Integer.parseInt(year);
            Calendar selectedDate = Calendar.getInstance();
            selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            selectedDate.set(Calendar.MONTH, monthOfYear);
            selectedDate.set(Calendar.YEAR, yearValue);
            return !selectedDate.after(Calendar.getInstance()) && yearValue >= 1900;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Parts are compared as numbers, so "2.10.0" is newer than "2.9.5". Equal versions return
     * false. A missing part or non-numeric text throws, and that is reported as false.
     */
    public static boolean isNewerVersion(String newVersion, String existingVersion) {
        try {
            String[] newParts = splitString(newVersion, '.');
            String[] existingParts = splitString(existingVersion, '.');
            int newMajor = Integer.parseInt(newParts[0]);
            int existingMajor = Integer.parseInt(existingParts[0]);
            if (newMajor > existingMajor) {
                return true;
            } else if (newMajor == existingMajor) {
                // The minor and patch parts are only read when the higher parts tie. "3.0"
                // therefore compares fine against "2.9.9" but fails against "3.0.1".
                int newMinor = Integer.parseInt(newParts[1]);
                int existingMinor = Integer.parseInt(existingParts[1]);
                if (newMinor > existingMinor) {
                    return true;
                } else if (newMinor == existingMinor) {
                    int newPatch = Integer.parseInt(newParts[2]);
                    int existingPatch = Integer.parseInt(existingParts[2]);
                    return newPatch > existingPatch;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    // Paging state codes: 0 more pages follow, 3 last page reached, 4 middle page, 5 everything shown
    public static int getPagingStatus(XmlElement resultElement, int increment) {
        XmlElement setElement = resultElement.getChild("set");
        try {
            if (setElement == null) {
                return 5;
            }
            XmlElement firstElement = setElement.getChild("first");
            if (firstElement == null) {
                return 5;
            }
            String firstIndex = firstElement.getAttribute("index");
            XmlElement countElement = setElement.getChild("count");
            if (countElement == null) {
                return 5;
            }
            String totalCount = countElement.getText();
            // Only an exact match with the total counts as the end. With index 0, increment 10 and
            // total 25 the result is 0. With index 20, increment 5 and total 25 it is 3. With
            // index 10, increment 10 and total 25 it is 4. With index 0, increment 25 and total 25
            // it is 5.
            int nextPosition = Integer.parseInt(firstIndex) + increment;
            if (Integer.parseInt(firstIndex) == 0 && nextPosition < Integer.parseInt(totalCount)) {
                return 0;
            } else if (Integer.parseInt(firstIndex) == 0 && nextPosition == Integer.parseInt(totalCount)) {
                return 5;
            } else if (Integer.parseInt(firstIndex) != 0 && nextPosition == Integer.parseInt(totalCount)) {
                return 3;
            } else {
                return 4;
            }
        } catch (NumberFormatException e) {
            return 5;
        }
    }

    public static int[] getPagingRange(XmlElement resultElement) {
        XmlElement setElement = resultElement.getChild("set");
        if (setElement != null) {
            XmlElement firstElement = setElement.getChild("first");
            if (firstElement != null) {
                String firstIndex = firstElement.getAttribute("index");
                XmlElement countElement = setElement.getChild("count");
                if (countElement != null) {
                    String totalCount = countElement.getText();
                    try {
                        // The first position is made one-based. Index 20 with count 45 gives {21,
                        // 45}. Any missing element or unparsable number gives {0, 0}.
                        return new int[] { Integer.parseInt(firstIndex) + 1, Integer.parseInt(totalCount) };
                    } catch (NumberFormatException e) {
                        return new int[] { 0, 0 };
                    }
                }
            }
        }
        return new int[] { 0, 0 };
    }

    /**
     * The text is taken from query, then nimbuzz, then tagName. It is null if any level is missing
     * or any exception occurs.
     */
    public static String getQueryValue(IqPacket iqStanza, String tagName) {
        try {
            XmlElement queryElement = iqStanza.getChild("query");
            if (queryElement != null) {
                XmlElement nimbuzzElement = queryElement.getChild("nimbuzz");
                if (nimbuzzElement != null) {
                    XmlElement tagElement = nimbuzzElement.getChild(tagName);
                    if (tagElement != null) {
                        return tagElement.getText();
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getBodyChildText(IqPacket iqStanza, String tagName) {
        try {
            XmlElement queryElement = iqStanza.getQuery();
            if (queryElement != null) {
                XmlElement tagElement = queryElement.getChild(tagName);
                if (tagElement != null) {
                    return tagElement.getText();
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The rp attribute wins when present. Only when it is absent is the child element's text used.
     * result is never anything but null, so any exception yields null.
     */
    public static String getRpInitiator(IqPacket iqStanza) {
        String result = null;
        try {
            XmlElement rpElement = iqStanza.getChild("rp");
            if (rpElement != null) {
                String initiatorAttr = rpElement.getAttribute("initiator");
                if (initiatorAttr == null) {
                    result = initiatorAttr;
                    XmlElement initiatorElement = rpElement.getChild("initiator");
                    if (initiatorElement != null) {
                        return initiatorElement.getText();
                    }
                }
                return initiatorAttr;
            } else {
                return null;
            }
        } catch (Exception e) {
            return result;
        }
    }

    public static String getRpRecipient(IqPacket iqStanza) {
        String result = null;
        try {
            XmlElement rpElement = iqStanza.getChild("rp");
            if (rpElement != null) {
                String recipientAttr = rpElement.getAttribute("recipient");
                if (recipientAttr == null) {
                    result = recipientAttr;
                    XmlElement recipientElement = rpElement.getChild("recipient");
                    if (recipientElement != null) {
                        return recipientElement.getText();
                    }
                }
                return recipientAttr;
            } else {
                return null;
            }
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * The type attribute on rp itself is tried first. Without it, the recipient child's own type
     * attribute is returned.
     */
    public static String getRpRecipientType(IqPacket iqStanza) {
        String result = null;
        try {
            XmlElement rpElement = iqStanza.getChild("rp");
            if (rpElement != null) {
                String typeAttr = rpElement.getAttribute("type");
                if (typeAttr == null) {
                    result = typeAttr;
                    XmlElement recipientElement = rpElement.getChild("recipient");
                    if (recipientElement != null) {
                        return recipientElement.getAttribute("type");
                    }
                }
                return typeAttr;
            } else {
                return null;
            }
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * This reads the same rp type attribute as the recipient variant. It differs only when that
     * attribute is absent, falling back to the initiator child's type.
     */
    public static String getRpInitiatorType(IqPacket iqStanza) {
        String result = null;
        try {
            XmlElement rpElement = iqStanza.getChild("rp");
            if (rpElement != null) {
                String typeAttr = rpElement.getAttribute("type");
                if (typeAttr == null) {
                    result = typeAttr;
                    XmlElement initiatorElement = rpElement.getChild("initiator");
                    if (initiatorElement != null) {
                        return initiatorElement.getAttribute("type");
                    }
                }
                return typeAttr;
            } else {
                return null;
            }
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Surrounding whitespace is trimmed. A null text passes through as null.
     */
    public static String getEmail(IqPacket iqStanza) {
        XmlElement queryElement = iqStanza.getChild("query");
        if (queryElement != null) {
            XmlElement emailElement = queryElement.getChild("email");
            if (emailElement != null) {
                String emailText = emailElement.getText();
                if (emailText != null) {
                    emailText = emailText.trim();
                }
                return emailText;
            }
        }
        return null;
    }

    /**
     * Returns 0 when si, file or size is absent. A malformed size is not caught: Long.parseLong
     * throws NumberFormatException to the caller.
     */
    public static long getFileSize(IqPacket iqStanza) {
        XmlElement profileElement = iqStanza.getChild("si");
        if (profileElement != null) {
            XmlElement fileElement = profileElement.getChild("file");
            if (fileElement != null) {
                String sizeAttr = fileElement.getAttribute("size");
                if (sizeAttr != null) {
                    return Long.parseLong(sizeAttr);
                }
            }
        }
        return 0;
    }

    /**
     * Returns -1 when x, status or code is absent. A non-numeric code propagates
     * NumberFormatException.
     */
    public static int getStatusCode(Presence presenceStanza) {
        XmlElement xElement = presenceStanza.getChild("x");
        if (xElement != null) {
            XmlElement statusElement = xElement.getChild("status");
            if (statusElement != null) {
                String codeAttr = statusElement.getAttribute("code");
                if (codeAttr != null) {
                    return Integer.parseInt(codeAttr);
                }
            }
        }
        return -1;
    }

    /**
     * A prefix match, so namespaces extending the base muc one, such as its #user form, also
     * count.
     */
    public static boolean isMucNamespace(Presence presenceStanza) {
        XmlElement xElement = presenceStanza.getChild("x");
        if (xElement != null) {
            String namespace = xElement.getAttribute("xmlns");
            if (namespace != null) {
                return namespace.startsWith("http://jabber.org/protocol/muc");
            }
        }
        return false;
    }

    public static boolean isRosterHash(IqPacket iqStanza) {
        XmlElement queryElement = iqStanza.getQuery();
        if (queryElement != null) {
            String xmlnsAttr = queryElement.getAttribute("xmlns");
            return xmlnsAttr != null && xmlnsAttr.equals("http://nimbuzz.com/protocols/rosterhash");
        }
        return false;
    }

    public static boolean isRosterResult(IqPacket iqStanza) {
        XmlElement queryElement = iqStanza.getQuery();
        if (queryElement != null) {
            return queryElement.getAttribute("xmlns").equals("jabber:iq:roster");
        }
        return false;
    }

    public static boolean isRpResult(IqPacket iqStanza) {
        if (iqStanza.getAttribute("type").equals("result")) {
            XmlElement rpElement = iqStanza.getChild("rp");
            if (rpElement != null) {
                return rpElement.getAttribute("xmlns").equals("http://nimbuzz.com/protocol/rp");
            }
        }
        return false;
    }

    public static boolean isFileTransfer(Message messageStanza2) {
        XmlElement fileElement = messageStanza2.getChild("file");
        if (fileElement == null || !fileElement.getAttribute("xmlns").equals("http://jabber.org/protocol/si/profile/file-transfer")) {
            return false;
        }
        return true;
    }

    public static boolean isUsersToBanList(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_UsersToBan_List")) {
            return false;
        }
        return true;
    }

    public static boolean isNonModeratorUsersList(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_NonModerator_Users_List")) {
            return false;
        }
        return true;
    }

    public static boolean isPlDelete(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_PL_Delete")) {
            return false;
        }
        return true;
    }

    public static boolean isUpdateEmail(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_UpdateEmail")) {
            return false;
        }
        return true;
    }

    public static boolean isSearchRooms(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_SearchRooms")) {
            return false;
        }
        return true;
    }

    public static boolean isRequestRoomConfigForm(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_RequestRoomConfigForm")) {
            return false;
        }
        return true;
    }

    public static boolean isBannedUsersList(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_Banned_Users_List")) {
            return false;
        }
        return true;
    }

    public static boolean isInviteSendSms(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_Invite_SendSMS")) {
            return false;
        }
        return true;
    }

    public static boolean isCustomContent(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_CustomContent")) {
            return false;
        }
        return true;
    }

    public static boolean isUsersToKickList(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_UsersToKick_List")) {
            return false;
        }
        return true;
    }

    public static boolean isPlUpload(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_PL_Upload")) {
            return false;
        }
        return true;
    }

    public static boolean isGetRegistration(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_GetRegistration")) {
            return false;
        }
        return true;
    }

    public static boolean isPlDownload(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_PL_Download")) {
            return false;
        }
        return true;
    }

    public static boolean isSubmitRoomConfigForm(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_SubmitRoomConfigForm")) {
            return false;
        }
        return true;
    }

    public static boolean isServiceDiscovery(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_ServiceDiscovery")) {
            return false;
        }
        return true;
    }

    public static boolean isDiscoverRoomUsers(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_DiscoverRoomUsers")) {
            return false;
        }
        return true;
    }

    /**
     * The file-transfer ids match by prefix, so ids carrying a suffix still match. The other id
     * checks require the exact string.
     */
    public static boolean isFtStoreFileList(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.startsWith("Nimbuzz_FT_StoreFileList")) {
            return false;
        }
        return true;
    }

    public static boolean isFtDeleteFile(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.startsWith("Nimbuzz_FT_DeleteFile")) {
            return false;
        }
        return true;
    }

    public static boolean isFtForward(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.startsWith("Nimbuzz_FT_Forward")) {
            return false;
        }
        return true;
    }

    public static boolean isFtGetFileLink(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.startsWith("Nimbuzz_FT_GetFileLink")) {
            return false;
        }
        return true;
    }

    public static boolean isFtInitIbb(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.startsWith("Nimbuzz_FT_InitIBB")) {
            return false;
        }
        return true;
    }

    public static boolean isFtCloseIbb(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.startsWith("Nimbuzz_FT_CloseIBB")) {
            return false;
        }
        return true;
    }

    public static boolean isFtPacketData(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.startsWith("Nimbuzz_FT_PacketData")) {
            return false;
        }
        return true;
    }

    public static boolean isFtStreamInitiation(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.startsWith("Nimbuzz_FT_StreamInitiation")) {
            return false;
        }
        return true;
    }

    public static boolean isSearchContacts(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_SearchContacts")) {
            return false;
        }
        return true;
    }

    public static boolean isGetProfileSet(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        // && binds tighter than ||. The result is false when the id is null or matches none of the
        // three names.
        if (idAttr == null || !idAttr.equals("Nimbuzz_GetProfile_Set") && !idAttr.equals("Nimbuzz_GetProfileWizard_Set") && !idAttr.equals("Nimbuzz_GetProfileSettings_Set")) {
            return false;
        }
        return true;
    }

    public static boolean isProfileGet(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_Profile_Get") && !idAttr.equals("Nimbuzz_ProfileWizard_Get") && !idAttr.equals("Nimbuzz_ProfileSettings_Get")) {
            return false;
        }
        return true;
    }

    public static boolean isOtherProfile(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_OtherProfile") && !idAttr.equals("Nimbuzz_OtherProfileFromSearch") && !idAttr.equals("Nimbuzz_OtherProfileFromRequest") && !idAttr.equals("Nimbuzz_OtherProfileFromChatRoom")) {
            return false;
        }
        return true;
    }

    public static boolean isInviteLang(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_Invite_Lang") && !idAttr.equals("Nimbuzz_Invite_Lang_PL")) {
            return false;
        }
        return true;
    }

    public static boolean isMaxConference(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null) {
            return false;
        }
        return idAttr.equals("Nimbuzz_MaxConference");
    }

    /**
     * The outcome rests only on messageBody containing type="terminate". A null messageBody throws
     * NullPointerException.
     */
    public static boolean isTerminateMessage(ChatMessage messageStanza2, String messageBody) {
        String bodyText = messageStanza2.body;
        if (messageBody.indexOf("type=\"terminate\"") != -1) {
            return true;
        }
        return false;
    }

    /**
     * A case-sensitive substring match on password2. A null password2 always gives false.
     */
    public boolean containsSearchText(String searchText) {
        if (password2 != null) {
            if (password2.indexOf(searchText) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the item at that index has requestId 2. An out-of-range index throws.
     */
    public boolean isOnlineAt(int index) {
        ChatMessage messageAtIndex = (ChatMessage) items.elementAt(index);
        if (messageAtIndex.requestId == 2) {
            return true;
        }
        return false;
    }

    /**
     * The argument indexes items, and that item's recordId picks the icon. Several codes share one
     * icon, and codes 0 to 10 follow the order of getEmoticonInfo. Any other code yields null.
     */
    public Image getEmoticonImage(int emoticonId) {
        ChatMessage messageItem = (ChatMessage) items.elementAt(emoticonId);
        switch (messageItem.recordId) {
            case 0:
            case 11:
                return getCachedIcon("smile");
            case 1:
            case 12:
                return getCachedIcon("wink");
            case 2:
            case 13:
                return getCachedIcon("laugh");
            case 3:
            case 14:
                return getCachedIcon("sad");
            case 4:
            case 15:
            case 16:
            case 17:
                return getCachedIcon("tongue");
            case 5:
            case 18:
            case 19:
                return getCachedIcon("angry");
            case 6:
            case 20:
            case 21:
            case 22:
                return getCachedIcon("confused");
            case 7:
            case 23:
            case 24:
                return getCachedIcon("crying");
            case 8:
            case 25:
            case 30:
            case 31:
                return getCachedIcon("evil");
            case 9:
            case 26:
            case 27:
            case 28:
                return getCachedIcon("surprised");
            case 10:
            case 29:
                return getCachedIcon("speechless");
            default:
                return null;
        }
    }

    public static String[] getEmoticonInfo(int emoticonIndex) {
        switch (emoticonIndex) {
            case 0:
                return new String[] { getText(TextIds.SMILE), "smile" };
            case 1:
                return new String[] { getText(TextIds.WINK), "wink" };
            case 2:
                return new String[] { getText(TextIds.LAUGH), "laugh" };
            case 3:
                return new String[] { getText(TextIds.SAD), "sad" };
            case 4:
                return new String[] { getText(TextIds.TONGUE), "tongue" };
            case 5:
                return new String[] { getText(TextIds.ANGRY), "angry" };
            case 6:
                return new String[] { getText(TextIds.CONFUSED), "confused" };
            case 7:
                return new String[] { getText(TextIds.CRYING), "crying" };
            case 8:
                return new String[] { getText(TextIds.EVIL), "evil" };
            case 9:
                return new String[] { getText(TextIds.SURPRISED), "surprised" };
            case 10:
                return new String[] { getText(TextIds.SPEECHLESS), "speechless" };
            default:
                return null;
        }
    }

    public static String getEmoticonName(int index) {
        // The names are built once on first use and reused afterwards. The valid index range is 0
        // to 11, and anything outside it throws ArrayIndexOutOfBoundsException.
        if (emoticonNames == null) {
            emoticonNames = new String[12];
            emoticonNames[0] = getText(TextIds.EMOTICON_NAME_0);
            emoticonNames[1] = getText(TextIds.EMOTICON_NAME_1);
            emoticonNames[2] = getText(TextIds.EMOTICON_NAME_2);
            emoticonNames[3] = getText(TextIds.EMOTICON_NAME_3);
            emoticonNames[4] = getText(TextIds.EMOTICON_NAME_4);
            emoticonNames[5] = getText(TextIds.EMOTICON_NAME_5);
            emoticonNames[6] = getText(TextIds.EMOTICON_NAME_6);
            emoticonNames[7] = getText(TextIds.EMOTICON_NAME_7);
            emoticonNames[8] = getText(TextIds.EMOTICON_NAME_8);
            emoticonNames[9] = getText(TextIds.EMOTICON_NAME_9);
            emoticonNames[10] = getText(TextIds.EMOTICON_NAME_10);
            emoticonNames[11] = getText(TextIds.EMOTICON_NAME_11);
        }
        return emoticonNames[index];
    }

    public static boolean isFileTransferStanza(IqPacket iqStanza) {
        // The store-file-list check is not part of this test.
        if (isFtDeleteFile(iqStanza) || isFtGetFileLink(iqStanza) || isFtStreamInitiation(iqStanza) || isFtInitIbb(iqStanza) || isFtPacketData(iqStanza) || isFtCloseIbb(iqStanza) || isFtForward(iqStanza)) {
            return true;
        }
        return false;
    }

    /**
     * Any space, quote, ampersand, apostrophe, slash, colon, angle bracket or '@' rejects the
     * input. An empty string passes, and null throws NullPointerException.
     */
    public static boolean hasNoSpecialChars(String input) {
        int length = input.length();
        for (int i = 0; i < length; ++i) {
            char currentChar = input.charAt(i);
            if (currentChar == ' ' || currentChar == '\"' || currentChar == '&' || currentChar == '\'' || currentChar == '/' || currentChar == ':' || currentChar == '<' || currentChar == '>' || currentChar == '@') {
                return false;
            }
        }
        return true;
    }

    /**
     * Only ASCII letters, digits, '.' and '@' are allowed. A null input passes, as does an empty
     * one.
     */
    public static boolean isValidJidChars(String input) {
        if (input != null) {
            int length = input.length();
            for (int i = 0; i < length; ++i) {
                char currentChar = input.charAt(i);
                if ((currentChar < '0' || currentChar > '9') && (currentChar < 'A' || currentChar > 'Z') && (currentChar < 'a' || currentChar > 'z') && currentChar != '.' && currentChar != '@') {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * This uses the same character set as isValidJidChars but without '@'. A null name throws
     * NullPointerException.
     */
    public static boolean isValidDomain(String domainName) {
        int length = domainName.length();
        for (int i = 0; i < length; ++i) {
            char currentChar = domainName.charAt(i);
            if ((currentChar < '0' || currentChar > '9') && (currentChar < 'A' || currentChar > 'Z') && (currentChar < 'a' || currentChar > 'z') && currentChar != '.') {
                return false;
            }
        }
        return true;
    }

    // Entries have the form "<code> <name>"; returns the code of the first name starting with the key
    public static int lookupCode(String[] options, String searchKey) {
        if (searchKey != null) {
            for (int i = 0; i < options.length; ++i) {
                int separatorIndex = options[i].indexOf(" ");
                if (separatorIndex != -1) {
                    // The code is parsed before the name is tested. A non-numeric code in any
                    // earlier entry throws NumberFormatException, even when that entry would not
                    // match.
                    int code = Integer.parseInt(options[i].substring(0, separatorIndex));
                    // The match is a case-insensitive prefix on the name. With "44 United
                    // Kingdom", the key "uni" returns 44. Entries without a space are skipped, and
                    // -1 means no match or a null key.
                    if (options[i].substring(separatorIndex + 1).toLowerCase().startsWith(searchKey.toLowerCase())) {
                        return code;
                    }
                }
            }
        }
        return -1;
    }

    public static byte[] decodeBase64(String encodedData) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int i = 0;
        int dataLength = encodedData.length();
        while (true) {
            // Skip whitespace before each group of four characters
            while (i < dataLength && encodedData.charAt(i) <= ' ') {
                ++i;
            }
            if (i == dataLength) {
                break;
            }
            // Each group of four characters packs 6-bit values into 24 bits, written as up to
            // three bytes. Values 19, 22, 5 and 46 give 0x4D616E, written as 77, 97 and 110.
            int decodedValue = (base64Value(encodedData.charAt(i)) << 18) + (base64Value(encodedData.charAt(i + 1)) << 12) + (base64Value(encodedData.charAt(i + 2)) << 6) + base64Value(encodedData.charAt(i + 3));
            outputStream.write(decodedValue >> 16 & 255);
            // Padding is detected by the character itself. '=' in the third position ends decoding
            // after one byte, and in the fourth after two. No later group is read.
            if (encodedData.charAt(i + 2) == '=') {
                break;
            }
            outputStream.write(decodedValue >> 8 & 255);
            if (encodedData.charAt(i + 3) == '=') {
                break;
            }
            // The index advances before the third byte is written. Only the bytes already taken
            // from decodedValue depend on it, so the order has no effect.
            i += 4;
            outputStream.write(decodedValue & 255);
        }
        return outputStream.toByteArray();
    }
}
