/*
 * Finds the user's location, lists markets within a chosen radius in a grid, and opens a crop grid
 * for a tapped market. The first location fix with nonzero coordinates stops GPS, shows the seek
 * bar, shows the city and runs CallApi with the latlongmandi kind; each seek bar release repeats
 * that call with the new radius. A tap stores the position in pos and runs CallApi with the Crop
 * kind, whose reply becomes the arguments of a new GridForCrops fragment. The market names and
 * codes stored by the first kind are read by the second through pos.
 */
package in.gov.torlenia.marketrates;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import in.gov.torlenia.marketrates.customadapters.CustomGrid;
import in.gov.torlenia.marketrates.helper.MyLocation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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

public class GridForMandis extends Fragment {

	SeekBar range;
	GridView mandigrid;
	TextView textRange, locationtext;
	Activity con;
	/**
	 * Parallel arrays from the last market reply: index i of each is the same market and matches
	 * its grid position.
	 */
	String[] mandinames;
	String[] mandicodes;
	String[] mandidistance;
	/**
	 * Set by the location callback and sent as strings by callservice.
	 */
	double latitude, longitude;
	/**
	 * Progress dialog shown while waiting for a location fix and closed on the first usable one.
	 */
	ProgressDialog p;
	final String TAG_latlongmandi = "latlongmandi", TAG_Crop = "Crop";
	MyLocation myLocation;
	/**
	 * Turns true on the first usable fix, so later fixes are ignored.
	 */
	boolean locationstatus;
	final String serviceURL = "https://dackkms.gov.in/Account/androidapi.aspx";
	/**
	 * Request kind of the running CallApi, set in doInBackground and read in onPostExecute to
	 * choose how to parse the reply.
	 */
	String TAG;
	int pos;

