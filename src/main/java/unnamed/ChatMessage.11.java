package unnamed;

import com.nimbuzz.Nimbuzz;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class ChatMessage implements Runnable, PlayerListener, StateListener, Renderable, ErrorListener, XmlListener {
   public static final Font largeFont2;
   public int requestId;
   private RosterListener account;
   private Image icon;
   private static Hashtable attributeCache;
   private ChatMessage parent;
   public String displayName;
   public boolean autoLogin;
   public boolean busy;
   public String sessionId;
   public String body;
   private Timer pollTimer;
   public static int displayIndex;
   public String address;
   private static Vector keywords;
   private boolean aborted;
   private static boolean connected;
   private static int pendingCount;
   public int recordId;
   private QueueWorker backoff;
   public String address2;
   private static int cacheSize;
   private static int retryCount;
   private static int blockIndexes[];
   public String nickname;
   public static final int[] displayHeights;
   public static final int[] barColors;
   public String password2;
   private static boolean busy2;
   public long timestamp;
   public Vector items;
   private static int connectionState = 1;
   private static int counter2;
   public static boolean enabledFlags[];
   public int duration;
   private static boolean playing;
   public static int counter;
   private XmppConnection transport;
   private XmppConnection activeTransport;
   public int bytesReceived;
   public static final Font largeFont;
   public static final Font smallFont3;
   public static final Font boldFont;
   public static final Font smallFont2;
   public static final char[] base64Alphabet;
   public static String lastError;
   private static MainController session;
   private static boolean initialized;
   public static int barHeight;
   public static String defaultLocale;

   public int lookupIndex(int index, String name, boolean useBarColor) {
      // The returned value comes from displayHeights, or from barColors when useBarColor is set.
      // The slot is taken from a stored key's flags or from findIndex.
      if(this.items == null) {
         this.items = new Vector();
         this.resetSentFlags();
         int slot = this.findIndex(index, name);
         return !useBarColor?displayHeights[slot]:barColors[slot];
      } else {
         NameKey key = new NameKey(this, index, name);
         if(this.items.contains(key)) {
            int position = this.items.indexOf(key);
            NameKey existing = (NameKey)this.items.elementAt(position);
            return useBarColor?barColors[existing.flags]:displayHeights[existing.flags];
         } else {
            int slot = this.findIndex(index, name);
            return !useBarColor?displayHeights[slot]:barColors[slot];
         }
      }
   }

   public void removeEntry(int index) {
      if(this.items != null) {
         int i;
         for(i = 0; i < this.items.size(); ++i) {
            NameKey key = (NameKey)this.items.elementAt(i);
            if(key.index == index) {
               this.items.removeElementAt(i);
            }
         }

         this.resetSentFlags();

         // Entries above the removed index move down by one so they stay aligned with the list.
         // For example, removing 3 turns index 5 into 4.
         for(i = 0; i < this.items.size(); ++i) {
            NameKey key = (NameKey)this.items.elementAt(i);
            if(key.index > index) {
               --key.index;
               this.items.setElementAt(key, i);
            }

            // Clears the enabled flag for the slot of every remaining entry, not only the shifted
            // ones.
            if(enabledFlags[key.flags]) {
               enabledFlags[key.flags] = false;
            }
         }
      }

   }

   public static void copyContacts(Vector source, Vector target) {
      if(source != null) {
         for(int i = 0; i < source.size(); ++i) {
            // Every element must be a ChatMessage, or the cast throws. A null source leaves target
            // unchanged.
            target.addElement((ChatMessage)source.elementAt(i));
         }
      }

   }

   /**
    * Never returns null. The vector is empty when the query, the templates or the languages are
    * absent.
    */
   public static Vector parseLanguages(IqPacket packet) {
      XmlElement query = packet.getQuery();
      Vector languages = new Vector();
      if(query != null) {
         Vector templates = query.getChildrenNamed("template");
         if(templates != null) {
            XmlElement template = null;

            // Stops at the first template whose type is "sms". If none matches, the loop ends with
            // the last template, and its languages are used.
            for(int i = 0; i < templates.size(); ++i) {
               template = (XmlElement)templates.elementAt(i);
               if(template.getAttribute("type").toLowerCase().equals("sms")) {
                  break;
               }
            }

            if(template != null) {
               Vector languageElements = template.getChildrenNamed("language");
               if(languageElements != null) {
                  for(int i = 0; i < languageElements.size(); ++i) {
                     XmlElement language = (XmlElement)languageElements.elementAt(i);
                     // Each entry is a two-element array of {ISO 639-3 code, ISO 639-3 name}.
                     String[] entry = new String[]{language.getAttribute("iso_639_3_code"), language.getAttribute("iso_639_3_name")};
                     languages.addElement(entry);
                  }

                  return languages;
               }
            }
         }
      }

      return languages;
   }

   public static Feedback parseDataForm(IqPacket packet) {
      Feedback result = new Feedback(false, false);
      XmlElement profile = packet.getChild("profile");
      if(profile != null) {
         XmlElement form = profile.getChild("x");
         if(form != null) {
            Vector fields = form.getChildren();
            if(fields != null) {
               for(int i = 0; i < fields.size(); ++i) {
                  XmlElement field = (XmlElement)fields.elementAt(i);
                  String name = field.getAttribute("var");
                  XmlElement value = field.getChild("value");
                  if(value != null) {
                     String text = value.getText();
                     if(text != null) {
                        result.addField(name, text);
                     }
                  }
               }
            }
         }
      }

      return result;
   }

   public static ChatMessage[] parseBuzzes(IqPacket packet) {
      XmlElement buzz = packet.getChild("buzz");
      if(buzz != null) {
         Vector children = buzz.getChildren();
         if(children != null) {
            int count = children.size();
            // One slot per child. A null child leaves its slot null, and every non-null child must
            // carry an "x" element.
            ChatMessage[] buzzes = new ChatMessage[count];

            for(int i = 0; i < count; ++i) {
               XmlElement child = (XmlElement)children.elementAt(i);
               if(child != null) {
                  String from = child.getAttribute("from");
                  XmlElement extension = child.getChild("x");
                  String stamp = extension.getAttribute("stamp");
                  String id = extension.getAttribute("id");
                  buzzes[i] = new ChatMessage(0, from, from, stamp, id, false);
               }
            }

            return buzzes;
         }
      }

      return null;
   }

   /**
    * Returns null rather than an empty array when there are no items. With inExtension, the items
    * come from the query's "x" child.
    */
   public static XmlElement[] getItems(IqPacket packet, boolean inExtension) {
      XmlElement parentElement = packet.getQuery();
      if(inExtension) {
         parentElement = parentElement.getChild("x");
      }

      if(parentElement != null) {
         Vector itemElements = parentElement.getChildrenNamed("item");
         if(itemElements != null) {
            int count = itemElements.size();
            if(count > 0) {
               XmlElement[] result = new XmlElement[count];

               for(int i = 0; i < count; ++i) {
                  result[i] = (XmlElement)itemElements.elementAt(i);
               }

               return result;
            }
         }
      }

      return null;
   }

   public static String[] parseFileInfo(Message message, boolean withExtras) {
      XmlElement file = message.getChild("file");
      if(file != null) {
         String from = message.getAttribute("from");
         String name = file.getAttribute("name");
         String size = file.getAttribute("size");
         XmlElement descElement = file.getChild("desc");
         String description = null;
         if(descElement != null) {
            description = descElement.getText();
         }

         String[] info;
         if(!withExtras) {
            // Layout: [name, size, description or "", from]. When withExtras is set, [duration,
            // timestamp] follow and stay null if there is no "x" form.
            info = new String[]{name, size, description != null?description:"", from};
         } else {
            info = new String[]{name, size, description != null?description:"", from, null, null};
            XmlElement extension = file.getChild("x");
            if(extension != null) {
               Hashtable fields = parseFields(extension);
               if(fields != null) {
                  info[4] = (String)fields.get("duration");
                  info[5] = (String)fields.get("timestamp");
               }
            }
         }

         return info;
      } else {
         return null;
      }
   }

   public static String[] getResources(IqPacket packet) {
      XmlElement[] itemElements = getItems(packet, false);
      if(itemElements != null) {
         String[] resources = new String[itemElements.length];

         for(int i = 0; i < itemElements.length; ++i) {
            String jid = itemElements[i].getAttribute("jid");
            // Adding 1 makes start 0 when there is no slash. For example, "a@b/res" gives "res",
            // and a jid without a slash gives "".
            int start = jid.indexOf("/") + 1;
            if(start > 0) {
               resources[i] = jid.substring(start);
            } else {
               resources[i] = "";
            }
         }

         return resources;
      } else {
         return null;
      }
   }

   private static String[] getUserNames(IqPacket packet) {
      XmlElement[] itemElements = getItems(packet, false);
      if(itemElements != null) {
         String[] userNames = new String[itemElements.length];

         for(int i = 0; i < itemElements.length; ++i) {
            String jid = itemElements[i].getAttribute("jid");
            // Requiring at > 0 means a jid starting with "@" gives "" too. For example, "bob@host"
            // gives "bob".
            int at = jid.indexOf("@");
            if(at > 0) {
               userNames[i] = jid.substring(0, at);
            } else {
               userNames[i] = "";
            }
         }

         return userNames;
      } else {
         return null;
      }
   }

   public static Vector getJids(IqPacket packet) {
      XmlElement[] itemElements = getItems(packet, false);
      if(itemElements != null) {
         Vector jids = new Vector();

         for(int i = 0; i < itemElements.length; ++i) {
            String jid = itemElements[i].getAttribute("jid");
            // Null or empty jids are skipped, so the vector can be shorter than the item count.
            if(jid != null && jid.length() > 0) {
               jids.addElement(jid);
            }
         }

         return jids;
      } else {
         return null;
      }
   }

   public static Vector toContacts(Vector source) {
      Vector contacts = new Vector();
      if(source != null) {
         for(int i = 0; i < source.size(); ++i) {
            Contact3 entry = (Contact3)source.elementAt(i);
            ChatMessage contact = new ChatMessage(0, entry.jid, entry.label, null, false);
            contact.bytesReceived = 5;
            contacts.addElement(contact);
         }
      }

      return contacts;
   }

   public static Vector getSmileys(boolean extended) {
      Vector smileys = new Vector();
      String text = ":) ;) :D :( :P :@ :s :\'( >:) :o :|";
      if(extended) {
         text = ":) ;) :D :( :P :@ :s :\'( >:) :o :| :-) ;-) :d :-( :-P :p :-p :-@ >( :-s :S :-S ;( ;-( >:D :-o :O :-O :-| >) >D";
      }

      int start = 0;
      // Splits on single spaces. The token after the last space is added separately below.
      for(int end; (end = text.indexOf(" ", start)) != -1; start = end + 1) {
         smileys.addElement(text.substring(start, end));
      }

      String last = text.substring(start);
      if(last != null && !last.trim().equals("")) {
         smileys.addElement(last);
      }

      // Only the extended list is stored in keywords. It begins with the same eleven tokens as the
      // basic list.
      if(extended) {
         keywords = smileys;
      }

      return smileys;
   }

   public static String formatDate(long millis) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date(millis));
      // Calendar fields: 5 is DAY_OF_MONTH, 2 is MONTH (zero-based, hence the +1) and 1 is YEAR.
      // The output looks like DD-MM-YYYY in the default zone.
      String day = String.valueOf(calendar.get(5));
      if(day.length() == 1) {
         day = new StringBuffer().append("0").append(day).toString();
      }

      String month = String.valueOf(calendar.get(2) + 1);
      if(month.length() == 1) {
         month = new StringBuffer().append("0").append(month).toString();
      }

      String year = String.valueOf(calendar.get(1));
      return new StringBuffer().append(day).append("-").append(month).append("-").append(year).toString();
   }

   public static String formatTime(long millis) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date(millis));
      // Field 11 is HOUR_OF_DAY on a 24-hour clock and 12 is MINUTE, giving HH:MM.
      String hour = String.valueOf(calendar.get(11));
      if(hour.length() == 1) {
         hour = new StringBuffer().append("0").append(hour).toString();
      }

      String minute = String.valueOf(calendar.get(12));
      if(minute.length() == 1) {
         minute = new StringBuffer().append("0").append(minute).toString();
      }

      return new StringBuffer().append(hour).append(":").append(minute).toString();
   }

   public static String formatDateTime(long millis) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date(millis));
      String day = String.valueOf(calendar.get(5));
      if(day.length() == 1) {
         day = new StringBuffer().append("0").append(day).toString();
      }

      String month = String.valueOf(calendar.get(2) + 1);
      if(month.length() == 1) {
         month = new StringBuffer().append("0").append(month).toString();
      }

      String year = String.valueOf(calendar.get(1));
      String hour = String.valueOf(calendar.get(11));
      if(hour.length() == 1) {
         hour = new StringBuffer().append("0").append(hour).toString();
      }

      String minute = String.valueOf(calendar.get(12));
      if(minute.length() == 1) {
         minute = new StringBuffer().append("0").append(minute).toString();
      }

      // The output looks like YYYYMMDDTHH:MM, with no separators in the date part.
      return new StringBuffer().append(year).append(month).append(day).append("T").append(hour).append(":").append(minute).toString();
   }

   /**
    * Reads fixed character positions, so the input must have at least 16 characters laid out as
    * YYYY?MM?DD?HH?MM; the separator characters are never checked.
    */
   public static String[] parseIsoDateTime(String value) {
      String[] result = new String[2];

      try {
         String yearText = value.substring(0, 4);
         String monthText = value.substring(5, 7);
         String dayText = value.substring(8, 10);
         String hourText = value.substring(11, 13);
         String minuteText = value.substring(14, 16);
         String[] parts = new String[]{dayText, monthText, yearText, hourText, minuteText};
         int dayValue = Integer.parseInt(parts[0]);
         int monthValue = Integer.parseInt(parts[1]) - 1;
         int yearValue = Integer.parseInt(parts[2]);
         int hourValue = Integer.parseInt(parts[3]);
         int minuteValue = Integer.parseInt(parts[4]);
         Calendar calendar = Calendar.getInstance();
         calendar.set(5, dayValue);
         calendar.set(2, monthValue);
         calendar.set(1, yearValue);
         calendar.set(11, hourValue);
         calendar.set(12, minuteValue);
         // Calendar.getInstance() uses the default zone, and seconds and milliseconds keep their
         // current values because only five fields are set.
         long localMillis = calendar.getTime().getTime();
         // Treats the parsed value as UTC and shifts it by the zone's raw offset. For example,
         // 12:30 with a raw offset of one hour becomes 13:30.
         long offset = (long)TimeZone.getDefault().getRawOffset();
         localMillis += offset;
         // The extra hour is added whenever the default zone observes daylight time at all,
         // whatever the parsed date. So 12:30 with a one-hour offset becomes 14:30 in such a zone.
         if(TimeZone.getDefault().useDaylightTime()) {
            localMillis += 3600000L;
         }

         calendar.setTime(new Date(localMillis));
         int day = calendar.get(5);
         int month = calendar.get(2) + 1;
         int hour = calendar.get(11);
         int minute = calendar.get(12);
         int year = calendar.get(1);
         String dayString = new StringBuffer().append("").append(day).toString();
         if(day < 10) {
            dayString = new StringBuffer().append("0").append(dayString).toString();
         }

         String monthString = new StringBuffer().append("").append(month).toString();
         if(month < 10) {
            monthString = new StringBuffer().append("0").append(monthString).toString();
         }

         String hourString = new StringBuffer().append("").append(hour).toString();
         if(hour < 10) {
            hourString = new StringBuffer().append("0").append(hourString).toString();
         }

         String minuteString = new StringBuffer().append("").append(minute).toString();
         if(minute < 10) {
            minuteString = new StringBuffer().append("0").append(minuteString).toString();
         }

         result[0] = new StringBuffer().append(dayString).append("-").append(monthString).append("-").append(year).toString();
         result[1] = new StringBuffer().append(hourString).append(":").append(minuteString).toString();
         return result;
      } catch (Exception e) {
         String yearText = value.substring(0, 4);
         String monthText = value.substring(5, 7);
         String dayText = value.substring(8, 10);
         result[0] = new StringBuffer().append(dayText).append("-").append(monthText).append("-").append(yearText).toString();
         String hourText = value.substring(11, 13);
         String minuteText = value.substring(14, 16);
         result[1] = new StringBuffer().append(hourText).append(":").append(minuteText).toString();
         return result;
      }
   }

   public static ChatMessage copyMessage(ChatMessage source) {
      ChatMessage copy = new ChatMessage(false, false);
      copy.sessionId = randomString(6, source.requestId);
      copy.address2 = null;
      // Values change roles in the copy: the source address2 becomes body, the source body becomes
      // address, and address2 is cleared.
      copy.body = source.address2;
      copy.address = source.body;
      copy.requestId = source.requestId;
      copy.timestamp = source.timestamp;
      if(source.bytesReceived == 7) {
         // Narrowing the long timestamp to int keeps only its low 32 bits.
         copy.duration = (int)source.timestamp;
         // The result is password2 and address joined by a single space.
         copy.password2 = new StringBuffer().append(source.password2).append(" ").append(source.address).toString();
      }

      return copy;
   }

   /**
    * Maps the standard Base64 alphabet: 'A'-'Z' give 0-25, 'a'-'z' give 26-51, '0'-'9' give 52-61,
    * '+' gives 62 and '/' gives 63. For example, 'a' gives 26 and '0' gives 52.
    */
   public static int base64Value(char c) {
      if(c >= 65 && c <= 90) {
         return c - 65;
      } else if(c >= 97 && c <= 122) {
         return c - 97 + 26;
      } else if(c >= 48 && c <= 57) {
         return c - 48 + 26 + 26;
      } else {
         switch(c) {
         case 43:
            return 62;
         case 47:
            return 63;
         // The '=' padding character decodes as 0, so the caller must account for padding length
         // itself. Any other character throws a RuntimeException.
         case 61:
            return 0;
         default:
            throw new RuntimeException(new StringBuffer().append("unexpected code: ").append(c).toString());
         }
      }
   }

   // Replaces the placeholders {0}, {1}, ... of the given text with the arguments.
   public static String formatString(int textId, String[] args) {
      String text = null;
      // A textId of zero or less gives "" without reading args. Otherwise args must be non-null.
      if(textId > 0) {
         text = getString(textId);
         for(int i = 0; i < args.length; ++i) {
            text = replaceAll(text, new StringBuffer().append("{").append(i).append("}").toString(), args[i]);
         }
      }

      if(text != null) {
         return text;
      }

      return "";
   }

   // Formats a value given in thousandths with one decimal place, e.g. 1234 -> "1.2".
   public static String formatDecimal(int value) {
      String text = String.valueOf(value);
      int length = text.length();
      // Values with fewer than two characters, 0 to 9 among them, give "0.0".
      if(length >= 2) {
         if(length < 4) {
            for(int i = 0; i < 4 - length; ++i) {
               text = new StringBuffer().append("0").append(text).toString();
            }
         }

         // Pads to four digits, then keeps all digits before the last three plus one more. For
         // example, 45 becomes "0045" and gives "0.0", and 1299 gives "1.2" because the value is
         // truncated, not rounded.
         int point = text.length() - 3;
         return new StringBuffer().append(text.substring(0, point)).append(".").append(text.substring(point, point + 1)).toString();
      }

      return "0.0";
   }

   public void joinRoom(String room, String password) {
      // Nothing is sent when the password is null or empty. The room name is lowercased, and the
      // target is room@conference.<body>.
      if(password != null && password.length() > 0) {
         Message message = new Message(new StringBuffer().append(room.toLowerCase()).append("@conference.").append(this.body).toString(), escapeXml(password));
         message.setMessageType(3);
         this.sendPacket(message);
      }

   }

   public void leaveRoom(String room) {
      String nick = session.getAccount().nickname;
      Presence presence = new Presence();
      presence.setAttribute("to", new StringBuffer().append(escapeXml(room.toLowerCase())).append("@").append("conference.").append(MainController.getDomain()).append("/").append(nick).toString());
      // Connection state 2 sends the short attribute t="u" in place of type="unavailable".
      if(connectionState != 2) {
         presence.setAttribute("type", "unavailable");
      } else {
         presence.setAttribute("t", "u");
      }

      this.sendPacket(presence);
   }

   public void answerInvite(boolean accept) {
      String jid = new StringBuffer().append(session.getAccount().nickname).append("@").append(this.body).append("/").append("Nimbuzz_MIDP").toString();
      String action;
      if(!accept) {
         action = "reject";
      } else {
         action = "accept";
      }

      this.sendPacket((XmlElement)buildRpResponse(new String[]{jid}, this.address, this.nickname, this.password2, action, new String[]{"nimbuzz"}));
      // address is cleared only after sending, because the response above is built from it. On
      // accept it is kept.
      if(!accept) {
         this.address = null;
      }

   }

   public void sendDirect(String first, String second, String third, String fourth) {
      String jid = new StringBuffer().append(session.getAccount().nickname).append("@").append(this.body).append("/").append("Nimbuzz_MIDP").toString();
      this.sendDirectTo(first, second, third, jid, fourth);
   }

   private String buildBody() {
      // The pre-increment gives each body a rid one higher than the last one sent. For example,
      // requestId 41 produces rid="42". The namespace is the BOSH (HTTP binding) one.
      String text = new StringBuffer().append("<body sid=\"").append(this.sessionId).append("\" ").append("xmlns=\"").append("http://jabber.org/protocol/httpbind").append("\" ").append("rid=\"").append(String.valueOf(++this.requestId)).append("\" ").append("/>").toString();
      return text;
   }

   public String nextName() {
      // Puts the value from randomInt(9, -1L) before the first dot of address2, so address2 must
      // contain a dot. For example, "host.domain" with 3 gives "host3.domain".
      int dot = this.address2.indexOf(".");
      String head = this.address2.substring(0, dot);
      String tail = this.address2.substring(dot);
      int number = randomInt(9, -1L);
      return new StringBuffer().append(head).append(number).append(tail).toString();
   }

   public static String formatSeconds(long millis) {
      // Integer division truncates toward zero. For example, 1999 gives "1".
      int seconds = (int)(millis / 1000L);
      return new StringBuffer().append("").append(seconds).toString();
   }

   public void dialNumber(String number) {
      try {
         Nimbuzz.getMidlet().platformRequest(new StringBuffer().append("tel:").append(number).toString());
      } catch (ConnectionNotFoundException e) {
         ;
      }

   }

   public Image loadIcon(String name) {
      try {
         return Nimbuzz.loadImage(new StringBuffer().append("/").append(name).append(".png").toString());
      } catch (IOException e) {
         return null;
      }
   }

   public static String encodePlus(String value) {
      // Only a leading plus becomes %2B, so it is not read as a space in a URL. For example,
      // "+4912" gives "%2B4912".
      return value.startsWith("+")?new StringBuffer().append("%2B").append(value.substring(1)).toString():value;
   }

   /**
    * Keeps the text before the first dot. Null or dotless input comes back unchanged.
    */
   public static String stripDomain(String value) {
      if(value != null) {
         int dot = value.indexOf(".");
         if(dot != -1) {
            return value.substring(0, dot);
         }
      }

      return value;
   }

   public static String toLowerNullSafe(String value) {
      return value != null?value.toLowerCase():value;
   }

   public void stopTimers() {
      if(this.pollTimer != null) {
         this.pollTimer.cancel();
      }

      this.requestStatus();
      this.closeSession();
   }

   public Image getWaitIcon() {
      // A failed load leaves icon null, so the next call tries again.
      if(this.icon == null) {
         this.icon = this.loadIcon("dialog-wait");
      }

      return this.icon;
   }

   public void handleBack() {
      // Branches on requestId, the same field that buildBody increments.
      switch(this.requestId) {
      case 1:
         if(this.activeTransport != null) {
            this.activeTransport.stopParser();
         }
         break;
      case 2:
         if(this.parent != null) {
            this.parent.aborted = false;
         }
         break;
      default:
      }
   }

   public void reconnect() {
      // While busy, nothing reconnects and only the screen is refreshed. counter2 is reset before
      // the task starts.
      if(!this.busy) {
         this.applyProtocolMode(0);
         counter2 = 0;
         (new ReconnectTask(this, null)).start(this);
      } else if(this.account != null) {
         this.account.refreshScreen();
      }

   }

   public void sendKeepAlive() {
      if(this.activeTransport == null) {
         this.busy = false;
         if(this.account != null) {
            this.account.setWaiting(false);
         }
      } else {
         try {
            // A single space serves as a whitespace keep-alive. A missing transport or a write
            // failure clears the waiting state.
            this.activeTransport.writeText(" ");
         } catch (Exception e) {
            if(this.account != null) {
               this.busy = false;
               this.account.setWaiting(false);
            }
         }
      }

   }

   public void refreshView() {
      if(!this.busy && !busy2 && this.account != null) {
         this.account.setWaiting(false);
      }

   }

   public void onError(Exception error) {
      if(!busy2 && this.account != null && this.busy) {
         this.busy = false;
         // Waiting is switched on only when the error is null.
         this.account.setWaiting(error == null);
      }

   }

   public void playerUpdate(Player player, String event, Object eventData) {
      // These are the PlayerListener STOPPED, ERROR, END_OF_MEDIA and DEVICE_UNAVAILABLE events.
      // The busy flag makes releasePlayer run once per playback.
      if(event.equals("stopped") || event.equals("error") || event.equals("endOfMedia") || event.equals("deviceUnavailable")) {
         playing = false;
         if(this.busy) {
            this.busy = false;
            this.releasePlayer();
         }
      }

   }

   public void applyProperties(Hashtable properties) {
      Object from = properties.get("from");
      if(from != null) {
         // A non-String "from" value throws ClassCastException.
         this.body = (String)from;
      }

      if(counter != 0) {
         this.onPlayerStopped();
      }

   }

   public static Image getCachedIcon(String name) {
      if(attributeCache == null) {
         attributeCache = new Hashtable(cacheSize);
      }

      Image image = (Image)attributeCache.get(name);
      // Failed loads are not cached, so a missing icon is looked up again on every call.
      if(image == null) {
         image = (new ChatMessage(false)).loadIcon(name);
         if(image == null) {
            return null;
         }

         // Evict one entry once the cache is full.
         if(attributeCache.size() == cacheSize) {
            // The entry removed is whichever key the Hashtable enumerates first. Hashtable keeps
            // no insertion order, so this need not be the oldest entry.
            String oldest = (String)attributeCache.keys().nextElement();
            attributeCache.remove(oldest);
         }

         attributeCache.put(name, image);
      }

      return image;
   }

   /**
    * Returns null, not an empty table, when the form or its fields are absent. Fields without a
    * value element are skipped.
    */
   private static Hashtable parseFields(XmlElement form) {
      if(form != null) {
         Vector fieldElements = form.getChildrenNamed("field");
         if(fieldElements != null && fieldElements.size() > 0) {
            Hashtable fields = new Hashtable(fieldElements.size());

            for(int i = 0; i < fieldElements.size(); ++i) {
               XmlElement field = (XmlElement)fieldElements.elementAt(i);
               if(field != null) {
                  XmlElement value = field.getChild("value");
                  if(value != null) {
                     // Hashtable.put throws NullPointerException for a null key or value, so each
                     // field needs a var attribute and value text.
                     fields.put(field.getAttribute("var"), value.getText());
                  }
               }
            }

            return fields;
         }
      }

      return null;
   }
}
