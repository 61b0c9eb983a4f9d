/*
 * Shows the crops of one market as a grid and, when a crop is tapped, posts its code and the
 * market code to the web service and shows the reply in a dialog. onCreateView reads the crop
 * arrays, market code and market name from the fragment arguments, binds the views, then fills the
 * grid and installs the click listener. A tap stores the grid position in pos and starts CallApi,
 * whose doInBackground records the request kind in TAG. onPostExecute uses TAG to pick its branch
 * and uses pos to title the dialog with the crop name.
 */
package in.gov.torlenia.marketrates;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import in.gov.torlenia.marketrates.customadapters.CustomGrid;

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

public class GridForCrops extends Fragment {

	GridView commodities;
	Activity con;
	/**
	 * Parallel arrays from the arguments: entry i of each describes the same crop, and the grid
	 * position indexes them.
	 */
	String[] cropnames, cropcodes, cropimages;
	TextView mandititle;
	String mandicode;
	/**
	 * Grid position of the last tapped crop, read back in onPostExecute for the dialog title.
	 */
	int pos;
	final String serviceURL = "https://dackkms.gov.in/Account/androidapi.aspx";
	/**
	 * TAG_price is both the request kind passed to CallApi and the value sent as Level; TAG holds
	 * the kind of the running request.
	 */
	String TAG_price = "price", TAG;

	public GridForCrops() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_gridcrop, container, false);
		
		//获取传进来的数据
		cropnames = getArguments().getStringArray("cropnames");
		cropcodes = getArguments().getStringArray("cropcodes");
		cropimages = getArguments().getStringArray("cropimages");
		// These keys must match those put in the Bundle by the fragment that opens this one;
		// cropnames must be present, since updateviews sizes its array from it.
		mandicode = getArguments().getString("mandicode");

		// Views and con must be set before the title and the adapter use them.
		intializeViews(view);
		mandititle.setText(getArguments().getString("mandiname"));
		updateviews(view);
		return view;
	}

	private void updateviews(View view) {
		// One empty string per crop, so each cell gets an empty second text next to its name and
		// image.
		String[] temp = new String[cropnames.length];
		for (int i = 0; i < temp.length; i++) {
			temp[i] = "";
		}
		// 根据上一个页面传进来的不同参数设置不同的数据，来显示界面
		CustomGrid adapter = new CustomGrid(con, cropnames, temp, cropimages);
		commodities.setAdapter(adapter);

		commodities.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				pos = position;
				// The arguments are the request kind, the crop code and the market code, read as
				// uri[0], uri[1] and uri[2] in doInBackground.
				new CallApi().execute(TAG_price, cropcodes[position], mandicode);
			}
		});
	}

	private void intializeViews(View view) {
		con = getActivity();
		commodities = (GridView) view.findViewById(R.id.gridView_cropgrid);
		mandititle = (TextView) view.findViewById(R.id.textView_mandi);
	}

	/**
	 * Reads the device's Android ID through con, so it works only after intializeViews has set
	 * con; doInBackground calls it on the worker thread.
	 */
	String getAndroidId() {
		return Settings.Secure.getString(con.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	private class CallApi extends AsyncTask<String, String, String> {
		private ProgressDialog dlog;
		String responseString = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlog = new ProgressDialog(con);
			dlog.setTitle(getResources().getString(R.string.PleaseWait));
			dlog.setMessage(getResources().getString(
					R.string.FetchingdatafromServer));

			// On API 11 and above the dialog becomes an indeterminate horizontal bar with its
			// number and percent labels hidden; older versions keep the default style.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// will work only on API 11+
				Log.d("Ver", "" + Build.VERSION.SDK_INT);
				dlog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dlog.setIndeterminate(true);
				dlog.setProgressNumberFormat(null);
				dlog.setProgressPercentFormat(null);
			}
			// Not cancelable, so it stays up until onPostExecute dismisses it.
			dlog.setCancelable(false);
			dlog.show();
		}

		@Override
		protected String doInBackground(String... uri) {
			TAG = uri[0];
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(serviceURL);
			try {
				List<NameValuePair> urlParameters = null;
				// Only the price kind adds parameters, and any other kind sends just DeviceID; a
				// price request posts CropCode, Code, Level=price and DeviceID.
				if (TAG.equals("price")) {
					urlParameters = new ArrayList<NameValuePair>();
					urlParameters.add(new BasicNameValuePair("CropCode", uri[1]));
					urlParameters.add(new BasicNameValuePair("Code", uri[2]));
					urlParameters.add(new BasicNameValuePair("Level", TAG_price));
				}
				if (urlParameters == null) {
					urlParameters = new ArrayList<NameValuePair>();
				}
				urlParameters.add(new BasicNameValuePair("DeviceID", getAndroidId()));
				Log.e("DeviceID", getAndroidId());
				post.setEntity(new UrlEncodedFormEntity(urlParameters));
				HttpResponse response = client.execute(post);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader buffReader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				// Every line gets a trailing newline, so a one-line reply "x" is stored as "x\n".
				while ((line = buffReader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				String result = sb.toString();

				Log.v("URL : ", uri[0]);
				responseString = result;
				Log.v("result", result);

			} catch (ClientProtocolException e) {
				Log.e("ERROR", "ClientProtocolException");

			} catch (IOException e) {
				// After an IO failure responseString stays empty; the toast is posted to the UI
				// thread because doInBackground runs off it.
				con.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(con, R.string.PleaseCheckyourinternetconnection, Toast.LENGTH_SHORT).show();
					}
				});
				e.printStackTrace();
			} finally {
				// Runs after success and after failure, releasing the client created for this one
				// request.
				client.getConnectionManager().shutdown();
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			if (dlog.isShowing()) {
				dlog.dismiss();
			}
			Log.v("Result is", responseString);

			// After a failed request responseString is still empty, so the dialog opens with an
			// empty body.
			if (TAG.equals(TAG_price)) {
				final Dialog dialog = new Dialog(con);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.custom_dialog);

				TextView title = (TextView) dialog
						.findViewById(R.id.textView_title);
				TextView content = (TextView) dialog
						.findViewById(R.id.textView_content);
				Button done = (Button) dialog.findViewById(R.id.button_done);

				// pos was set by the tap that started this task.
				title.setText(cropnames[pos]);
				content.setText(responseString);
				done.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}
	}
}
