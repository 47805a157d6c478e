/*
 * Raises the kill protection of listed apps through a root shell whenever this receiver gets a
 * broadcast. Each running process whose name is in LockerConfig.lockedProcesses gets a chosen
 * oom_adj value and a zero oom_score written into its /proc entry. When MainActivity is neither
 * running nor showing, this happens only while LockerConfig.alarmCounter is at most 2. The pid
 * field carries the matched process id from onReceive into applyOomAdjPriority.
 */
package com.welrevan.MemoryLocker;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import root.shell.exceptions.RootDeniedException;
import root.shell.exec.command.ShellCommand;
import root.shell.tools.Shell;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class AlarmMemoryLockerReceiver extends BroadcastReceiver {

    private int pid;

    SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Must be set before applyOomAdjPriority runs, since that method reads it.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        LockerConfig.load();
        if ((!MainActivity.isRunning && !MainActivity.isShowing)) {

            if (LockerConfig.alarmCounter <= 2) {

                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                // Each locked name is checked against every running process, so a name listed
                // twice is applied twice.
                for (int i = 0; i < LockerConfig.lockedProcesses.size(); i++) {

                    for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {

                        if (process.processName.equals(LockerConfig.lockedProcesses.get(i))) {

                            pid = process.pid;
                            applyOomAdjPriority(process.processName);
                        }
                    }
                }
            } else {

                // Skips this broadcast and lowers the counter instead, for example 5 becomes 3.
                LockerConfig.setAlarmCounter(LockerConfig.alarmCounter - 2);
            }

        } else {

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            for (int i = 0; i < LockerConfig.lockedProcesses.size(); i++) {

                for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {

                    if (process.processName.equals(LockerConfig.lockedProcesses.get(i))) {

                        pid = process.pid;
                        applyOomAdjPriority(process.processName);
                    }
                }
            }
        }
    }

    private void applyOomAdjPriority(final String processName) {

        // Without root access nothing is written.
        if (Shell.isAccessGiven()) {

            // Resolves to the per-process key if set, else the shared key, else "-17"; for
            // example, shared "-12" with no per-process entry gives "-12".
            String newOomAdjValue = (preferences.getString("oom_adj_priority" + processName, preferences.getString("oom_adj_priority", "-17"))).equals(preferences.getString("oom_adj_priority", "-17")) ? preferences.getString("oom_adj_priority", "-17") : preferences.getString("oom_adj_priority" + processName, "-17");
            ShellCommand commandLineCommand = new ShellCommand(0, "echo " + newOomAdjValue + " > /proc/" + pid + "/oom_adj" , "echo '0' > /proc/" + pid + "/oom_score");

            //applying commandLineCommand && running as root

            try {
                // Blocks until the command finishes; failures are only printed, and onReceive goes
                // on to the next process.
                Shell.open(true).add(commandLineCommand).waitForFinish();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            }
        }
    }
}
