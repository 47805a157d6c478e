package com.welrevan.MemoryLocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fires boot_delay seconds after boot and does what BootReceiver does without a delay.
 */
public class AlarmBootDelayReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		// Run on a background thread, the shell wait blocks
		new Thread(new Runnable() {
			@Override
			public void run() {
				BootReceiver.readLocalProp();
				if (BootReceiver.lineCount>1 || (BootReceiver.lineCount>0 && !BootReceiver.packageFound))
					context.startService(new Intent(context, MemoryLockerService.class));
			}
		}).start();
	}
}
