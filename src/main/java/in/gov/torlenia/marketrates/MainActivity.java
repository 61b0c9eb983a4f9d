/*
 * Hosts the main screen: on a fresh start it places a GridForMandis in content_frame, and its
 * options menu restarts the screen, opens the settings or saved-market screen, or ends the app.
 */
package in.gov.torlenia.marketrates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// A null bundle means a fresh start; on recreation the FragmentManager restores the
		// fragment itself, so adding it here too would stack a second grid.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.content_frame, new GridForMandis()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.action_refresh:
			// Restarts this screen with its own intent and finishes the current instance, so the
			// mandi grid is built again from scratch.
			startActivity(getIntent());
			finish();
			return true;
		case R.id.action_GPS:
			return true;
		case R.id.action_savedmarket:
			// x stays 0 until SetPref submits a preference and stores 1, so SavedCrops opens only
			// after a market has been saved.
			if (getSharedPreferences("MANDIRATES", Context.MODE_PRIVATE).getInt("x", 0) != 0) {
				startActivity(new Intent(MainActivity.this, SavedCrops.class));
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.setPref), Toast.LENGTH_SHORT).show();
			}
			return true;
		case R.id.action_settings:
			intent = new Intent(MainActivity.this, SetPref.class);
			intent.putExtra("from", "main");
			startActivity(intent);
			return true;
		case R.id.action_exit:
			finish();
			System.exit(0);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
