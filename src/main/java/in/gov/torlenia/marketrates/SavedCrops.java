/*
 * Lets the user pick a state, district and mandi from chained spinners, list the commodities of
 * that mandi, see a commodity's price, and save the choice. On start the activity rebuilds the
 * three location spinners from lists and positions stored in the MANDIRATES preferences. From then
 * on, each spinner change starts a CallApi task that posts a form to the rates service and, back
 * on the UI thread, fills the next spinner or the price text. The name and code arrays are
 * activity fields shared by the listeners and CallApi, so a listener looks up a code by spinner
 * position. Submit writes codes, lists and positions back to preferences and opens MainActivity.
 */
package in.gov.torlenia.marketrates;

import android.app.Activity;
import android.app.ProgressDialog;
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

public class SavedCrops extends Activity {

	Spinner state;
	Spinner district;
	Spinner mandi;
	Spinner crop;
	TextView pricetext;
	TextView textprice;
	TextView textmandi;
	TextView textcrop;
	/**
	 * Step of the spinner last changed: 0 after setup, 1 state, 2 district, 3 mandi, 4 crop.
	 * CallApi keeps its own copy, so a reply is read by the step of its request, not by this
	 * field.
	 */
	int buttonflag = 0;
	String serviceURL = "https://dackkms.gov.in/Account/androidapi.aspx";
	/**
	 * Each names array runs parallel to its codes array. Index 0 holds a placeholder such as
	 * "state-" with code "0", and entry i names the place whose code is at i, so position 0 means
	 * nothing chosen.
	 */
	String[] statenames;
	String[] districtnames;
	String[] mandinames;
	String[] statecodes;
	String[] districtcodes;
	String[] mandicodes;
	String[] cropnames;
	String[] cropcodes;
	/**
	 * one and two start false and make the state and district listeners ignore their first
	 * selection callback.
	 */
	boolean one, two, three;
	Button Submit;
	SharedPreferences pref;
	SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_savedcrops);

		// MANDIRATES holds the chosen codes and the '#'-joined lists that Submit writes; pref and
		// editor must exist before updateViewNew reads them.
		pref = getSharedPreferences("MANDIRATES", MODE_PRIVATE);
		editor = pref.edit();
		getIntent().getStringExtra("from");
		// Views must be bound first, because updateViewNew sets adapters and listeners on them.
		intializeViews();
		updateViewNew();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu;
		// this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem item = menu.findItem(R.id.action_refresh);
		// The refresh item is hidden here, so its case in onOptionsItemSelected is only reached if
		// something shows it again.
		item.setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean x = true;
		Intent intent;
		int id = item.getItemId();
		switch (id) {
		case R.id.action_refresh: {
			// Restarts this activity with the same intent and ends the current instance, so
			// everything reloads from preferences.
			intent = getIntent();
			startActivity(intent);
			finish();
		}
			break;
		case R.id.action_GPS: {
			intent = new Intent(SavedCrops.this, MainActivity.class);
			// CLEAR_TASK together with NEW_TASK drops this activity and its back stack, leaving
			// MainActivity as the only screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
			break;
		// This screen is already showing, so there is nothing to do.
		case R.id.action_savedmarket: {

		}
			break;
		case R.id.action_settings: {
			intent = new Intent(SavedCrops.this, SetPref.class);
			intent.putExtra("from", "main");
			startActivity(intent);
			finish();
		}

			break;
		case R.id.action_exit: {
			// finish closes the screen, then System.exit ends the whole process.
			finish();
			System.exit(0);
		}
			break;

		default: {
			x = super.onOptionsItemSelected(item);
		}
		}
		return x;
	}

	/**
	 * Rebuilds the location spinners from stored lists, then attaches the listeners. With nothing
	 * stored, each default splits into a single placeholder, e.g. "state-" gives {"state-"} with
	 * codes {"0"}, so each spinner shows only its prompt.
	 */
	private void updateViewNew() {
		buttonflag = 0;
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
		// Selections are restored before any listener exists. The spinner reports them later,
		// which is why the state and district listeners skip their first call and keep the
		// restored lists.
		state.setSelection(pref.getInt("s_stateposition", 0));
		district.setSelection(pref.getInt("s_districtposition", 0));
		mandi.setSelection(pref.getInt("s_mandiposition", 0));
		// Loads commodities for the restored mandi at once; with no saved data the position is 0
		// and the code sent is "0".
		new CallApi()
				.execute("Crop", mandicodes[mandi.getSelectedItemPosition()]
						+ "");
		state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				buttonflag = 1;
				// the first selection comes from restoring the saved position
				if (one == true) {
					// A new state makes the old district and mandi lists invalid, so both stay
					// hidden until the district reply makes the district spinner visible again.
					district.setVisibility(View.GONE);
					mandi.setVisibility(View.GONE);
					if (position > 0) {
						new CallApi().execute("district", statecodes[position]
								+ "");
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
				// Same first-call skip as the state spinner, keyed on two.
				if (two == true) {

					// The mandi spinner stays hidden until the districtmandi reply shows it with
					// the new list.
					mandi.setVisibility(View.GONE);
					if (position > 0) {

						new CallApi().execute("districtmandi",
								districtcodes[position] + "");
					}

				} else
					two = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		mandi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				buttonflag = 3;
				// There is no first-call skip here, so a restored mandi position above 0 also
				// requests commodities, on top of the request made above.
				if (position > 0) {
					new CallApi().execute("Crop",
							mandicodes[position] + "");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		crop.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				buttonflag = 4;
				if (position > 0) {
					// Argument order matters: uri[1] is the crop code and uri[2] the mandi code,
					// which CallApi sends as CropCode and Code.
					new CallApi().execute("price",
							cropcodes[position] + "",
							mandicodes[mandi.getSelectedItemPosition()]
									+ "");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		Submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each spinner left at position 0 adds its message to error. count reaches 3 only
				// when all three positions are above 0; e.g. state and mandi chosen with district
				// at 0 gives count 2 and a toast with only the district message.
				String error = "";
				int count = 0;
				if (state.getSelectedItemPosition() > 0)
					count++;
				else
					error += getResources().getString(R.string.err_selectstate);

				if (district.getSelectedItemPosition() > 0)
					count++;
				else
					error += getResources()
							.getString(R.string.err_selectDist);

				if (mandi.getSelectedItemPosition() > 0)
					count++;
				else
					error += getResources().getString(
							R.string.err_selectmandi);

				if (count >= 3) {

					// Positions index the code arrays directly, which holds because each code
					// array is parallel to the names shown.
					editor.putString(
							"statecode",
							statecodes[state.getSelectedItemPosition()]).commit();
					editor.putString(
							"districtcode",
							districtcodes[district.getSelectedItemPosition()])
							.commit();
					editor.putString(
							"mandicode",
							mandicodes[mandi.getSelectedItemPosition()])
							.commit();
					editor.putString("session", "yes").commit();
					// These s_ lists and the positions below let updateViewNew rebuild the same
					// spinners next time; they are saved by the commit further down.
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

					editor.commit();

					// MainActivity opens and this screen finishes, so Back does not return here.
					Intent intent = new Intent(SavedCrops.this,
							MainActivity.class);

					startActivity(intent);
					finish();
				} else
					Toast.makeText(getApplicationContext(), error,
							Toast.LENGTH_LONG).show();
			}
		});

	}

	private void intializeViews() {
		state = (Spinner) findViewById(R.id.spinner_state);
		district = (Spinner) findViewById(R.id.spinner_district);
		mandi = (Spinner) findViewById(R.id.spinner_mandi);
		crop = (Spinner) findViewById(R.id.spinner_crop);
		Submit = (Button) findViewById(R.id.button_submit);
		pricetext = (TextView) findViewById(R.id.textView_price);
		textprice = (TextView) findViewById(R.id.textView_pricetitle);
		textmandi = (TextView) findViewById(R.id.textView_mandi);
		textcrop = (TextView) findViewById(R.id.textView_crop);
	}

	/**
	 * Builds the screen from a fresh state list instead of stored data. It requests states at once
	 * and sets state and district listeners without the first-call skip; it attaches no mandi or
	 * crop listener.
	 */
	private void updateViews() {
		// CALL STATE ON CREATE
		buttonflag = 0;
		new CallApi().execute("state");
		state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				buttonflag = 1;
				district.setVisibility(View.GONE);
				mandi.setVisibility(View.GONE);
				if (position > 0) {
					new CallApi().execute("district", statecodes[position]
							+ "");
				}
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
				if (position > 0) {

					new CallApi().execute("districtmandi",
							districtcodes[position] + "");

				}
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
				if (state.getSelectedItemPosition() > 0)
					count++;
				else
					error += getResources().getString(R.string.err_selectstate);

				if (district.getSelectedItemPosition() > 0)
					count++;
				else
					error += getResources()
							.getString(R.string.err_selectDist);

				if (mandi.getSelectedItemPosition() > 0)
					count++;
				else
					error += getResources().getString(
							R.string.err_selectmandi);

				if (count >= 3) {

					editor.putString(
							"statecode",
							statecodes[state.getSelectedItemPosition()]).commit();
					editor.putString(
							"districtcode",
							districtcodes[district.getSelectedItemPosition()])
							.commit();
					editor.putString(
							"mandicode",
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

					editor.commit();

					Intent intent = new Intent(SavedCrops.this,
							MainActivity.class);

					startActivity(intent);
					finish();
				} else
					Toast.makeText(getApplicationContext(), error,
							Toast.LENGTH_LONG).show();
			}
		});

	}

	/**
	 * ANDROID_ID is the per-device identifier from Settings.Secure, sent to the service as
	 * DeviceID.
	 */
	String getAndroidId() {
		return Settings.Secure.getString(getApplicationContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Joins with '#' and drops the final separator, e.g. {"state-","12"} gives "state-#12#", then
	 * "state-#12". Elements must not contain '#', or getStringasArray would split them apart.
	 */
	public String getArrayasString(String[] array) {
		String result = "";
		for (String x : array)
			result += x + "#";
		return result.substring(0, result.length() - 1);
	}

	/**
	 * Reverses getArrayasString. String.split drops trailing empty strings.
	 */
	public String[] getStringasArray(String string) {
		Log.v("a", string);
		return string.split("#");
	}

	/**
	 * Handles one POST per instance. The first argument picks the Level and the fields sent,
	 * doInBackground returns the raw body, and onPostExecute parses it on the UI thread into the
	 * arrays and spinner for this request's buttonflag.
	 */
	private class CallApi extends AsyncTask<String, String, String> {
		private ProgressDialog dlog;
		/**
		 * Stays "" when the request fails, so onPostExecute cannot parse it as JSON.
		 */
		String responseString = "";
		int buttonflag = 0; // this request's own step, so that a later request can't change how its reply is read

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlog = new ProgressDialog(SavedCrops.this);
			dlog.setTitle(getResources().getString(R.string.PleaseWait));
			dlog.setMessage(getResources().getString(
					R.string.FetchingdatafromServer));
			// On HONEYCOMB and later, shows a horizontal indeterminate bar with the number and
			// percent text removed; older versions keep the default style.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Log.d("Ver", Build.VERSION.SDK_INT + "");
				dlog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dlog.setIndeterminate(true);
				dlog.setProgressNumberFormat(null);
				dlog.setProgressPercentFormat(null);
			}
			// The dialog cannot be cancelled, so it blocks the screen until onPostExecute
			// dismisses it.
			dlog.setCancelable(false);
			dlog.show();
		}

		@Override
		protected String doInBackground(String... uri) {
			String TAG = uri[0];
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(serviceURL);
			try {
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// "state" sends only Level and leaves buttonflag at 0. An unknown tag sends just
				// DeviceID, and its reply is also read as a state list.
				if (TAG.equals("state"))
					nameValuePairs.add(new BasicNameValuePair("Level", "state"));

				if (TAG.equals("district")) {
					buttonflag = 1;
					nameValuePairs.add(new BasicNameValuePair("Code", uri[1]));
					nameValuePairs.add(new BasicNameValuePair("Level",
							"district"));
				}

				if (TAG.equals("districtmandi")) {
					buttonflag = 2;
					nameValuePairs.add(new BasicNameValuePair("Code", uri[1]));
					nameValuePairs.add(new BasicNameValuePair("Level",
							"districtmandi"));
				}

				if (TAG.equals("Crop")) {
					buttonflag = 3;
					nameValuePairs.add(new BasicNameValuePair("Code", uri[1]));
					nameValuePairs.add(new BasicNameValuePair("Level", "Crop"));
				}
				if (TAG.equals("price")) {
					buttonflag = 4;
					// For price, Code carries the mandi code (uri[2]) and CropCode the crop code
					// (uri[1]).
					nameValuePairs.add(new BasicNameValuePair("Code", uri[2]));
					nameValuePairs.add(new BasicNameValuePair("CropCode",
							uri[1]));
					nameValuePairs.add(new BasicNameValuePair("Level", TAG));
				}

				nameValuePairs.add(new BasicNameValuePair("DeviceID",
						getAndroidId()));
				Log.e("DeviceID", getAndroidId());

				// Fields are sent form-urlencoded in the request body.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();

				BufferedReader buffReader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				// readLine strips line ends, so each line gets "\n" back. JSON parsing ignores
				// them, but the price text shows them.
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
				// doInBackground runs off the UI thread, so the toast is posted to the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(
								getApplicationContext(),
								getResources()
										.getString(
												R.string.PleaseCheckyourinternetconnection),
								Toast.LENGTH_SHORT).show();

					}
				});

				e.printStackTrace();
			} finally {
				// Runs after both success and failure and releases the client's connections.
				httpclient.getConnectionManager().shutdown();
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dlog.isShowing())
				dlog.dismiss();
			Log.v("Result is", responseString);

			// list and id grow together. The placeholder and code "0" are added only at i == 0, so
			// an empty reply array gives zero-length arrays with no placeholder.
			List<String> id = new ArrayList<String>();
			List<String> list = new ArrayList<String>();
			try {
				// A reply that is not a JSON array throws here, skips every list branch, and ends
				// in the catch below.
				JSONArray jAraay = new JSONArray(responseString);
				if (buttonflag == 0) {
					for (int i = 0; i < jAraay.length(); i++) {
						JSONObject jsonObject = jAraay.getJSONObject(i);
						if (i == 0) {
							list.add("state-");
							id.add("0");
						}
						list.add(jsonObject.getString("Name"));
						id.add(jsonObject.getString("Code"));
					}
					statenames = list.toArray(new String[list.size()]);
					// id and list always have the same size, so sizing by list is exact.
					statecodes = id.toArray(new String[list.size()]);
					state.setAdapter(new ArrayAdapter<String>(
							getApplicationContext(),
							R.layout.layout_customspinner, statenames));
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
					district.setVisibility(View.VISIBLE);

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
						list.add(jsonObject.getString("mandinm"));
						id.add(jsonObject.getString("mandicd"));
					}
					mandi.setVisibility(View.VISIBLE);
					mandinames = list.toArray(new String[list.size()]);
					mandicodes = id.toArray(new String[list.size()]);

					mandi.setAdapter(new ArrayAdapter<String>(
							getApplicationContext(),
							R.layout.layout_customspinner, mandinames));
				}

				if (buttonflag == 3) {
					for (int i = 0; i < jAraay.length(); i++) {
						JSONObject jsonObject = jAraay.getJSONObject(i);
						if (i == 0) {
							list.add("commodity-");
							id.add("0");
						}
						list.add(jsonObject.getString("Name"));
						id.add(jsonObject.getString("Code"));
					}
					// A new commodity list hides any old price until a crop is picked.
					pricetext.setVisibility(View.GONE);
					textprice.setVisibility(View.GONE);

					crop.setVisibility(View.VISIBLE);
					pricetext = (TextView) findViewById(R.id.textView_price);
					textcrop.setVisibility(View.VISIBLE);
					cropnames = list.toArray(new String[list.size()]);
					cropcodes = id.toArray(new String[list.size()]);
					// Reached only when the reply array was empty, since any element also adds the
					// placeholder.
					if (list.size() == 0)
						Toast.makeText(
								getApplicationContext(),
								"No commodities found for selected preferences",
								Toast.LENGTH_SHORT).show();

					crop.setAdapter(new ArrayAdapter<String>(
							getApplicationContext(),
							R.layout.layout_customspinner, cropnames));

				}

			} catch (JSONException e) {
				// the price response is not a JSON array; show it as plain text
				if (buttonflag == 4) {
					// This is the only path that makes the price views visible; the Crop branch
					// hides them again.
					pricetext.setVisibility(View.VISIBLE);
					textprice.setVisibility(View.VISIBLE);
					Log.v("price", result);
					pricetext.setText(result);
				}

				e.printStackTrace();
			}
		}

	}

}
