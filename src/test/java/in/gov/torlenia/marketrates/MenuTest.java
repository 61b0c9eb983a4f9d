/*
 * Checks the options menus of MainActivity, SetPref and SavedCrops: which item starts which screen
 * and with what flags or extras, which items start nothing, and where refresh is visible.
 */
package in.gov.torlenia.marketrates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTestBase {

	/**
	 * Returns the intent the click started, or null when it started none; reading it also removes
	 * it from the shadow's queue, so each check sees only its own click.
	 */
	static Intent click(Activity activity, int item) {
		shadowOf(activity).clickMenuItem(item);
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Inflates the activity's own menu into a RoboMenu and reads whether refresh is visible,
	 * without showing any menu on screen.
	 */
	static boolean refreshShown(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.action_refresh).isVisible();
	}

	@Test
	public void eachScreenMenuOpensTheOthers() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(refreshShown(main));
		// On the main screen the GPS item starts nothing.
		assertNull(click(main, R.id.action_GPS));
		assertEquals(MainActivity.class.getName(), click(main, R.id.action_refresh).getComponent().getClassName());
		assertTrue(main.isFinishing());

		SetPref settings = Robolectric.buildActivity(SetPref.class).setup().get();
		SavedCrops saved = Robolectric.buildActivity(SavedCrops.class).setup().get();
		// From the other screens, GPS returns to MainActivity with NEW_TASK and CLEAR_TASK, which
		// clear the task so the main screen is left alone in it.
		for (Activity screen : new Activity[] { settings, saved }) {
			assertFalse(refreshShown(screen));
			Intent gps = click(screen, R.id.action_GPS);
			assertEquals(MainActivity.class.getName(), gps.getComponent().getClassName());
			assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, gps.getFlags());
		}
		// A screen's own item starts nothing, since the user is already there.
		assertNull(click(settings, R.id.action_settings));
		assertNull(click(saved, R.id.action_savedmarket));
		// SavedCrops opens the settings with "from" set to "main", just as MainActivity does.
		assertEquals("main", click(saved, R.id.action_settings).getStringExtra("from"));
	}
}
