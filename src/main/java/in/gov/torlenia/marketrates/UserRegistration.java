/*
 * Runs a one-time registration screen: while the saved "registered" preference is "no" (the
 * default when it is missing), it loads a state list from the service, loads districts when a
 * state is picked, and submits the name, mobile number and chosen codes; otherwise it opens
 * MainActivity at once. Each server call is a separate CallApi task that posts a form in the
 * background, then parses the reply on the UI thread into parallel name and code arrays that back
 * the spinners. Position 0 of each spinner is a placeholder, so a spinner position indexes the
 * matching code array directly.
 */
package in.gov.torlenia.marketrates;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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

public class UserRegistration extends Activity {
	EditText name, number;
	Spinner state, district;
	TextView textdistrict;

	
	Button submit;
	int buttonflag = 0;
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	/**
	 * Parallel arrays filled from server replies: index i of a names array and index i of its
	 * codes array describe the same entry, and index 0 is the placeholder whose code is "0".
	 */
	String statecodes[], statenames[],districtnames[],districtcodes[];
	static final String serviceURL = "https://marketrates.example/Account/androidapi.aspx";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_registration);
		// Must run first, because the preference check below and updateView both use pref and the
		// view fields it assigns.
		intializeView();
		
		// Once a submit reply containing "Saved" stores "yes", later launches skip this screen,
		// and finish() keeps it out of the back stack.
		if (pref.getString("registered", "no").equals("no")) {
			updateView();
		} else {
			Intent intent = new Intent(getApplicationContext(),MainActivity.class);
			startActivity(intent);
			finish();

		}
	}

	private void updateView() {
		submit.setOnClickListener(new View.OnClickListener() {
								@Override
			public void onClick(View v) {
				// Counts passed checks out of four and appends one message per failed check; for
				// example, a blank name and a 9-digit number give success 2 and a toast with both
				// messages joined.
				int success = 0;
				String error = "";
				
				if (name.getText().toString().trim().length() == 0) {
					error += getResources().getString(R.string.err_enterName);
				} else success++;
				
				// Only the length is checked here: exactly 10 characters, untrimmed.
				if (number.getText().toString().length() != 10) {
					error += getResources().getString(R.string.err_enterNum);
				} else success++;
				
				// Position 0 is the placeholder added when the list is parsed, so it means nothing
				// has been chosen yet.
				if (state.getSelectedItemPosition() == 0) {
					error += getResources().getString(R.string.err_selectstate);
				} else success++;
				if(district.getSelectedItemPosition()==0){
				    error += getResources().getString(R.string.err_selectDist);
				}
				else success++;
				if (success == 4) {
					new CallApi().execute("submit");
				} 
				else {
					Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
				}
			}
		});

		buttonflag = 0;
		// Loads the state list; this task's own step stays 0, which routes its reply to the state
		// branch in onPostExecute.
		new CallApi().execute("state");

		state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				buttonflag = 1;
				// Every new state selection hides the district picker until a fresh district list
				// arrives and onPostExecute shows it again.
				district.setVisibility(View.GONE);
				textdistrict.setVisibility(View.GONE);
				if (position > 0) {
					// statecodes lines up with spinner positions, so position 1 sends the code of
					// the first state in the reply.
					new CallApi().execute("district", statecodes[position]);
				}

			}
									@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		district.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
				public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				buttonflag = 2;
				if (position > 0) {
					new CallApi().execute("districtmandi",districtcodes[position]);
				}

			}
		
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

	}

	private void intializeView() {
		// Registration state lives in the private MANDIRATES preferences; editor is kept for the
		// commit after a successful submit.
		pref = getSharedPreferences("MANDIRATES", MODE_PRIVATE);
		editor = pref.edit();

		name = (EditText) findViewById(R.id.editText_name);
		number = (EditText) findViewById(R.id.editText_number);
		state = (Spinner) findViewById(R.id.spinner_state);
		district = (Spinner) findViewById(R.id.spinner_district);
	

		submit = (Button) findViewById(R.id.button_submit);
		textdistrict = (TextView) findViewById(R.id.textView_textdistrict);
	}
	/**
	 * Returns the platform's per-device ANDROID_ID, which doInBackground attaches as DeviceID to
	 * every request.
	 */
	String getAndroidId(){
		return Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
/**
 * Performs one form POST per instance: onPreExecute blocks the screen with a dialog,
 * doInBackground sends the parameters for the tag in its first argument and returns the raw body,
 * and onPostExecute parses that body according to this task's step. An AsyncTask can run only
 * once, so each request creates a new instance.
 */
private class CallApi extends AsyncTask<String, String, String> {
    /**
     * Stays empty when the request fails, which makes the JSON branches throw and the submit
     * branch report failure.
     */
    String responseString = "";
    int buttonflag = 0; // this request's own step, so that a later request can't change how its reply is read
    private ProgressDialog dlog;
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		dlog = new ProgressDialog(UserRegistration.this);
		dlog.setTitle(getResources().getString(R.string.PleaseWait));
		dlog.setMessage(getResources().getString(R.string.FetchingdatafromServer));
		// The indeterminate horizontal style with null number and percent formats needs API 11 or
		// later; older devices keep the default spinner-style dialog.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			Log.d("Ver", android.os.Build.VERSION.SDK_INT + "");
			dlog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			dlog.setIndeterminate(true);
			dlog.setProgressNumberFormat(null);
			dlog.setProgressPercentFormat(null);
		}
		// Not cancelable, so the screen stays blocked until onPostExecute dismisses the dialog.
		dlog.setCancelable(false);
		dlog.show();
	}

	@Override
				protected String doInBackground(String... uri) {
		// uri[0] selects the request kind; district and districtmandi also read the code from
		// uri[1].
		String TAG = uri[0];
	
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(serviceURL);

		try {
			List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
			
		
			if (TAG.equals("state")) {
				
				urlParameters.add(new BasicNameValuePair("Level", "state"));

			}
		
			if (TAG.equals("district")) {
				buttonflag = 1;
				urlParameters.add(new BasicNameValuePair("Code", uri[1]));
				urlParameters.add(new BasicNameValuePair("Level", "district"));

			}
			if (TAG.equals("districtmandi")) {
				buttonflag = 2;
				urlParameters.add(new BasicNameValuePair("Code", uri[1]));
				urlParameters.add(new BasicNameValuePair("Level", "districtmandi"));

			}

			if (TAG.equals("submit")) {
				buttonflag = 3;
				urlParameters.add(new BasicNameValuePair("Name", name.getText().toString()));
				urlParameters.add(new BasicNameValuePair("Level", "user"));
				urlParameters.add(new BasicNameValuePair("Mobile", number.getText().toString()));
				// The selected spinner positions index straight into the code arrays; onClick has
				// already ruled out the placeholder at 0.
				urlParameters.add(new BasicNameValuePair("Code", statecodes[state.getSelectedItemPosition()]));
				urlParameters.add(new BasicNameValuePair("CropCode", districtcodes[district.getSelectedItemPosition()]));



			}
			// Appended for every request kind, after the kind-specific parameters.
			urlParameters.add(new BasicNameValuePair("DeviceID",getAndroidId()));
			Log.e("DeviceID",getAndroidId());
			
			post.setEntity(new UrlEncodedFormEntity(urlParameters));
			HttpResponse response = client.execute(post);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			// Decodes the body as UTF-8 and re-joins its lines with a trailing newline each; both
			// the JSON parser and the contains check accept that.
			BufferedReader buffReader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;

			while ((line = buffReader.readLine()) != null) {

				sb.append(line + "\n");
			}

			is.close();

			responseString = sb.toString();

			Log.v("URL : ", uri[0]);

		} catch (ClientProtocolException e) {
			Log.e("ERROR", "ClientProtocolException");

		} catch (IOException e) {
			// doInBackground runs off the main thread, so the toast is posted to the UI thread.
			runOnUiThread(new Runnable() {

                                                public void run() {
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.PleaseCheckyourinternetconnection),Toast.LENGTH_SHORT).show();
				}
			});
			e.printStackTrace();
		} finally {
			// A new client is made for each task, so its connections are released here whether or
			// not the request succeeded.
			client.getConnectionManager().shutdown();
		}
		return responseString;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Dismisses before parsing, so the dialog closes even when the reply fails to parse.
		if (dlog.isShowing()) {
			dlog.dismiss();
		}
		Log.v("Result is", responseString);
		JSONArray jAraay;

		List<String> list = new ArrayList<String>();
		List<String> id = new ArrayList<String>();
		
		try {
			
		
			if (buttonflag == 0) {

				jAraay = new JSONArray(responseString);
				for (int i = 0; i < jAraay.length(); i++) {
					JSONObject jsonObject = jAraay.getJSONObject(i);
				
					
						// The placeholder pair is added only before the first real entry, so an
						// empty array yields empty arrays; for example, [{Name:A,Code:7}] gives
						// names [state-, A] and codes [0, 7].
						if (i == 0) {
							list.add("state-");
							id.add("0");
						}
						list.add(jsonObject.getString("Name"));
						id.add(jsonObject.getString("Code"));
					

				}
				
				statenames = list.toArray(new String[list.size()]);
				// Sized from list, which always matches id in length because entries are added in
				// pairs.
				statecodes = id.toArray(new String[list.size()]);
				state.setAdapter(new ArrayAdapter( getApplicationContext(),R.layout.layout_customspinner, statenames));

			}
			
			if (buttonflag == 1) {

				jAraay = new JSONArray(responseString);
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
				textdistrict.setVisibility(View.VISIBLE);
				districtnames = list.toArray(new String[list.size()]);
				districtcodes = id.toArray(new String[list.size()]);
				district.setAdapter(new ArrayAdapter( getApplicationContext(),R.layout.layout_customspinner, districtnames));

			}

			
			
			if (buttonflag == 3) {
				Log.v(result, result);
				// Success is a plain substring test on the body; any other reply, including the
				// empty one after a network error, shows the failure toast.
				if (result.contains("Saved")) {

					editor.putString("registered", "yes").commit();
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.register_success), Toast.LENGTH_LONG).show();
					
					Intent in1 = new Intent(getApplicationContext(),MainActivity.class);
					startActivity(in1);
					finish();
				}

				else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.register_fail), Toast.LENGTH_LONG).show();
				}

			}

		}

		catch (JSONException e) {
			// A malformed or empty reply throws before any adapter is set, so the spinner keeps
			// its old list and, for districts, the picker stays hidden.
			e.printStackTrace();
		}

	}
}
}
