package com.welrevan.MemoryLocker;

import java.util.ArrayList;

/**
 * The locked processes, read from /data/local.prop, and the counter of alarms still to skip.
 */
class LockerConfig {
    static ArrayList<String> lockedProcesses=new ArrayList<>();
    static int alarmCounter=0;

    static void load() {
        KeepAppStore.loadKeptApps();
        lockedProcesses=new ArrayList<>(KeepAppStore.keptApps);
    }

    static void setAlarmCounter(int counter) {
        alarmCounter=counter;
    }
}
