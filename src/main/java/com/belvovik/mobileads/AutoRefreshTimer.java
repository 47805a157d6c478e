/*
 * A one-shot countdown built on java.util.Timer that tells a TimerListener when the ad refresh
 * interval has elapsed. start prefers the publisher's preset rate over the caller's, and runs only
 * when auto refresh is enabled and the view is visible. pause stores the remaining milliseconds in
 * mTimerTimeLeft and kills the timer. resume then either restarts with that remainder or fires the
 * listener at once. Each startTimer builds a new Timer, so a cancelled one is never reused.
 */
package com.belvovik.mobileads;

import java.util.Timer;
import java.util.TimerTask;

class AutoRefreshTimer {

    /**
     * Inner-purpose timer flags
     */
    private boolean isTimerRunning = false;
    /**
     * Current rate in seconds; forceStartFor schedules it times 1000, and pause measures elapsed
     * time against it.
     */
    private int mAutoRefreshRate; // seconds

    /**
     * Publisher's rate in seconds, or -1. setAutoRefreshRate stores only -1 or values at least the
     * banner minimum, but overwriteRateFromPub stores any value.
     */
    private int mAutoRefreshRateSetFromPub;

    private boolean mViewToOperateVisible = true;
    TimerListener mTimerListener;
    private boolean mAutoRefreshEnabled = true;
    private TimerTask mTimerTask;
    /**
     * Milliseconds still to wait after a pause. 0 means nothing is pending; resume reschedules
     * with a positive value.
     */
    int mTimerTimeLeft;
    /**
     * Low 32 bits of the clock in milliseconds at the last startTimer, which pause uses to measure
     * elapsed time.
     */
    private int mTimerStartedTime;
    /**
     * Set through recordIntentionToLoad; resume fires the listener for an expired countdown only
     * while this is true.
     */
    private boolean mLoadHasBeenStarted = false;

    /**
     * Replaced on every startTimer, because a cancelled java.util.Timer throws on any later
     * schedule call.
     */
    private Timer mTimer = new Timer();

    AutoRefreshTimer() {
        mAutoRefreshEnabled = true;
        mAutoRefreshRate = -1;

        mAutoRefreshRateSetFromPub = -1; // -1 means no rate was preset by the publisher
    }

    /**
     * Checked only by start; forceStartFor and resume schedule regardless of these flags.
     */
    private boolean isTimingAllowed() {
        return mAutoRefreshEnabled && mViewToOperateVisible;
    }

    /**
     * The seconds become the current rate, so a later pause measures against them, and the task
     * fires after seconds times 1000 milliseconds.
     */
    void forceStartFor(int seconds) {
        mAutoRefreshRate = seconds;

        BelvovikLog.logD(null, "Will start timer for "
                + mAutoRefreshRate + " second(s)");

        startTimer(mAutoRefreshRate * 1000);
    }

    boolean getAutoRefreshEnabled() {
        return mAutoRefreshEnabled;
    }

    int getAutoRefreshRate() {
        BelvovikLog.logD(null, "Get auto refresh rate value : "
                + mAutoRefreshRate);
        return mAutoRefreshRate;
    }

    int getAutoRefreshRateSetFromPub() {
        BelvovikLog.logD(null, "Get auto refresh rate preset from publisher value : "
                + mAutoRefreshRateSetFromPub);
        return mAutoRefreshRateSetFromPub;
    }

    int getTimeLeft() {
        return mTimerTimeLeft;
    }

    boolean getViewVisibilityState() {
        return mViewToOperateVisible;
    }

    boolean hasTimeLeftToResume() {
        BelvovikLog.logD(null, "Time left: " + mTimerTimeLeft);

        return mTimerTimeLeft > 0;
    }

    boolean isTimerRunning() {
        return isTimerRunning;
    }

    void overwriteRate(int rate) {
        mAutoRefreshRate = rate;
    }

    void overwriteRateFromPub(int rate) {
        mAutoRefreshRateSetFromPub = rate;
    }

    void overwriteTimeLeft(int timeLeft) {
        mTimerTimeLeft = timeLeft;
    }

    void pause() {
        // Both times are truncated to int and made non-negative, and elapsed time is their
        // difference. Example with a 30 second rate: refreshRateInMillis is 30000. If 10000 ms
        // passed with time left 0, the result is 0 - 20000, which abs turns into 20000. If time
        // left was 20000 and 5000 ms passed, it becomes 15000.
        int currentTime = Math.abs((int) System.currentTimeMillis());
        mTimerStartedTime = Math.abs(mTimerStartedTime);
        int min = Math.min(currentTime, mTimerStartedTime);
        int max = Math.max(currentTime, mTimerStartedTime);

        BelvovikLog.logD(null, "[Timer] Started: "
                + mTimerStartedTime);
        BelvovikLog.logD(null, "[Timer] Current: "
                + currentTime);

        int timePassed = max - min;

        BelvovikLog.logD(null, "[Timer] Time passed: "
                + timePassed);

        int refreshRateInMillis = (mAutoRefreshRate * 1000);
        BelvovikLog.logD(null, "[Timer] Refresh rate: "
                + refreshRateInMillis);
        BelvovikLog.logD(null, "[Timer] Time left so far: "
                + mTimerTimeLeft);

        // Elapsed time of zero, or of a whole interval or more, zeroes the remainder, so the next
        // resume fires the listener instead of rescheduling.
        if (timePassed > 0 && timePassed < refreshRateInMillis) {
            if (mTimerTimeLeft == 0) {
                mTimerTimeLeft -= (refreshRateInMillis - timePassed);
            } else {
                mTimerTimeLeft -= timePassed;
            }

            mTimerTimeLeft = Math.abs(mTimerTimeLeft);

            BelvovikLog.logD(null, "[Timer] Will set time_left to: "
                    + mTimerTimeLeft);
        } else {
            BelvovikLog.logD(null, "[Timer] Will reset time_left as the time_passed value"
                    + " was not adequate.");
            mTimerTimeLeft = 0; // force it
        }

        // And finally stop the timer
        reset();
        // Cancelling ends the Timer's background thread; the next startTimer builds a fresh one.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    void recordIntentionToLoad(boolean hasBeenStarted) {
        mLoadHasBeenStarted = hasBeenStarted;
    }

