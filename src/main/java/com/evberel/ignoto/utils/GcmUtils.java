/*
 * Registers the device with Google Cloud Messaging and then reports the registration to the app's
 * own server. registerGcm obtains a registration id on a background task, stores it through Prefs,
 * and on completion calls registerWithIgnoto. That method waits three seconds and then posts the
 * stored id together with the public address looked up by getAddress. sendMessage pushes an
 * upstream message through GCM, using a per-instance counter as the message id.
 */
package com.evberel.ignoto.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GcmUtils {
	public final String TAG = GcmUtils.class.getName();
	private final static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	Prefs mPrefs;
	/**
	 * Source of upstream message ids: the first send on an instance uses 1, and each later send
	 * adds one.
	 */
	AtomicInteger msgId = new AtomicInteger();
	Context mContext;

	public GcmUtils(Context context) {
		mContext = context;
		mPrefs = new Prefs(context);
	}

	/**
	 * Makes a blocking HTTP request, so it must run off the main thread. Returns the first line of
	 * an IP-check page with its HTML wrapper removed, or an empty string on a non-200 status or on
	 * any exception, including a null first line.
	 */
	final String getAddress() {
		String address = "";
		HttpClient httpClient = new DefaultHttpClient();

		try {
			HttpResponse httpResponse = httpClient.execute(new HttpGet("http://checkip.dyndns.com/"));

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				String line = reader.readLine();
				line = line.replace("<html><head><title>Current IP Check</title></head><body>Current IP Address: ", "").replace("</body></html>", "");
				address = line.trim();
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to get the public address", e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return address;
	}

	/**
	 * Does nothing while no registration id is stored. It builds a Handler on the calling thread,
	 * so it must be called from a thread with a Looper, as onPostExecute is.
	 */
	final void registerWithIgnoto() {
		if (!"".equals(mPrefs.gcmId())) {
			final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					HttpClient httpClient = new DefaultHttpClient();

					try {
						String userAgent = System.getProperty("http.agent");
						httpClient.getParams().setParameter("http.useragent", userAgent);
						// Posts to the GCM endpoint with the user id as the last path segment,
						// sending regId and address as a URL-encoded form.
						HttpPost httpPost = new HttpPost(Urls.getGcmUrl() + "/" + mPrefs.userId());

						List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
						postParams.add(new BasicNameValuePair("regId", mPrefs.gcmId()));
						postParams.add(new BasicNameValuePair("address", getAddress()));

						httpPost.setEntity(new UrlEncodedFormEntity(postParams));
						HttpResponse response = httpClient.execute(httpPost);

						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							Log.i(TAG, "Gcm id registered with Ignoto");
						}
					} catch (Exception e) {
						Log.e(TAG, "Failed to register gcm with Ignoto", e);
					} finally {
						httpClient.getConnectionManager().shutdown();
					}

					return null;
				}
			};

			// The upload starts three seconds after this call, and the task is executed once,
			// since an AsyncTask can only run a single time.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					task.execute(null, null, null);
				}
			}, 3000);
		}
	}

	public void registerGcm() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);

				try {
					// On failure the stored id stays unchanged, and onPostExecute still calls
					// registerWithIgnoto with whatever id was stored before.
					String regId = gcm.register(SENDER_ID);
					mPrefs.setGcmId(regId);
					Log.i(TAG, "Device registered with gcm id " + regId);
				} catch (IOException e) {
					Log.e(TAG, "Failed to register device to GCM", e);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				registerWithIgnoto();
			}

		}.execute(null, null, null);
	}

	@Deprecated
	public void sendMessage(final String message) {
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
		final Bundle bundle = new Bundle();
		bundle.putString("message", message);

		new AsyncTask<Object, Object, Void>() {

			@Override
			protected Void doInBackground(Object... params) {
				try {
					String id = Integer.toString(msgId.incrementAndGet());
					gcm.send(SENDER_ID + "@gcm.googleapis.com", id, bundle);
					Log.d(TAG, "Sent message to " + SENDER_ID + "@gcm.googleapis.com");
				} catch (IOException e) {
					Log.e(TAG, "Failed to send message to GCM", e);
				}
				return null;
			}

		}.execute(null, null, null);
	}
}
