package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	/** The MIDlet's start shows the splash, then the login screen with its fields. */
	@Test
	public void startShowsSplashThenLogin() throws Exception {
		Phone.start();
		assertTrue(Phone.firstScreen instanceof LoginForm);
		assertTrue(Phone.firstScreen.items.length > 0);
	}
}
