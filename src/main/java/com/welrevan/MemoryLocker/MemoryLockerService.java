/*
 * Started service that schedules a repeating RTC alarm, from now, every LOCK_INTERVAL (60 000 ms),
 * broadcasting to AlarmMemoryLockerReceiver. START_STICKY asks the system to restart the service
 * if it is killed.
 */
package com.welrevan.MemoryLocker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Calendar;

/**
 * Sets the repeating alarm whose broadcast reaches AlarmMemoryLockerReceiver.
 */
public class MemoryLockerService extends Service {
	// Milliseconds between two applications of the priorities
	static final long LOCK_INTERVAL=60*1000;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		Intent aintent = new Intent(this, AlarmMemoryLockerReceiver.class);
		// An equal PendingIntent on each start makes setRepeating replace the earlier alarm rather
		// than add one.
		PendingIntent pending = PendingIntent.getBroadcast(this, 0, aintent, 0);
		am.setRepeating(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis(), LOCK_INTERVAL, pending);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
