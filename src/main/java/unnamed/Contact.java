/*
 * Holds a contact's first and last name, arrays of telephone numbers and type codes as given to
 * the constructor, a record id field and a ChatMessage that attachHelper builds from the contact.
 * fullName joins the names, and sameNameAs compares two such joined names ignoring case.
 */
package unnamed;

public class Contact {
    private int[] telTypes;
    public int phoneRecordId;
    private ChatMessage helper;
    private String firstName;
    private String lastName;
    private String[] telNumbers;

    public boolean sameNameAs(Contact other) {
        return fullName().toLowerCase().equals(other.fullName().toLowerCase());
    }

    public Contact(String firstName, String lastName, String[] telNumbers,  int[] telTypes) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.telNumbers = telNumbers;
        this.telTypes = telTypes;
    }

    public void attachHelper() {
        helper = new ChatMessage(this);
    }

    /**
     * "Ann" and "Lee" give "Ann Lee", and a last name alone is returned as is. An empty or null
     * last name returns firstName unchanged, which may itself be null or empty.
     */
    public String fullName() {
        if (lastName != null && lastName.length() != 0) {
            if (firstName != null && firstName.length() != 0) {
                return new StringBuffer().append(firstName).append(" ").append(lastName).toString();
            }
            return lastName;
        }
        return firstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String[] getTelNumbers() {
        return telNumbers;
    }

    /**
     * Null until attachHelper has been called.
     */
    public ChatMessage getHelper() {
        return helper;
    }

    public int[] getTelTypes() {
        return telTypes;
    }
}
