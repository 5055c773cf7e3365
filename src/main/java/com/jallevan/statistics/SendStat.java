/*
 * Fetches a promotional dialog description from a server, downloads its image, builds an
 * AlertDialog from both, shows it after a delay and reports which button was pressed. requestData
 * starts RequestTask, whose onPostExecute parses the reply into the window fields and then starts
 * DownloadImageTask. That task's onPostExecute builds windowDialog from those fields. showAD posts
 * dialogUpdater through a Handler to show that dialog, and each button handler calls sendInfo and
 * then requestData again to load the next entry. The onPostExecute methods and the click handlers
 * all read and write the shared instance fields.
 */
package com.jallevan.statistics;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevan.perfecteye.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendStat extends Application {
	private static String TAG = "SendStat";
	/**
	 * The base URL is read from the "sendstat.url" system property, or the default is used. It is
	 * built once at class load, so statUrl and requestUrl ignore later changes to the property.
	 */
	private static String LIST_URL = System.getProperty("sendstat.url", "http://stats-host.example/");
	private static String statUrl = LIST_URL+"stat.php";
	private static String requestUrl = LIST_URL+"tip.php";
	/**
	 * An empty string means "no value"; showAD and the positive-button handler test these fields
	 * with equals("").
	 */
	private String windowLink = "", windowText = "",imageLink = "",windowButtonYes = "",windowButtonNo = "", windowPackage = "";
	/**
	 * statId comes from the server's "id" field and is sent back on clicks; sendId is the id that
	 * SendTask posts.
	 */
	private int statId, sendId;
	private Context myActivity;
	private TextView dialogText;
	private View linearlayout;
	private ImageView dialogIcons;
	private String packageName, MY_LANG = "";
	private LayoutInflater mInflater;
	private AlertDialog windowDialog;
	
	/**
	 * The context is kept for building the dialog and starting activities; package name and
	 * language are read once here.
	 */
	public SendStat(Context context) {
		myActivity = context;
		packageName = myActivity.getPackageName();
		mInflater=LayoutInflater.from(myActivity);
		MY_LANG = Locale.getDefault().getLanguage();
		
	}
	
	/**
	 * With language "en" and package "a.b", the GET goes to requestUrl + "?lang=en&package=a.b".
	 */
	public void requestData(){
		Log.d(TAG, "RequestLink: "+ requestUrl + "?lang="+MY_LANG+"&package="+packageName);
		new RequestTask().execute(requestUrl + "?lang="+MY_LANG+"&package="+packageName);
	}
	
	/**
	 * Handler() binds to the looper of the thread constructing this object, so dialogUpdater runs
	 * on that thread.
	 */
	final Handler dialogHdl = new Handler();
	
	/**
	 * The delay is in milliseconds. Posting happens only when text is set and there is a link or
	 * package to open. The check uses the field values at call time, so calling before RequestTask
	 * finishes posts nothing.
	 */
	public void showAD(int delay){
		Log.d(TAG, "windowText: "+ windowText);
		Log.d(TAG, "windowLink: "+ windowLink);
		Log.d(TAG, "windowPackage: "+ windowPackage);
		if(!windowText.equals("") && (!windowLink.equals("") || !windowPackage.equals(""))){
			dialogHdl.postDelayed(dialogUpdater, delay);
		}
	}

	final Runnable dialogUpdater = new Runnable() {
		public void run() {
			// windowDialog stays null until DownloadImageTask completes, and then this run shows
			// nothing; it is not reposted.
			if(windowDialog != null){
				windowDialog.show();

				// Dialog buttons exist only after show(), so styling must follow it.
				Button bnegative = windowDialog.getButton(Dialog.BUTTON_NEGATIVE);
				Button bpositive = windowDialog.getButton(Dialog.BUTTON_POSITIVE);

				if(bnegative != null) bnegative.setBackgroundColor(Color.parseColor("#ff796a"));
				bnegative.setTextColor(Color.parseColor("#ffffff"));
				bnegative.setTypeface(null, Typeface.BOLD);
				bnegative.setTextSize(20);

				if(bpositive != null) bpositive.setBackgroundColor(Color.parseColor("#95dc72"));
				bpositive.setTextColor(Color.parseColor("#ffffff"));
				bpositive.setTypeface(null, Typeface.BOLD);
				bpositive.setTextSize(20);
			}
		}
	};
	
	/**
	 * Both values go into fields that SendTask reads in doInBackground.
	 */
	public void sendInfo(String url, int id, String button) {
		sendId = id;
		sendButton = button;
		Log.d(TAG, url);
        new SendTask().execute(url);
	}
    
	private String sendButton;
	/**
	 * POSTs a form such as id=7&show=1&click_yes=1, where the last key is the button name passed
	 * to sendInfo. Errors are swallowed, so the result is "" on failure.
	 */
	class SendTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            String responseString = "";
            HttpPost httppost = new HttpPost(uri[0]);
            try {
            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
    			nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(sendId)));
    			nameValuePairs.add(new BasicNameValuePair("show", "1"));
    			nameValuePairs.add(new BasicNameValuePair(sendButton, "1"));
    			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    			 
    			HttpResponse response = httpclient.execute(httppost);
    			if(response.getEntity() != null) responseString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
    			 
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            // This sits after the try, so the connection manager is shut down whether or not the
            // request threw.
            httpclient.getConnectionManager().shutdown();
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The response is only logged; nothing else uses it.
            Log.d(TAG, result);
        }
    }
	
	/**
	 * GETs the tip list; a non-200 status is consumed and raised as an IOException, which the same
	 * try catches, leaving the result "".
	 */
	class RequestTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = "";
            try {
                response = httpclient.execute(new HttpGet(uri[0]));
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    responseString = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                } else{
                    //Closes the connection.
                    EntityUtils.consume(response.getEntity());
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            httpclient.getConnectionManager().shutdown();
            return responseString;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
        		// Only the first array element is used. An empty result makes JSONArray throw
        		// JSONException; a non-numeric "id" throws NumberFormatException.
        		JSONObject jObject = new JSONArray(result).getJSONObject(0);
        		windowLink = jObject.getString("link");
                windowText = jObject.getString("text");
                imageLink = jObject.getString("image");
                windowButtonYes = jObject.getString("button_yes");
    			windowButtonNo = jObject.getString("button_no");
    			statId = Integer.valueOf(jObject.getString("id"));
    			windowPackage = jObject.getString("pkg");
    			if(windowText.length() == 0) windowText = "";
    			if(windowLink.length() == 0) windowLink = "";
    			if(windowPackage.length() == 0) windowPackage = "";
        	} catch(JSONException | NumberFormatException e){
        		// Clearing the text keeps showAD from posting. Fields set before the exception
        		// keep their new values, and the rest keep their old ones.
        		windowText = "";
        	}
            // The image download starts even after a parse failure, using whatever imageLink
            // holds.
            new DownloadImageTask().execute(imageLink);
        }
    }
	
	
	
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	     /**
	      * Any exception leaves icon null, and null is passed to onPostExecute.
	      */
	     protected Bitmap doInBackground(String... urls) {
	         String urldisplay = urls[0];
	         Bitmap icon = null;
	         try (InputStream in = new URL(urldisplay).openStream()) {
	            icon = BitmapFactory.decodeStream(in);
	         } catch (Exception e) {
	             Log.e("Error", e.getMessage());
	             e.printStackTrace();
	         }
	         return icon;
	     }

	     protected void onPostExecute(Bitmap result) {
	    	 
	    	 // The drawable is built from result even when it is null, so the dialog is still
	    	 // created without an image.
	    	 Drawable dialogIcon = new BitmapDrawable(result);
	    	  AlertDialog.Builder windowDialogBuilder = new AlertDialog.Builder(myActivity);

		      // The layout must contain alert_image and alert_text views.
		      linearlayout=mInflater.inflate(R.layout.alert_dialog, null);
		      dialogIcons=(ImageView)linearlayout.findViewById(R.id.alert_image);
		      dialogText=(TextView)linearlayout.findViewById(R.id.alert_text);

		      windowDialogBuilder.setView(linearlayout);
		      
		      dialogIcons.setImageDrawable(dialogIcon);
		      dialogText.setText(windowText);
		      
		      // The click is reported first. Then a package is opened in the market app, falling
		      // back to the web store page if no activity handles market: URIs; otherwise the link
		      // is opened; otherwise the dialog is cancelled.
		      windowDialogBuilder.setPositiveButton(windowButtonYes, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog,int id) {
		        	   sendInfo(statUrl, statId, "click_yes");
		        	   if(!windowPackage.equals("")){
		        		   try {
		        			   myActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ windowPackage)));
		        		   }catch (ActivityNotFoundException anfe) {
			        		   myActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+ windowPackage)));
			        	   }
		        	   }else if(!windowLink.equals("")){
		        		   myActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(windowLink)));
		        	   }else{
		                dialog.cancel();
		        	   }
		        	   // Clearing the text before requestData stops showAD from showing anything
		        	   // until the next reply supplies new text.
		        	   windowText = "";
		        	   requestData();
		           }

		      }).setNegativeButton(windowButtonNo, new DialogInterface.OnClickListener() {
		        
		    	  public void onClick(DialogInterface dialog,int id) {
		    		  dialog.cancel();
		    		  sendInfo(statUrl, statId, "click_no");
		    		  windowText = "";
		    		  requestData();
		         }
		      }).setCancelable(false);
		    	
		      // Each completed download replaces the dialog, so dialogUpdater shows the most
		      // recently built one.
		      windowDialog = windowDialogBuilder.create();
	     }
	 }
	

}
