/*
 * Lets the user pick a state, district and mandi from three linked spinners whose lists come from
 * a web service. It then saves the chosen codes, the lists and the selected positions to the
 * "MANDIRATES" preferences and opens MainActivity. onCreate picks one of three paths: a fresh
 * setup (updateViews, which starts with a state request), a restore of the saved lists when a
 * "from" extra is passed (updateViewNew), or a jump straight to MainActivity once a session
 * exists. Each pick past a placeholder starts a CallApi task, and its reply fills the next spinner
 * and that level's parallel name and code arrays. Index 0 of every array is a placeholder, so
 * position 0 means no choice.
 */
package in.gov.torlenia.marketrates;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetPref extends Activity {

	Spinner state, district, mandi;
	Button Submit;
	TextView textstate, textdistrict, textmandi;
	/**
	 * Names and codes are parallel: the same index in statenames and statecodes describes one
	 * entry, and index 0 holds the placeholder whose code is "0".
	 */
	String[] statenames, districtnames, mandinames, statecodes, districtcodes,
			mandicodes;
	int buttonflag = 0;
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	/**
	 * one and two start false; updateViewNew uses them to ignore the first selection callback of
	 * the state and district spinners.
	 */
	boolean one, two, three;
	
	static final String serviceURL = "https://api.example/Account/androidapi.aspx";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_preferances);

		pref = getSharedPreferences("MANDIRATES", Context.MODE_PRIVATE);
		editor = pref.edit();
		String from = getIntent().getStringExtra("from");
		// A missing "session" key reads as "no", so a first run loads the state list from the
		// server.
		if (pref.getString("session", "no").equals("no")) {
			intializeViews();
			updateViews();
		} else if (from != null) {
			// Restore path, taken only when a session exists and the caller passed a "from" extra;
			// views must be looked up before updateViewNew uses them.
			intializeViews();
			Log.v("from", "main");
			updateViewNew();
		} else {
			// With a saved session and no "from" extra, this screen is skipped.
			Intent in1 = new Intent(SetPref.this, MainActivity.class);
			startActivity(in1);
			finish();

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		menu.findItem(R.id.action_refresh).setVisible(false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent in1 = null;
		switch (item.getItemId()) {
		case R.id.action_settings:
			return true;
		case R.id.action_exit:
			finish();
			// finish alone would only close this screen; System.exit then ends the whole process.
			System.exit(0);
			return true;
		case R.id.action_refresh:
			// Restarts this screen with its own intent, so the "from" extra, and therefore
			// onCreate's choice of path, carries over.
			in1 = getIntent();
			startActivity(in1);
			finish();
			return true;
		case R.id.action_savedmarket:

			in1 = new Intent(SetPref.this, SavedCrops.class);
			pref = getSharedPreferences("MANDIRATES", Context.MODE_PRIVATE);
			// "x" is set to 1 only by the submit handlers, so saved markets open only after a
			// mandi has been saved once.
			if (pref.getInt("x", 0) != 0) {
				startActivity(in1);
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.setPref), Toast.LENGTH_SHORT).show();
				
			}
			return true;
		case R.id.action_GPS:
			in1 = new Intent(SetPref.this, MainActivity.class);
			// start the main screen in a fresh task
			in1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(in1);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Rebuilds the three spinners from the #-joined lists and positions saved at submit, with no
	 * network call. The defaults such as "state-" and "0" split into one-entry arrays, so a
	 * missing key leaves just the placeholder.
	 */
	private void updateViewNew() {

		buttonflag=0;
		statenames = getStringasArray(pref.getString("s_statenames", "state-"));
		districtnames = getStringasArray(pref.getString("s_districtnames",
				"district-"));
		mandinames = getStringasArray(pref.getString("s_mandinames", "mandi-"));
		statecodes = getStringasArray(pref.getString("s_statecodes", "0"));
		districtcodes = getStringasArray(pref.getString("s_districtcodes", "0"));
		mandicodes = getStringasArray(pref.getString("s_mandicodes", "0"));

		state.setAdapter(new ArrayAdapter<String>(getApplicationContext(),
				R.layout.layout_customspinner, statenames));
		district.setAdapter(new ArrayAdapter<String>(getApplicationContext(),
				R.layout.layout_customspinner, districtnames));
		mandi.setAdapter(new ArrayAdapter<String>(getApplicationContext(),
				R.layout.layout_customspinner, mandinames));

		// These positions were saved from the same arrays at submit, so they index within the
		// restored lists.
		state.setSelection(pref.getInt("s_stateposition", 0));
		district.setSelection(pref.getInt("s_districtposition", 0));
		mandi.setSelection(pref.getInt("s_mandiposition", 0));

		state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				buttonflag = 1;
				// The first callback after the adapter and selection are set only reports the
				// restored position, so it just sets the flag. This keeps the restored district
				// and mandi lists from being wiped and fetched again. Later picks hide the lower
				// spinners until the reply arrives.
				if (one) {
					district.setVisibility(View.GONE);
					mandi.setVisibility(View.GONE);
					textdistrict.setVisibility(View.GONE);
					textmandi.setVisibility(View.GONE);
					// Position 0 is the placeholder, so its code "0" is never sent.
					if (position > 0) {
						new CallApi().execute("district", statecodes[position]);
					}
				} else
					one = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		district.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				buttonflag = 2;
				// Same first-callback guard as the state spinner, so the restored mandi list
				// survives the initial callback.
				if (two) {
					mandi.setVisibility(View.GONE);
					textmandi.setVisibility(View.GONE);
					if (position > 0) {
						new CallApi().execute("districtmandi",
								districtcodes[position]);
					}
				} else
					two = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		Submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds one message from the err_ string of every spinner still on its
				// placeholder.
				String error = "";
				int count = 0;
				if (state.getSelectedItemPosition() > 0) {
					count++;
				} else
					error = error
							+ (getResources().getString(
									R.string.err_selectstate));

				if (district.getSelectedItemPosition() > 0) {
					count++;
				} else
					error = error
							+ (getResources().getString(R.string.err_selectDist));

				if (mandi.getSelectedItemPosition() > 0) {
					count++;
				} else
					error = error
							+ (getResources().getString(R.string.err_selectmandi));

				// All three spinners must be past their placeholder. Otherwise error lists the
				// missing ones in state, district, mandi order.
				if (count >= 3) {
					// Each code is read at its spinner's position, which relies on the code arrays
					// staying parallel to the name arrays shown.
					editor.putString("statecode",
							statecodes[state.getSelectedItemPosition()])
							.commit();
					editor.putString("districtcode",
							districtcodes[district.getSelectedItemPosition()])
							.commit();
					editor.putString("mandicode",
							mandicodes[mandi.getSelectedItemPosition()])
							.commit();
					// session "yes" makes onCreate skip this screen on later launches that carry
					// no "from" extra.
					editor.putString("session", "yes").commit();
					// The lists and positions are saved so updateViewNew can rebuild the same
					// three spinners without the server.
					editor.putString("s_statenames",
							getArrayasString(statenames));
					editor.putString("s_statecodes",
							getArrayasString(statecodes));
					editor.putString("s_districtnames",
							getArrayasString(districtnames));
					editor.putString("s_districtcodes",
							getArrayasString(districtcodes));
					editor.putString("s_mandinames",
							getArrayasString(mandinames));
					editor.putString("s_mandicodes",
							getArrayasString(mandicodes));
					editor.putInt("s_stateposition",
							state.getSelectedItemPosition());
					editor.putInt("s_districtposition",
							district.getSelectedItemPosition());
					editor.putInt("s_mandiposition",
							mandi.getSelectedItemPosition());
					// Setting x to 1 lets the saved-market menu entry open SavedCrops.
					editor.putInt("x",
							1);
					// This commit writes the puts above that weren't committed one by one.
					editor.commit();
					Intent in1 = new Intent(SetPref.this, MainActivity.class);
					startActivity(in1);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), error,
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Must run before updateViews or updateViewNew, since both use these fields.
	 */
	private void intializeViews() {
		state = (Spinner) findViewById(R.id.spinner_state);
		district = (Spinner) findViewById(R.id.spinner_district);
		mandi = (Spinner) findViewById(R.id.spinner_mandi);
		Submit = (Button) findViewById(R.id.button_submit);
		textstate = (TextView) findViewById(R.id.textView_state);
		textdistrict = (TextView) findViewById(R.id.textView_district);
		textmandi = (TextView) findViewById(R.id.textView_mandi);
	}

	/**
	 * Fresh setup: requests the state list, and each state or district pick past the placeholder
	 * requests the next level down.
	 */
	private void updateViews() {


		buttonflag = 0;
		new CallApi().execute("state");
		state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				buttonflag = 1;
				// The lower spinners stay hidden until a reply arrives and onPostExecute shows
				// them again, so picking the placeholder leaves them hidden.
				district.setVisibility(View.GONE);
				mandi.setVisibility(View.GONE);
				textdistrict.setVisibility(View.GONE);
				textmandi.setVisibility(View.GONE);
				if(position>0)
					new CallApi().execute("district", statecodes[position]);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		district.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				buttonflag = 2;
				mandi.setVisibility(View.GONE);
				textmandi.setVisibility(View.GONE);
				// District codes follow the same placeholder rule: position 0 sends nothing.
				if(position>0)
					new CallApi().execute("districtmandi",
							districtcodes[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		Submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String error = "";
				int count = 0;
				if (state.getSelectedItemPosition() > 0) {
					count++;
				} else
					error = error
							+ (getResources().getString(
									R.string.err_selectstate));

				if (district.getSelectedItemPosition() > 0) {
					count++;
				} else
					error = error
							+ (getResources().getString(R.string.err_selectDist));

				if (mandi.getSelectedItemPosition() > 0) {
					count++;
				} else
					error = error
							+ (getResources().getString(R.string.err_selectmandi));

				// Only when all three spinners are past their placeholder are the codes, lists and
				// positions saved, as in the handler in updateViewNew.
				if (count >= 3) {
					editor.putString("statecode",
							statecodes[state.getSelectedItemPosition()])
							.commit();
					editor.putString("districtcode",
							districtcodes[district.getSelectedItemPosition()])
							.commit();
					editor.putString("mandicode",
							mandicodes[mandi.getSelectedItemPosition()])
							.commit();
					editor.putString("session", "yes").commit();
					editor.putString("s_statenames",
							getArrayasString(statenames));
					editor.putString("s_statecodes",
							getArrayasString(statecodes));
					editor.putString("s_districtnames",
							getArrayasString(districtnames));
					editor.putString("s_districtcodes",
							getArrayasString(districtcodes));
					editor.putString("s_mandinames",
							getArrayasString(mandinames));
					editor.putString("s_mandicodes",
							getArrayasString(mandicodes));
					editor.putInt("s_stateposition",
							state.getSelectedItemPosition());
					editor.putInt("s_districtposition",
							district.getSelectedItemPosition());
					editor.putInt("s_mandiposition",
							mandi.getSelectedItemPosition());
					editor.putInt("x",
							1);
					editor.commit();
					Intent in1 = new Intent(SetPref.this, MainActivity.class);
					startActivity(in1);
					finish();
				} 
				else {
					Toast.makeText(getApplicationContext(), error,
							Toast.LENGTH_LONG).show();
				}
			}

		});

	}

	/**
	 * Sent as DeviceID with every request CallApi makes.
	 */
	String getAndroidId() {
		return Settings.Secure.getString(getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * Joins the entries with # and trims the final separator: {"state-","A"} becomes "state-#A".
	 * The array needs at least one element for the trim, and entries must not contain #, or
	 * getStringasArray will split them apart.
	 */
	public String getArrayasString(String a[]) {
		String result = "";
		for (String x : a) {
			result = result + x + "#";
		}
		return result.substring(0, (result.length() - 1));
	}

	/**
	 * Inverse of getArrayasString; split drops trailing empty strings, so "a#b#" gives two
	 * entries.
	 */
	public String[] getStringasArray(String a) {
		Log.v("a", a);
		return a.split("#");
	}

	// Asynchronous task fetching the state, district or mandi list from the server

	private class CallApi extends AsyncTask<String, String, String> 

	{
		/**
		 * Stays empty when the request fails; new JSONArray("") then throws in onPostExecute,
		 * which leaves the spinners unchanged.
		 */
		String responseString = "";
		int buttonflag = 0; // this request's own step, so that a later request can't change how its reply is read

		private ProgressDialog dlog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Progress Dialog
			dlog = new ProgressDialog(SetPref.this);
			dlog.setTitle(getResources().getString(R.string.PleaseWait));
			dlog.setMessage(getResources().getString(R.string.FetchingdatafromServer));
			// The horizontal indeterminate style, with number and percent text hidden, is applied
			// only from Honeycomb on; older versions keep the default style.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Log.d("Ver", Build.VERSION.SDK_INT + "");
				dlog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dlog.setIndeterminate(true);
				dlog.setProgressNumberFormat(null);
				dlog.setProgressPercentFormat(null);
			}
			dlog.setCancelable(false);
			dlog.show();
		}

		@Override
		protected String doInBackground(String... uri) {
			// uri[0] is the level: "state", "district" or "districtmandi". The last two also need
			// uri[1], the parent code.
			String TAG=uri[0]; 
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(serviceURL);
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// An unknown level adds no Level field and leaves buttonflag at 0, so its reply
				// would be read as a state list.
				if(TAG.equals("state")){
					nameValuePairs.add(new BasicNameValuePair("Level","state"));
				}
					
				if (TAG.equals("district")){
					buttonflag = 1;
					nameValuePairs.add(new BasicNameValuePair("Code", uri[1]));
					nameValuePairs.add(new BasicNameValuePair("Level","district"));
				}
					
				if (TAG.equals("districtmandi")){
					buttonflag = 2;
					nameValuePairs.add(new BasicNameValuePair("Code", uri[1]));
					nameValuePairs.add(new BasicNameValuePair("Level","districtmandi"));
				}

				nameValuePairs.add(new BasicNameValuePair("DeviceID",getAndroidId()));
				Log.e("DeviceID", getAndroidId()); 
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse resp = httpclient.execute(httppost);
				HttpEntity ent = resp.getEntity();
				InputStream is = ent.getContent();
				// Reads the whole body line by line into one string, adding back a "\n" after each
				// line.
				BufferedReader buffReader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = buffReader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				String result = sb.toString();
				Log.v("URL : ", uri[0]);
				responseString = result;

			} catch (ClientProtocolException e) {
				Log.e("ERROR", "ClientProtocolException");
			} catch (IOException e) {
				// doInBackground runs off the UI thread, so the toast is posted to it.
				runOnUiThread(new Runnable(){
			        public void run() {
			            Toast.makeText(getApplicationContext(), getResources().getString(R.string.PleaseCheckyourinternetconnection), Toast.LENGTH_SHORT).show();
					}
			           });
				e.printStackTrace();
			} finally {
				// Shuts the connection manager down whether or not the request succeeded.
				httpclient.getConnectionManager().shutdown();
			}
			// The result is "" after any failure, since responseString keeps its initial value.
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog is dismissed before parsing, so a parse failure can't leave it showing.
			if (dlog.isShowing()) dlog.dismiss();
			Log.v("Result is", responseString);
			List<String> list = new ArrayList<String>();
			List<String> id = new ArrayList<String>();
			try {
				// Reads the field rather than result, though both hold the same string.
				JSONArray jAraay = new JSONArray(responseString);
				// The list to fill is picked by this request's own buttonflag: doInBackground sets
				// it to 1 for "district" and 2 for "districtmandi", and the state request keeps 0.
				if (buttonflag == 0) {
					for (int i = 0; i < jAraay.length(); i++) {
						JSONObject jsonObject = jAraay.getJSONObject(i);
						// The placeholder is added inside the loop at i == 0, so an empty reply
						// gives empty arrays with no placeholder. For example,
						// [{"Name":"A","Code":"7"}] gives names {"state-","A"} and codes
						// {"0","7"}.
						if (i == 0) {
							list.add("state-");
							id.add("0");
						}
						list.add(jsonObject.getString("Name"));
						id.add(jsonObject.getString("Code"));
					}
					statenames = list.toArray(new String[list.size()]);
					// Sized from list, which always matches id because both grow together.
					statecodes = id.toArray(new String[list.size()]);
					state.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.layout_customspinner,statenames));
				}

				if (buttonflag == 1) {
					for (int i = 0; i < jAraay.length(); i++) {
						JSONObject jsonObject = jAraay.getJSONObject(i);
						if (i == 0) {
							list.add("district-");
							id.add("0");
						}
						list.add(jsonObject.getString("Name"));
						id.add(jsonObject.getString("Code"));
					}
					// Shows the district row that the state listener hid before this request.
					district.setVisibility(View.VISIBLE);
					textdistrict.setVisibility(View.VISIBLE);
					districtnames = list.toArray(new String[list.size()]);
					districtcodes = id.toArray(new String[list.size()]);
					district.setAdapter(new ArrayAdapter<String>(
							getApplicationContext(),
							R.layout.layout_customspinner, districtnames));
				}

				if (buttonflag == 2) {
					for (int i = 0; i < jAraay.length(); i++) {
						JSONObject jsonObject = jAraay.getJSONObject(i);
						if (i == 0) {
							list.add("mandi-");
							id.add("0");
						}
						// Mandi replies use the keys mandinm and mandicd instead of Name and Code.
						list.add(jsonObject.getString("mandinm"));
						id.add(jsonObject.getString("mandicd"));
					}
					// Shows the mandi row hidden by the state or district listener.
					mandi.setVisibility(View.VISIBLE);
					textmandi.setVisibility(View.VISIBLE);
					mandinames = list.toArray(new String[list.size()]);
					mandicodes = id.toArray(new String[list.size()]);
					mandi.setAdapter(new ArrayAdapter<String>(
							getApplicationContext(),
							R.layout.layout_customspinner, mandinames));
				}

			} catch (JSONException e) {
				// A malformed reply or a missing key stops the fill before the arrays are
				// assigned, so that level keeps its previous arrays and adapter.
				e.printStackTrace();
			}
		}// post
	}
}