	public GridForMandis() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_gridmandi, container,
				false);

		intializeViews(view);
		// Any exception from the location setup is reduced to a toast; the listeners below are
		// still installed.
		try {
			startlocation();
		} catch (Exception e) {
			Toast.makeText(con,
					getResources()
							.getString(R.string.weareunabletofetchlocation),
					Toast.LENGTH_SHORT).show();
		}

		updateview(view);
		// 设置当配置改变时，不会让进行重绘
		setRetainInstance(true);
		return view;
	}

	// 更新view属性
	private void updateview(View view) {
		
		// SeekBar控件拖动事件监听
		range.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Holds the last seen progress; the label shows progress times 5 km, so progress 3
			// reads 15.
			int range = 0;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				range = seekBar.getProgress();
				textRange.setText(getResources().getString(
						R.string.marketsUnder)
						+ (range) * 5
						+ getResources().getString(R.string.km));

				// 如果当前的范围进度条的进度为0，则强制将进度设为1
				if (range == 0) {
					// A release at 0 is moved to 1, so callservice below sends a radius of 5 km
					// rather than 0.
					seekBar.setProgress(1);
					textRange.setText(getResources().getString(
							R.string.marketsUnder)
							+ " 5 "
							+ getResources().getString(R.string.km));
				}

				// Each release fetches markets again, using the latitude and longitude last stored
				// by the location callback.
				callservice();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				range = seekBar.getProgress();
				textRange.setText(getResources().getString(
						R.string.marketsUnder)
						+ (range) * 5
						+ getResources().getString(R.string.km));
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				range = progress;
				textRange.setText(getResources().getString(
						R.string.marketsUnder)
						+ (range) * 5
						+ getResources().getString(R.string.km));
			}
		});

		// 监听GridView的点击事件
		mandigrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				pos = position;
				// Kind Crop plus the tapped market's code, read as uri[0] and uri[1].
				new CallApi().execute(TAG_Crop, mandicodes[position]);
			}
		});
	}

	private void callservice() {
		// Coordinates go as decimal strings; the radius is not passed here but read from the seek
		// bar inside doInBackground.
		new CallApi().execute(TAG_latlongmandi, latitude + "",
				longitude + "");
	}

	// 开始定位
	private void startlocation() {
		LocationManager lm = (LocationManager) con
				.getSystemService(Context.LOCATION_SERVICE);
		// getting GPS status
		boolean isGPSEnabled = lm
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// Only prompts the user; the lookup below starts either way.
		if (!isGPSEnabled) {
			showGPSDisabledAlertToUser();

		}
		con.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				p.setMessage(getResources()
						.getString(R.string.gettingyourlocation));
				p.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				p.setIndeterminate(true);
				if (!p.isShowing())
					p.show();
				MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
					@Override
					public void gotLocation(Location location) {
						latitude = location.getLatitude();
						longitude = location.getLongitude();
						Log.v("latlong", location.getLatitude() + "--"
								+ location.getLongitude());

						// Only the first fix with both coordinates nonzero is used; a fix with
						// either at 0 is skipped and the GPS setting is checked again, prompting
						// once more if it is off.
						if (!locationstatus) {
							if ((latitude != 0) && (longitude != 0)) {

								myLocation.stopGPS();
								range.setVisibility(View.VISIBLE);
								locationstatus = true;
								p.dismiss();
								p.cancel();
								// The city label is set before the first market request is
								// started.
								getCityfromlatlong(latitude, longitude);
								callservice();
							} else {
								LocationManager lm = (LocationManager) con
										.getSystemService(Context.LOCATION_SERVICE);
								// getting GPS status
								boolean isGPSEnabled = lm
										.isProviderEnabled(LocationManager.GPS_PROVIDER);

								if (!isGPSEnabled) {
									showGPSDisabledAlertToUser();

								}
							}
						}
					}
				};

				myLocation.getLocation(con, locationResult);
			}
		});

	}
	void getCityfromlatlong(double lat,double lon) {
		Geocoder gcd = new Geocoder(con, Locale.getDefault());
		try {
			// At most one address is asked for; an empty list leaves the label unchanged and an
			// IOException is only printed.
			List<Address> addresses = gcd.getFromLocation(lat, lon, 1);
			if (addresses.size() > 0) {
				locationtext.setText(getResources().getString(R.string.city)
						+ addresses.get(0).getLocality());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Non-cancelable alert whose OK button opens the system location settings screen.
	 */
	private void showGPSDisabledAlertToUser() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(con);
		alertDialogBuilder
				.setMessage(
						getResources().getString(R.string.GPSDisabled))
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent callGPSSettingIntent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(callGPSSettingIntent);
							}
						});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void intializeViews(View view) {
		// myLocation, con and p are created here and used by startlocation right after, so this
		// must run first.
		myLocation = new MyLocation();
		con = getActivity();
		p = new ProgressDialog(con);
		range = (SeekBar) view.findViewById(R.id.seekBar_range);
		mandigrid = (GridView) view.findViewById(R.id.gridView_mandigrid);
		textRange = (TextView) view.findViewById(R.id.textView_range);
		locationtext = (TextView) view.findViewById(R.id.textView_Location);
	}

	/**
	 * Needs con to be set; doInBackground calls it on the worker thread.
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

			// On API 11 and above the dialog is an indeterminate horizontal bar without number or
			// percent labels; it is not cancelable, so it stays until onPostExecute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// will work only on API 11+
				Log.d("Ver", "" + Build.VERSION.SDK_INT);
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
			TAG = uri[0];
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(serviceURL);
			try {
				List<NameValuePair> urlParameters = null;
				// With progress 3 this posts Latitude, Longitude, Radius "15" and Level
				// latlongmandi, then DeviceID.
				if (TAG.equals(TAG_latlongmandi)) {
					urlParameters = new ArrayList<NameValuePair>();
					urlParameters.add(new BasicNameValuePair("Latitude",
							uri[1]));
					urlParameters.add(new BasicNameValuePair("Longitude",
							uri[2]));
					urlParameters.add(new BasicNameValuePair("Radius",
							((range.getProgress()) * 5) + ""));
					urlParameters.add(new BasicNameValuePair("Level", TAG));
				}
				// The Crop kind sends Code and Level=Crop; a kind matching neither branch sends
				// only DeviceID.
				if (TAG.equals(TAG_Crop)) {
					if (urlParameters == null) {
						urlParameters = new ArrayList<NameValuePair>();
					}
					urlParameters.add(new BasicNameValuePair("Code", uri[1]));
					urlParameters.add(new BasicNameValuePair("Level", "Crop"));
				}
				if (urlParameters == null) {
					urlParameters = new ArrayList<NameValuePair>();
				}
				urlParameters.add(new BasicNameValuePair("DeviceID",
						getAndroidId()));
				Log.e("DeviceID", getAndroidId());
				post.setEntity(new UrlEncodedFormEntity(urlParameters));
				HttpResponse response = client.execute(post);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader buffReader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				// Every line gets a trailing newline appended before the reply is parsed.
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
				// After an IO failure responseString stays empty and the toast is posted to the UI
				// thread.
				con.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(con, R.string.PleaseCheckyourinternetconnection, Toast.LENGTH_SHORT).show();
					}
				});
				e.printStackTrace();
			} finally {
				// Runs after success and after failure, releasing the client created for this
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
			List<String> list = new ArrayList<String>();
			List<String> id = new ArrayList<String>();
			try {
				// An empty or non-JSON reply throws JSONException here; it is only printed and the
				// grid stays as it was.
				JSONArray jAraay = new JSONArray(responseString);
				if (TAG.equals(TAG_latlongmandi)) {

					List<String> distance = new ArrayList<String>();
					int j = 0;
					// One badge image per market, chosen by the counter j below.
					int[] img = new int[jAraay.length()];

					for (int i = 0; i < jAraay.length(); i++) {

						j = j + 1;
						JSONObject jsonObject = jAraay.getJSONObject(i);

						// Column1 holds the distance, shown with " km" appended, so "3.2" becomes
						// "3.2 km".
						distance.add(jsonObject.getString("Column1") + " km");

						// j counts 1 to 5 and resets after 5, so badges cycle: positions 0 to 4
						// get one to five and position 5 gets one again.
						if (j == 1) {
							img[i] = R.drawable.one;
						}
						if (j == 2) {
							img[i] = R.drawable.two;
						}
						if (j == 3) {
							img[i] = R.drawable.three;
						}
						if (j == 4) {
							img[i] = R.drawable.four;
						}
						if (j == 5) {
							img[i] = R.drawable.five;
							j = 0;
						}
						list.add(jsonObject.getString("mandinm"));
						id.add(jsonObject.getString("mandicd"));
					}

					// These arrays replace the previous ones and are indexed by pos on the next
					// tap.
					mandinames = list.toArray(new String[list.size()]);
					mandicodes = id.toArray(new String[list.size()]);
					mandidistance = distance.toArray(new String[list.size()]);
					// 根据得到的Mandi的距离数据来动态显示列表
					CustomGrid adapter = new CustomGrid(con,
							list.toArray(new String[list.size()]),
							distance.toArray(new String[list.size()]), img);
					mandigrid.setAdapter(adapter);
				}

				if (TAG.equals(TAG_Crop)) {
					String[] cropimages = new String[jAraay.length()];
					for (int i = 0; i < jAraay.length(); i++) {
						JSONObject jsonObject = jAraay.getJSONObject(i);

						list.add(jsonObject.getString("Name"));
						id.add(jsonObject.getString("Code"));
						cropimages[i] = jsonObject.getString("Image");
					}
					// An empty crop list gives a toast and no navigation.
					if (list.size() == 0) {
						Toast.makeText(
								con,
								getResources().getString(
										R.string.nocommoditiesfound),
								Toast.LENGTH_SHORT).show();
						return;
					}
					Bundle args = new Bundle();
					args.putStringArray("cropnames",
							list.toArray(new String[list.size()]));
					args.putStringArray("cropcodes",
							id.toArray(new String[list.size()]));
					args.putStringArray("cropimages", cropimages);
					// pos comes from the tap and indexes the market arrays stored by the last
					// market reply.
					args.putString("mandicode", mandicodes[pos]);
					args.putString("mandiname", mandinames[pos]);
					// 新建一个GridForCrops类型的Fragment，并把参数设置进去，切换view
					Fragment fragment = new GridForCrops();
					fragment.setArguments(args);
					FragmentManager frgManager = getFragmentManager();
					// Adding and hiding keeps this fragment and its grid alive; pressing back pops
					// the transaction, removing the crop grid and showing this one again.
					frgManager
							.beginTransaction()
							// 调用add()方法
							.add(R.id.content_frame, fragment)
							// 调用hide()方法，隐藏掉当前的Fragment
							.hide(GridForMandis.this)
							.addToBackStack(fragment.getClass().getName())
							.commit();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
}
