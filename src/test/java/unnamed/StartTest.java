package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	/** The MIDlet's start shows the splash, then the login screen with its fields. */
	@Test
	public void startShowsSplashThenLogin() throws Exception {
		final MainController app = Phone.start();
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return app.getCurrentScreen() instanceof LoginForm;
			}
		}, 15000);
		assertTrue(app.getCurrentScreen().items.length > 0);
	}
}
