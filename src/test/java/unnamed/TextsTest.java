/*
 * Checks that each bundled text file agrees with ChatMessage.getText: every file's first line,
 * read as ASCII, splits at its first "=" into a numeric id and a text. That text, with each
 * literal backslash-n turned into a newline, must come back for that id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;

public class TextsTest {

	/** Each text file answers the program's own lookup: its first line's text comes back by id. */
	@Test
	public void eachTextFileAnswersTheLookup() throws Exception {
		Phone.start();
		String[] files = {"application", "title", "command", "text_authorization", "text_nimbuzz", "text_chat",
				"text_chatrooms", "text_menu", "text_serverconnection", "text_settings", "text_contact", "text_info",
				"text_sendmessage", "text_buzz", "text_error", "text_groups", "text_testconnection", "text_profile",
				"text_searchcontacts", "text_phonelist", "text_popupnotification", "text_popupdisconnection", "month",
				"emoticon"};
		for (int i = 0; i < files.length; i++) {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					TextsTest.class.getResourceAsStream("/" + files[i] + ".txt"), "US-ASCII"));
			String line = in.readLine();
			in.close();
			// Only the first "=" counts, so "12=a=b" gives id 12 and text "a=b".
			int eq = line.indexOf('=');
			// The file name is the failure message.
			assertEquals(files[i], line.substring(eq + 1).replace("\\n", "\n"),
					ChatMessage.getText(Integer.parseInt(line.substring(0, eq))));
		}
	}
}
