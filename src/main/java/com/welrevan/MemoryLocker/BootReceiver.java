/*
 * On a received broadcast, either checks /data/local.prop at once and may start
 * MemoryLockerService, or, when a boot delay is set, schedules AlarmBootDelayReceiver to fire
 * later. readLocalProp runs cat through a ShellSession held in the static shell field and counts
 * its output into static fields. It then blocks until commandCompleted closes the shell, and
 * onReceive reads those fields only after that wait returns.
 */
package com.welrevan.MemoryLocker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import root.shell.exec.command.ShellCommand;
import root.shell.exec.command.ShellSession;
import root.shell.tools.Shell;

import java.io.IOException;
import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {
	private SharedPreferences prefs;
	/**
	 * These hold the results of the latest readLocalProp call; they are reset at its start and are
	 * valid only after it returns.
	 */
	static int lineCount;
	static boolean packageFound;
	protected static void readLocalProp() {
		lineCount = 0;
        packageFound = false;
		ShellCommand cmd_localprop = new ShellCommand(0, new String[] { "cat /data/local.prop" }) {
			@Override
			public void commandCompleted(int output, int exitcode) {
				super.commandCompleted(output, exitcode);
				try {
					// Closing the shell sets shell.closed, which ends the polling loop in
					// readLocalProp; without it that loop never exits.
					shell.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void commandOutput(int id, String line) {
				super.commandOutput(id, line);
				// Only the text after the last '=' is compared, so a line with no '=' is compared
				// whole.
				String[] parts = line.split("\\=");
				if (parts[parts.length-1].equals("com.welrevan.MemoryLocker")) {
					packageFound = true;
				}
				lineCount++;
			}

			@Override
			public void commandError(int id, String line) {
				super.commandError(id, line);
			}
		};
		try {
			shell = Shell.open(true);
			shell.add(cmd_localprop);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Wait for command to finish executing
		try {
			while(!shell.closed) Thread.sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onReceive(final Context context, Intent intent) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// An unset preference reads as 0, so the check runs at once.
		if (prefs.getInt("boot_delay", 0)==0) {
			// Run on a background thread, the shell wait blocks
			new Thread(new Runnable() {
				@Override
				public void run() {
					readLocalProp();
					// Starts the service unless the file is empty or holds just one line naming
					// this package, e.g. one line ending "=com.welrevan.MemoryLocker" gives
					// lineCount 1, packageFound true, no start.
					if (lineCount>1 || (lineCount>0 && !packageFound))
						context.startService(new Intent(context, MemoryLockerService.class));
				}
			}).start();
		} else {
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        Intent aintent = new Intent(context, AlarmBootDelayReceiver.class);
	        PendingIntent pending = PendingIntent.getBroadcast(context, 0, aintent, 0);
	        // boot_delay is in seconds: 30 gives an alarm 30000 ms from now.
	        am.set(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis()+prefs.getInt("boot_delay", 0) * 1000, pending);
		}
	}
	public static ShellSession shell;
}
