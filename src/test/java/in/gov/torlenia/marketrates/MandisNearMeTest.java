/*
 * Drives the location side of the mandi screen through Robolectric: a simulated GPS fix, a
 * geocoder that names the city, mandis loaded from MarketService within the range, a seek bar that
 * widens that range, a tap through to GridForCrops and the price dialog, a mandi without crops
 * that only toasts, and the alert shown when no location provider is on.
 */
package in.gov.torlenia.marketrates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class MandisNearMeTest extends AppTestBase {

	/**
	 * The application's LocationManager; the tests change its shadow to give fixes or turn
	 * providers off.
	 */
	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Opens the main screen and gives the device a fix there; the mandis near it load. */
	static MainActivity openAt(double latitude, double longitude) {
		// The activity is set up first so that the app's location listeners are registered before
		// the fix is simulated and delivered to them.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		// Both clocks are set to now, so the fix carries a current wall time and elapsed-realtime
		// stamp.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(fix);
		GridView grid = (GridView) main.findViewById(R.id.gridView_mandigrid);
		// The grid gets its adapter only once the mandis near the fix have come back from the
		// service.
		waitUntil(() -> grid.getAdapter() != null);
		return main;
	}

	/**
	 * Builds a fresh row for the position with no view to recycle and reads one TextView from it,
	 * so it needs no layout pass of the grid.
	 */
	static String cell(GridView grid, int position, int id) {
		View view = grid.getAdapter().getView(position, null, grid);
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * The fragment now in content_frame: GridForMandis at first, GridForCrops after a mandi is
	 * tapped.
	 */
	static Fragment shown(MainActivity main) {
		return main.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Robolectric's Activity shadow only finishes on back; this is Android's own onBackPressed. */
	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void onBackPressed();
	}

	/** The device's geocoder, knowing a city for every point, as Robolectric's has none to give. */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.getDefault());
			// Only the locality is set; the test expects it after the R.string.city label as
			// "Northfield".
			address.setLocality("Northfield");
			return Collections.singletonList(address);
		}
	}

	/**
	 * The geocoder shadow is configured for this test alone; the other tests run with
	 * Robolectric's default geocoder.
	 */
	@Test
	@Config(shadows = CityGeocoder.class)
	public void nearbyMandisLoadAndAWiderRangeBringsTheFarOnes() {
		// For this point the default range gives three mandis; the names and the "2.33 km"
		// distance checked below are what the service returns here, in the order it sends them.
		MainActivity main = openAt(26.9124, 75.7873);
		GridView grid = (GridView) main.findViewById(R.id.gridView_mandigrid);
		SeekBar range = (SeekBar) main.findViewById(R.id.seekBar_range);

		assertEquals(View.VISIBLE, range.getVisibility());
		assertEquals(main.getString(R.string.city) + "Northfield", ((TextView) main.findViewById(R.id.textView_Location)).getText().toString());
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("Northfield Main Mandi", cell(grid, 0, R.id.textView1));
		assertEquals("2.33 km", cell(grid, 1, R.id.textview_textoverimage));
		assertEquals("Canal Road Mandi", cell(grid, 2, R.id.textView1));

		// Start and stop tracking are called around setProgress so the listener sees the same
		// calls, in the same order, as it would for a drag by hand.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(range).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(range);
		range.setProgress(5);
		listener.onStopTrackingTouch(range);
		// Progress 5 widens the range, and the grid grows from three to five mandis, the two new
		// ones at the end with the farther at 20.72 km.
		waitUntil(() -> grid.getAdapter().getCount() == 5);
		assertEquals("Stonebridge Mandi", cell(grid, 3, R.id.textView1));
		assertEquals("20.72 km", cell(grid, 4, R.id.textview_textoverimage));
	}

	@Test
	public void tappingAMandiThenACropShowsThePrice() {
		MainActivity main = openAt(26.9124, 75.7873);
		GridView grid = (GridView) main.findViewById(R.id.gridView_mandigrid);
		// A click with no view and id 0; the app's item listener receives only position 0, the
		// first mandi.
		grid.performItemClick(null, 0, 0);
		// The crops load asynchronously before the crop grid takes the frame, so this waits for
		// the fragment to change.
		waitUntil(() -> shown(main) instanceof GridForCrops);

		View crops = shown(main).getView();
		assertEquals("Northfield Main Mandi", ((TextView) crops.findViewById(R.id.textView_mandi)).getText().toString());
		GridView cropGrid = (GridView) crops.findViewById(R.id.gridView_cropgrid);
		assertEquals(3, cropGrid.getAdapter().getCount());
		assertEquals("Rice", cell(cropGrid, 1, R.id.textView1));
		ImageView image = (ImageView) cropGrid.getAdapter().getView(1, null, cropGrid).findViewById(R.id.imageView1);
		// A width of 32 matches the images the service sends, showing that the cell holds the
		// bitmap decoded from the reply.
		assertEquals(32, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		cropGrid.performItemClick(null, 1, 0);
		// Waits for a dialog built from the price layout, since until the price arrives the latest
		// dialog can be a different one, such as a progress dialog.
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.textView_title) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Rice", ((TextView) dialog.findViewById(R.id.textView_title)).getText().toString());
		assertEquals("Rice at Northfield Main Mandi: Rs 3100 a quintal",
				((TextView) dialog.findViewById(R.id.textView_content)).getText().toString().trim());
		dialog.findViewById(R.id.button_done).performClick();
		assertFalse(dialog.isShowing());

		// Android's own onBackPressed first pops the fragment back stack and finishes the activity
		// only if nothing was popped, so a screen that has not finished proves the crops entry was
		// on the stack.
		reflector(ActivityReflector.class, main).onBackPressed();
		assertFalse(main.isFinishing());
		waitUntil(() -> shown(main) instanceof GridForMandis);
		// The mandi grid must be visible again, not merely restored to the frame while still
		// hidden.
		assertFalse(shown(main).isHidden());
	}

	@Test
	public void aMandiThatTradesNothingOnlyToasts() {
		// At this point the nearest mandi is Quarry Lane, which trades no crops.
		MainActivity main = openAt(27.0600, 75.9150);
		GridView grid = (GridView) main.findViewById(R.id.gridView_mandigrid);
		assertEquals("Quarry Lane Mandi", cell(grid, 0, R.id.textView1));
		grid.performItemClick(null, 0, 0);
		// The app answers the empty crop list with a toast and leaves the mandi grid in place,
		// which the asserts below confirm.
		waitUntil(() -> main.getString(R.string.nocommoditiesfound).equals(ShadowToast.getTextOfLatestToast()));

		assertTrue(shown(main) instanceof GridForMandis);
		assertFalse(shown(main).isHidden());
	}

	@Test
	public void noLocationProviderAlertsToastsAndOkOpensTheLocationSettings() {
		// Both providers are turned off before the activity exists, so it finds none when it
		// starts.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(main.getString(R.string.weareunabletofetchlocation), ShadowToast.getTextOfLatestToast());

		AlertDialog alert = null;
		// Scans every shown dialog instead of taking the latest and matches on the GPSDisabled
		// message, so other dialogs shown around it do not matter.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && main.getString(R.string.GPSDisabled).equals(
					String.valueOf(((ShadowAlertDialog) Shadow.extract(dialog)).getMessage()))) {
				alert = (AlertDialog) dialog;
			}
		}
		assertNotNull(alert);
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An AlertDialog button click is handled through a message on the main looper, so the
		// looper is idled before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}
}