    /**
     * Synchronized with startTimer and with the task's own check, so cancelling and clearing
     * mTimerTask cannot interleave with scheduling. With no task pending it does nothing and
     * leaves isTimerRunning unchanged.
     */
    synchronized void reset() {
        if (mTimerTask != null) {
            isTimerRunning = false;
            mTimerTask.cancel();
            mTimerTask = null;
            mTimer.purge();

            BelvovikLog.logD(null, "Reset timer");
        }
    }

    void resume() {
        // Zero means the countdown already ran out, so the listener is notified now instead of
        // after a delay.
        if (mTimerTimeLeft == 0) {
            if (mTimerListener != null) {
                // Only fire when a load was requested before
                if (mLoadHasBeenStarted) {
                    mTimerListener.onTimerFinished();
                }
            }
        } else if (mTimerTimeLeft > 0) {
            BelvovikLog.logD(null, "[Timer] Resuming with "
                    + mTimerTimeLeft);

            startTimer(mTimerTimeLeft);
        } else {
            // A negative remainder, such as one set through overwriteTimeLeft, is dropped without
            // firing the listener.
            BelvovikLog.logD(null, "[Timer] Will NOT resume with "
                    + mTimerTimeLeft);

            mTimerTimeLeft = 0;
        }
    }

    void setAutoRefreshEnabled(boolean autoRefreshEnabled) {
        mAutoRefreshEnabled = autoRefreshEnabled;
    }

    void setAutoRefreshRate(int seconds) {
        BelvovikLog.logD(null, "Set auto refresh rate to "
                + seconds);

        // -1 clears the preset so start falls back to its argument. Any other value below the
        // banner minimum keeps the previous preset.
        if (seconds == -1) {
            mAutoRefreshRateSetFromPub = -1;

            BelvovikLog.logD(null, "...done setting to "
                    + mAutoRefreshRateSetFromPub);
        } else if (seconds >= BelvovikBannerView.MINIMUM_REFRESH_RATE_TO_USE) {
            mAutoRefreshRateSetFromPub = seconds;

            BelvovikLog.logD(null, "...done setting to "
                    + mAutoRefreshRateSetFromPub);
        } else {
            BelvovikLog.logD(null, "Trying to set the refresh rate to "
                    + seconds + ", " + "when the minimum allowed is 30. "
                    + "Will not change the current value - "
                    + mAutoRefreshRateSetFromPub + ".");
        }
    }

    void setListener(TimerListener listener) {
        mTimerListener = listener;
    }

    void setViewVisibilityState(boolean n) {
        mViewToOperateVisible = n;

        BelvovikLog.logD(null, "Set view visible in timer to : " + mViewToOperateVisible);
    }

    void start(int rate) {
        BelvovikLog.logD(null, "RATE: " + rate);

        if ( !isTimingAllowed() ) {
            BelvovikLog.logD("[preconditions]", "View is visible? == "
                    + mViewToOperateVisible);
            BelvovikLog.logD("[preconditions]", "Auto refresh enabled? == "
                    + mAutoRefreshEnabled);

            BelvovikLog.logE(null, "The banner will not be reloaded as the auto refresh is disabled.");
        } else {
            mAutoRefreshRate = mAutoRefreshRateSetFromPub;

            // A rate preset by the publisher takes precedence over the given one
            if (mAutoRefreshRateSetFromPub == -1) {
                mAutoRefreshRate = rate;
            }

            // Example: preset -1 and rate 45 schedules 45000 ms, while preset 60 and rate 45
            // schedules 60000 ms.
            forceStartFor(mAutoRefreshRate);
        }
    }

    synchronized void startTimer(int millis) {
        // Cancelling any pending task and the old Timer's thread first keeps at most one task
        // scheduled.
        reset(); // if there is a timer already for some reason
        mTimer.cancel();

        mTimer = new Timer();

        BelvovikLog.logD(null, "Start timer Task to fire after "
                + millis);

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                BelvovikLog.logD(null, "Timer Task fires...");

                // This runs on the Timer's background thread, so the listener is called there too.
                // Clearing the task marks the timer as not running. A task that a later startTimer
                // replaced ends here, leaving the new one scheduled.
                synchronized (AutoRefreshTimer.this) {
                    if (mTimerTask != this) return;
                    reset();
                }

                if (mTimerListener != null) {
                    // Zeroed before the listener runs, marking the finished countdown as having
                    // nothing left to resume.
                    mTimerTimeLeft = 0;
                    mTimerListener.onTimerFinished();
                }
            }
        };

        mTimer.schedule(mTimerTask, millis);
        isTimerRunning = true;

        // pause subtracts this truncated value from the current clock.
        mTimerStartedTime = (int) System.currentTimeMillis(); // get the current system time
    }

    void stop() {
        // Unlike pause, stop discards the remainder, so a later resume takes the zero branch.
        mTimerTimeLeft = 0;

        reset();
        mTimer.cancel();

        BelvovikLog.logD(null, "Timer killed");
    }

    /**
     * Called from run on the Timer's thread, or from resume on the caller's thread.
     */
    interface TimerListener {
        void onTimerFinished();
    }
}
