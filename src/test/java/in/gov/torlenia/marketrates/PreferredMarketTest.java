/*
 * Checks the saved-market preference end to end: choosing and submitting a state, district and
 * mandi in SetPref, what lands in MANDIRATES, the saved values when the screen is opened again,
 * the prices SavedCrops shows, and the toasts for an empty submit or a saved market that was never
 * set.
 */
package in.gov.torlenia.marketrates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferredMarketTest extends AppTestBase {

	static Spinner spinner(Activity activity, int id) {
		return (Spinner) activity.findViewById(id);
	}

	/**
	 * SetPref is started from the very intent that MainActivity sent, so it also receives the
	 * "from" extra.
	 */
	static SetPref openSettings(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.action_settings);
		return follow(main, SetPref.class);
	}

	@Test
	public void savedChoiceComesBackAndShowsPricesAtTheSavedMandi() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SetPref settings = openSettings(main);
		// Each choice waits for its list and then for the reply the pick starts, so the district
		// and mandi lists are loaded before they are chosen, state first and mandi last.
		choose(spinner(settings, R.id.spinner_state), 1);
		choose(spinner(settings, R.id.spinner_district), 1);
		choose(spinner(settings, R.id.spinner_mandi), 1);
		settings.findViewById(R.id.button_submit).performClick();

		// The codes of the chosen items are stored, and x becomes 1, the value that MainActivity
		// checks before it opens SavedCrops.
		assertEquals("1001", prefs().getString("mandicode", ""));
		assertEquals("101", prefs().getString("districtcode", ""));
		assertEquals("10", prefs().getString("statecode", ""));
		assertEquals("yes", prefs().getString("session", "no"));
		assertEquals(1, prefs().getInt("x", 0));
		main = follow(settings, MainActivity.class);

		SetPref again = openSettings(main);
		// Opening the settings again selects the saved district and mandi.
		assertEquals("Northfield", spinner(again, R.id.spinner_district).getSelectedItem());
		assertEquals("Northfield Main Mandi", spinner(again, R.id.spinner_mandi).getSelectedItem());
		// A new state reloads the districts, but nothing is submitted after this, so SavedCrops
		// below still uses the saved mandi.
		choose(spinner(again, R.id.spinner_state), 2);
		waitUntil(() -> "Lakeshore".equals(spinner(again, R.id.spinner_district).getItemAtPosition(1)));

		shadowOf(main).clickMenuItem(R.id.action_savedmarket);
		SavedCrops saved = follow(main, SavedCrops.class);
		Spinner crop = spinner(saved, R.id.spinner_crop);
		waitUntil(() -> crop.getCount() == 4);
		assertEquals("Rice", crop.getItemAtPosition(2));
		choose(crop, 2);
		TextView price = (TextView) saved.findViewById(R.id.textView_price);
		assertEquals("Rice at Northfield Main Mandi: Rs 3100 a quintal", price.getText().toString().trim());

		// Another mandi in SavedCrops reloads its crop list, and entry 2 changes from Rice to
		// Mustard.
		choose(spinner(saved, R.id.spinner_mandi), 2);
		waitUntil(() -> "Mustard".equals(crop.getItemAtPosition(2)));
	}

	@Test
	public void submitWithNothingChosenNamesAllThreeAndSavesNothing() {
		SetPref settings = Robolectric.buildActivity(SetPref.class).setup().get();
		// Lets the first request of the screen finish, so the submit meets lists that are loaded
		// but have nothing chosen.
		waitForReply();
		settings.findViewById(R.id.button_submit).performClick();

		String expected = "";
		// The three errors appear in one toast, in state, district and mandi order, with the texts
		// joined directly.
		for (int id : new int[] { R.string.err_selectstate, R.string.err_selectDist, R.string.err_selectmandi }) {
			expected += text(id);
		}
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
		// Session stays "no" and the screen stays open, showing that nothing was saved.
		assertEquals("no", prefs().getString("session", "no"));
		assertFalse(settings.isFinishing());
	}

	@Test
	public void savedMarketBeforeAnyPreferenceOnlyToasts() {
		// Preferences start empty in each test, so x is 0 here.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_savedmarket);

		assertEquals(text(R.string.setPref), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
