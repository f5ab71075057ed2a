package unnamed;

/**
 * A user profile as the profile service (uprofile.) sends and takes it: the birth date in three
 * parts, the option chosen on the profile form, and three free values. FormScreen edits and shows
 * it; parseDataForm fills one from a profile reply and sendProfileUpdate submits one. Each field
 * holds the value of one profile form field:
 * day = birth_dayofmonth, month = birth_month, year = birth_year, genderValue = gender (the option
 * chosen on the form), countryName = country, regionName = region, localityName = locality.
 * A blank field is left out of an update.
 */
public class UserProfile {
    /** The gender value for the form's first option. */
    public static final String FIRST_OPTION = "male";
    /** The gender value for the form's second option. */
    public static final String SECOND_OPTION = "female";

    public String day;
    public String month;
    public String year;
    public String genderValue;
    public String countryName;
    public String regionName;
    public String localityName;
    /** The contact whose profile this is; set by whoever opens the profile. */
    public RosterItem profileContact;

    public UserProfile(String day, String month, String year, String genderValue, String countryName, String regionName, String localityName) {
        this.day = day;
        this.month = month;
        this.year = year;
        this.genderValue = genderValue;
        this.countryName = countryName;
        this.regionName = regionName;
        this.localityName = localityName;
    }

    /**
     * An empty profile, filled field by field with addField. The two flags are not kept.
     */
    public UserProfile(boolean unusedFirst, boolean unusedSecond) {
    }

    /**
     * Stores the value of the profile form field named var. Fields the record does not hold are
     * ignored.
     */
    public void addField(String var, String text) {
        if ("birth_dayofmonth".equals(var)) {
            day = text;
        } else if ("birth_month".equals(var)) {
            month = text;
        } else if ("birth_year".equals(var)) {
            year = text;
        } else if ("gender".equals(var)) {
            genderValue = text;
        } else if ("country".equals(var)) {
            countryName = text;
        } else if ("region".equals(var)) {
            regionName = text;
        } else if ("locality".equals(var)) {
            localityName = text;
        }
    }

    /**
     * The option value for the form's check boxes: the first option wins when both are checked,
     * and neither gives "" (no option, which an update leaves out).
     */
    public static String buildOptionString(boolean first, boolean second) {
        if (first) {
            return FIRST_OPTION;
        }
        if (second) {
            return SECOND_OPTION;
        }
        return "";
    }

    /**
     * True when value is neither the first nor the second option, blank included.
     */
    public static boolean isNoneOption(String value) {
        return !matchesOption(value, true) && !matchesOption(value, false);
    }

    /**
     * True when value is the first option (first true) or the second option (first false),
     * in any case.
     */
    public static boolean matchesOption(String value, boolean first) {
        if (value == null) {
            return false;
        }
        return value.trim().equalsIgnoreCase(first ? FIRST_OPTION : SECOND_OPTION);
    }

    /**
     * The option value as the form names it: the text of the first or second option, or the value
     * itself when it is neither.
     */
    public static String formatGender(String value) {
        if (matchesOption(value, true)) {
            return ChatMessage.getText(RosterScreen.GENDER_MALE);
        }
        if (matchesOption(value, false)) {
            return ChatMessage.getText(RosterScreen.GENDER_FEMALE);
        }
        return value;
    }
}
