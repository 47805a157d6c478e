/*
 * Robolectric tests of the boot path, the locker service's alarm, local.prop editing and priority
 * writing. They run against the real /data/local.prop and, for priorities, a real sleep process
 * whose /proc oom_adj is read back. setUp saves any existing local.prop and notes whether it
 * created /data; tearDown puts the file back or deletes it, removes /data only if it made it, and
 * kills the process. setUp also resets the static state shared with the app, so no test sees
 * values another test left behind.
 */
package com.welrevan.MemoryLocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Boot, delayed boot, the locker service and the lock priorities, on this machine's /bin/sh and a
 * /data/local.prop that each test writes (what was there is put back).
 */
@RunWith(RobolectricTestRunner.class)
public class LockerJobsTest {

    private static final File LOCAL_PROP = new File("/data/local.prop");

    private Application app;
    private byte[] savedLocalProp;
    private boolean madeData;
    private Process keptProcess;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // mkdir returns true only when it created the directory, which is what lets tearDown
        // delete /data only in that case.
        madeData = new File("/data").mkdir();
        if (LOCAL_PROP.exists()) savedLocalProp = Files.readAllBytes(LOCAL_PROP.toPath());
        BootReceiver.shell = null;
        MainActivity.isRunning = false;
        MainActivity.isShowing = false;
        LockerConfig.setAlarmCounter(0);
    }

    @After
    public void tearDown() throws Exception {
        if (savedLocalProp != null) Files.write(LOCAL_PROP.toPath(), savedLocalProp);
        else LOCAL_PROP.delete();
        if (madeData) new File("/data").delete();
        if (keptProcess != null) keptProcess.destroy();
    }

    private void writeLocalProp(String... lines) throws Exception {
        // Every line ends with a newline, the last included.
        Files.write(LOCAL_PROP.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private String localProp() {
        try {
            return new String(Files.readAllBytes(LOCAL_PROP.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void boot() {
        // setPackage limits the broadcast to this app's receivers, and idling the main looper
        // delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertServiceStarted() {
        Idle.until(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(MemoryLockerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void bootWithKeptAppsStartsTheService() throws Exception {
        // With two lines, the start condition in AlarmBootDelayReceiver, lineCount>1, holds
        // whatever packageFound is.
        writeLocalProp("sys.keep_app_1=com.welrevan.MemoryLocker", "sys.keep_app_2=com.example.kept");
        boot();
        assertServiceStarted();
    }

    @Test
    public void bootWithOnlyThisAppsLineStartsNothing() throws Exception {
        // A single line that names this app itself is the case where that start condition fails.
        writeLocalProp("sys.keep_app_1=com.welrevan.MemoryLocker");
        boot();
        // After the shell closes, the 300 ms sleep gives a late service start time to show up
        // before asserting that none happened.
        Idle.until(() -> BootReceiver.shell != null && BootReceiver.shell.closed);
        Thread.sleep(300);
        assertEquals(1, BootReceiver.lineCount);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void bootDelaySetsAnAlarmThatStartsTheServiceWhenItFires() throws Exception {
        writeLocalProp("sys.keep_app_1=com.example.kept");
        // A boot_delay of 30 means 30 s: the alarm must trigger within 2 s of now + 30 000 ms, and
        // nothing may start before it fires.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("boot_delay", 30).commit();
        long now = System.currentTimeMillis();
        boot();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertTrue(Math.abs(alarm.triggerAtTime - now - 30000) < 2000);
        assertEquals(AlarmBootDelayReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertNull(shadowOf(app).peekNextStartedService());

        // Firing delivers the broadcast to AlarmBootDelayReceiver, whose background thread starts
        // the service, hence the polling in assertServiceStarted.
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertServiceStarted();
    }

    @Test
    public void deletingTheLastLinesRemovesThemFromTheFile() throws Exception {
        writeLocalProp("sys.keep_app_1=com.a", "sys.keep_app_2=com.b", "sys.keep_app_3=com.c");
        // The file is polled rather than read once, because the rewrite completes later; deleting
        // 2 of 3 lines leaves only the first.
        KeepAppStore.deleteLastLines(2);
        Idle.until(() -> localProp().equals("sys.keep_app_1=com.a\n"));
    }

    @Test
    public void renumberingRewritesOnlyTheLinesOfTheLaterPackages() throws Exception {
        writeLocalProp("sys.keep_app_1=com.x", "sys.keep_app_2=com.a", "sys.keep_app_3=com.ab");
        // Only lines after com.x's own line lose one from their index (2 to 1, 3 to 2), and
        // com.x's line stays as it was.
        KeepAppStore.renumberAfter("com.x");
        assertEquals("sys.keep_app_1=com.x\nsys.keep_app_1=com.a\nsys.keep_app_2=com.ab\n", localProp());
    }

    @Test
    public void theServiceSetsTheRepeatingLockAlarm() {
        Robolectric.buildService(MemoryLockerService.class).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The interval is checked against the constant, 60 000 ms.
        assertEquals(MemoryLockerService.LOCK_INTERVAL, alarm.interval);
        assertEquals(AlarmMemoryLockerReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /** Starts a process, makes it the running process com.example.kept and locks that name. */
    private int runKeptProcess() throws Exception {
        // A real process gives a real pid, so /proc/<pid>/oom_adj exists on this machine; tearDown
        // destroys it.
        keptProcess = new ProcessBuilder("sleep", "60").start();
        int pid = (int) keptProcess.pid();
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo("com.example.kept", pid, null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
        writeLocalProp("sys.keep_app_1=com.example.kept");
        return pid;
    }

    private String oomAdj(int pid) throws Exception {
        // trim drops the trailing newline the kernel adds.
        return new String(Files.readAllBytes(new File("/proc/" + pid + "/oom_adj").toPath())).trim();
    }

    private void lockAlarm() {
        app.sendBroadcast(new Intent(app, AlarmMemoryLockerReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLockAlarmWritesTheProcessPriority() throws Exception {
        int pid = runKeptProcess();
        // The per-package key, oom_adj_priority followed by the package name, wins over the global
        // one, so 15 is written, not 5.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("oom_adj_priority", "5").putString("oom_adj_prioritycom.example.kept", "15").commit();
        lockAlarm();
        assertEquals("15", oomAdj(pid));
    }

    @Test
    public void withoutAProcessPriorityTheGlobalOneIsWritten() throws Exception {
        int pid = runKeptProcess();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("oom_adj_priority", "5").commit();
        lockAlarm();
        // the kernel keeps oom_adj scaled: 5 reads back as 4
        assertEquals("4", oomAdj(pid));
    }

    @Test
    public void whileTheScreenIsClosedTheCounterSkipsAlarms() throws Exception {
        int pid = runKeptProcess();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("oom_adj_priority", "15").commit();
        // With the activity neither running nor showing, one alarm takes 2 off the counter (6 to
        // 4) and writes nothing, so oom_adj still reads 0.
        LockerConfig.setAlarmCounter(6);
        lockAlarm();
        assertEquals(4, LockerConfig.alarmCounter);
        assertEquals("0", oomAdj(pid));

        // While the activity shows, the next alarm writes the priority even though the counter is
        // still 4.
        MainActivity.isShowing = true;
        lockAlarm();
        assertEquals("15", oomAdj(pid));
    }
}
