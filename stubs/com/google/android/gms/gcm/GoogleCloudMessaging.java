// Stand-in for Google Cloud Messaging, a Google push service that is not rebuilt here: register
// gives a fresh registration id, and send keeps each upstream message it is handed in sent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging sInstance;
	public final List<Bundle> sent = new CopyOnWriteArrayList<Bundle>();

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null)
			sInstance = new GoogleCloudMessaging();
		return sInstance;
	}

	public String register(String... senderIds) throws IOException {
		return UUID.randomUUID().toString();
	}

	public void send(String to, String msgId, Bundle data) throws IOException {
		Bundle message = new Bundle(data);
		message.putString("to", to);
		message.putString("msgId", msgId);
		sent.add(message);
	}
}
