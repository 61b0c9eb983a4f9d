package in.gov.torlenia.marketrates;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.AdapterView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.MarketService;

/** Starts the web service's stand-in and runs the app's screens as a user would. */
public abstract class AppTestBase {

	@BeforeClass
	public static void startService() throws Exception {
		MarketService.start(443);
	}

	@Before
	public void clearUsers() {
		MarketService.users.clear();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MANDIRATES", Context.MODE_PRIVATE);
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Lets the main looper run, and the service answer, until the condition holds. */
	static void waitUntil(BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("the app did not get there in 10 seconds");
	}

	/** Idles long enough for any request that was started to have come back. */
	static void settle() {
		long end = System.currentTimeMillis() + 1000;
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	/** Picks an item once the list has it, then waits for the request that the pick starts. */
	static void choose(AdapterView<?> spinner, int position) {
		waitUntil(() -> spinner.getCount() > position);
		spinner.setSelection(position);
		waitForReply();
	}

	/** Waits until the latest progress dialog is gone: the reply it stood for has been handled. */
	static void waitForReply() {
		waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Starts the activity that the given one opened, as Android would. */
	static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
			fail("expected " + expected.getSimpleName() + " to open, got " + next);
		}
		return Robolectric.buildActivity(expected, next).setup().get();
	}
}
