package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK (not served by any registry): events are only logged.
 */
public class StatService {

	public static void onEvent(Context context, String eventId, String label, int count) {
		Log.i("StatService", eventId + " " + label + " " + count);
	}
}
