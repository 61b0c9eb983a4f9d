/*
 * Checks the start of the app from its launcher intent: registration opens with states loaded from
 * MarketService, and a stored registration moves straight on to MainActivity and its mandi grid.
 */
package in.gov.torlenia.marketrates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {

	/**
	 * Builds the intent that the home screen would use, taken from the package manager for this
	 * app's own package.
	 */
	static Intent launcher() {
		String name = RuntimeEnvironment.getApplication().getPackageName();
		return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(name);
	}

	@Test
	public void launcherOpensRegistrationWithTheServiceStates() {
		assertEquals(UserRegistration.class.getName(), launcher().getComponent().getClassName());
		UserRegistration registration = Robolectric.buildActivity(UserRegistration.class, launcher()).setup().get();

		Spinner state = (Spinner) registration.findViewById(R.id.spinner_state);
		// The states load asynchronously, so this waits for three entries: the "state-"
		// placeholder at 0, then the states the service returned.
		waitUntil(() -> state.getCount() == 3);
		assertEquals("state-", state.getItemAtPosition(0));
		assertEquals("Amberland", state.getItemAtPosition(1));
	}

	@Test
	public void registeredUserGoesStraightToTheMandiScreen() {
		// Committed before the activity is built, so its onCreate already sees the registered
		// flag.
		prefs().edit().putString("registered", "yes").commit();
		UserRegistration registration = Robolectric.buildActivity(UserRegistration.class, launcher()).setup().get();

		MainActivity main = follow(registration, MainActivity.class);
		// Registration finishes itself once it has handed over to MainActivity.
		assertTrue(registration.isFinishing());
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof GridForMandis);
	}
}
