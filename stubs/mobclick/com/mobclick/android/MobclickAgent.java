package com.mobclick.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK's event recorder, which no package registry here serves.
 * It only logs the events the app reports; nothing is sent anywhere.
 */
public class MobclickAgent {

	public static void onEvent(Context context, String eventID) {
		onEvent(context, eventID, null);
	}

	public static void onEvent(Context context, String eventID, String label) {
		Log.d("MobclickAgent", eventID + (label == null ? "" : " " + label));
	}
}
