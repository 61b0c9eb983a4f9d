/*
 * Checks user registration through the screen: a valid form posted to MarketService and kept
 * there, the checks the app makes before posting, and the failure toast when the service cannot be
 * reached.
 */
package in.gov.torlenia.marketrates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.MarketService;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTestBase {

	/** Fills the form through the screen: name, number, then state 1 and its district 2. */
	static UserRegistration fill(String name, String number) {
		// Built without the launcher intent, so no registered flag can send it on to the main
		// screen.
		UserRegistration registration = Robolectric.buildActivity(UserRegistration.class).setup().get();
		Spinner state = (Spinner) registration.findViewById(R.id.spinner_state);
		Spinner district = (Spinner) registration.findViewById(R.id.spinner_district);
		((EditText) registration.findViewById(R.id.editText_name)).setText(name);
		((EditText) registration.findViewById(R.id.editText_number)).setText(number);
		choose(state, 1);
		// The district spinner and its label become visible only after a state is chosen, once the
		// district list of three entries has loaded.
		waitUntil(() -> district.getVisibility() == View.VISIBLE && district.getCount() == 3);
		assertEquals(View.VISIBLE, registration.findViewById(R.id.textView_textdistrict).getVisibility());
		choose(district, 2);
		return registration;
	}

	@Test
	public void registrationIsStoredAndOpensTheMainScreen() {
		UserRegistration registration = fill("Asha Devi", "9876543210");
		registration.findViewById(R.id.button_submit).performClick();

		// The post and its reply are asynchronous, so this waits for the screen to finish.
		waitUntil(() -> registration.isFinishing());
		// Code carries the state code "10" and CropCode the district code "102" of state 1 and
		// district 2.
		Map<String, String> user = MarketService.users.get(0);
		assertEquals("Asha Devi", user.get("Name"));
		assertEquals("9876543210", user.get("Mobile"));
		assertEquals("10", user.get("Code"));
		assertEquals("102", user.get("CropCode"));
		// Registered set to "yes" is the flag that LaunchTest uses to skip this screen.
		assertEquals("yes", prefs().getString("registered", "no"));
		assertEquals(text(R.string.register_success), ShadowToast.getTextOfLatestToast());
		follow(registration, MainActivity.class);
	}

	@Test
	public void checkedMistakesToastTogetherAndPostNothing() {
		// A name of a single space and a number of nine digits are the two mistakes under test.
		UserRegistration registration = fill(" ", "987654321");
		// Clears the toasts from filling the form, so the count covers only those shown by submit.
		ShadowToast.reset();
		registration.findViewById(R.id.button_submit).performClick();
		// Waits a second so that any request the submit might have sent would have reached the
		// service before users is checked.
		settle();

		// Both mistakes are reported together, with the name error first.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(text(R.string.err_enterName) + text(R.string.err_enterNum), ShadowToast.getTextOfLatestToast());
		assertFalse(registration.isFinishing());
		assertTrue(MarketService.users.isEmpty());
	}

	@Test
	public void unreachableServiceToastsFailureAndStays() throws Exception {
		UserRegistration registration = fill("Asha Devi", "9876543210");
		// Stopped only after fill, which needs the service to load the spinners.
		MarketService.stop();
		try {
			registration.findViewById(R.id.button_submit).performClick();
			waitUntil(() -> text(R.string.register_fail).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restarted in finally so the later tests find the service running; start sets it up
			// again because stop cleared it.
			MarketService.start(443);
		}
		assertFalse(registration.isFinishing());
		assertNull(shadowOf(registration).getNextStartedActivity());
		// A failed post leaves the registered flag unset.
		assertEquals("no", prefs().getString("registered", "no"));
	}
}
