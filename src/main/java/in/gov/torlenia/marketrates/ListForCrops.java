/*
 * Lists a market's crops from the fragment's arguments and, when a row is tapped, posts that
 * crop's code and the market code to a web service in the background. The returned text is then
 * shown in a dialog titled with the tapped crop's name. onCreateView reads the arrays, binds the
 * views and then wires the adapter and click listener. The click stores the row index in pos,
 * which the task reads later to pick the title. The task writes TAG from its first argument, and
 * onPostExecute checks TAG against TAG_price before building the dialog.
 */
package in.gov.torlenia.marketrates;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.gov.torlenia.marketrates.customadapters.CustomList;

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

public class ListForCrops extends Fragment {
    String mandicode;
    /**
     * cropnames, cropcodes and cropimages are parallel arrays indexed by list position: the
     * adapter shows names and images, the click sends cropcodes[position], and the dialog titles
     * itself with cropnames[pos].
     */
    String cropnames[];
    String cropcodes[];
    int cropimages[];
    Activity con;
    ListView commodities;
    TextView mandititle;
    String TAG;
    String TAG_price="price";
    /**
     * Holds the most recently tapped row; onPostExecute reads it when the response arrives, not
     * when the request started.
     */
    int pos;


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_listcrop, container, false);
        cropnames=getArguments().getStringArray("cropnames");
        cropcodes=getArguments().getStringArray("cropcodes");
        cropimages=getArguments().getIntArray("cropimages");
        mandicode=getArguments().getString("mandicode");
        // Must run before the title is set and before updateviews, because it assigns con,
        // commodities and mandititle, which both of those use.
        intializeViews(rootView);
        mandititle.setText(getArguments().getString("mandiname"));
        updateviews(rootView);
        return rootView;
    }

    private void updateviews(View rootView) {
       final CustomList adapter = new CustomList(con, cropnames, cropimages);
            commodities.setAdapter(adapter);
            commodities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override 
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    pos=position;
                    // Argument order matters: doInBackground reads uri[0] as the tag, uri[1] as
                    // the crop code and uri[2] as the market code.
                    new CallApi().
                            execute(TAG_price,cropcodes[position],mandicode);
                }
            });

    }

    private void intializeViews(View rootView) {
        con=getActivity();
        commodities=(ListView)rootView.findViewById(R.id.listView_commodities);
        mandititle=(TextView)rootView.findViewById(R.id.textView_mandi);

    }
    private class CallApi extends AsyncTask<String,String,String> {
        String responseString = "";
        private ProgressDialog dlog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlog = new ProgressDialog(con);
            dlog.setTitle(getResources().getString(R.string.PleaseWait));
            dlog.setMessage(getResources().getString(R.string.FetchingdatafromServer));
            // From API level 11 up, the dialog uses an indeterminate horizontal bar with its
            // number and percent labels set to null, so only the moving bar shows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Log.d("Ver", Build.VERSION.SDK_INT + "");
                dlog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dlog.setIndeterminate(true);
                dlog.setProgressNumberFormat(null);
                dlog.setProgressPercentFormat(null);
            }
            // The dialog cannot be dismissed while the request is running; it is closed in
            // onPostExecute.
            dlog.setCancelable(false);
            dlog.show();
        }

        @SuppressWarnings("deprecation")
        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(serviceURL);
            // TAG is a fragment field written here on the background thread; onPostExecute reads
            // it on the UI thread after this method returns.
            TAG =uri[0];
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // Only the "price" tag adds form fields; any other tag posts an empty form.
                if (TAG.equals("price")) {
                    nameValuePairs.add(new BasicNameValuePair("CropCode",uri[1]));
                    nameValuePairs.add(new BasicNameValuePair("Code",uri[2]));
                    nameValuePairs.add(new BasicNameValuePair("Level",TAG_price));
                }
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null){
                    // Every line read gets a newline appended, so a one-line reply "x" becomes
                    // "x\n" in the dialog.
                    sb.append(line + "\n");
                }
                is.close();
                responseString = sb.toString();
                Log.v("URL : ", uri[0]);
                Log.v("result",responseString);
            } catch (ClientProtocolException e) {
                Log.e("ERROR", "ClientProtocolException");
            } catch (IOException e){
                // This method runs off the UI thread, so the toast is posted through the activity.
                // responseString keeps its initial value here, and the dialog still opens with
                // that content.
                con.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(con, R.string.PleaseCheckyourinternetconnection, Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
            } finally {
                // Runs on success and on failure, releasing the client's connections after each
                // request.
                httpclient.getConnectionManager().shutdown();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Guards the dismiss so it only runs when the progress dialog is still on screen.
            if (dlog.isShowing())
                dlog.dismiss();
            Log.v("Result is",responseString);
            if (TAG.equals(TAG_price)){

                final Dialog dialog = new Dialog(con);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_dialog);
                TextView title = (TextView)dialog.findViewById(R.id.textView_title);
                TextView content=(TextView)dialog.findViewById(R.id.textView_content);
                Button done=(Button)dialog.findViewById(R.id.button_done);
                title.setText(cropnames[pos]);
                // The raw response body is shown as text; the service's reply is not parsed.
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
    /**
     * Every request made by doInBackground is a POST to this address.
     */
    final String serviceURL="https://api.example/Account/androidapi.aspx";

}
