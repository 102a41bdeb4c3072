/*
 * On boot completion, schedules a repeating wakeup alarm that broadcasts the product action to
 * BroadcastProductReceiver.
 */
package com.dratafen.ecplus.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class BroadcastBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Launch Alarm.
			Intent notifyProductintent = new Intent(context, BroadcastProductReceiver.class);
			notifyProductintent.setAction("com.dratafen.ecplus.broadcast.Product");
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, notifyProductintent, 0);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// 20min
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 20 * 60 * 1000, sender);
		}
	}

}
