/*
 * Repeats a callback at a fixed period on a Handler tied to the thread that built the poller.
 * start sets the running flag and posts the runnable either now or after one period. Each run
 * counts the poll, calls onPoll and reposts itself, until stop clears the flag and removes any
 * pending post. A period change goes through restart, which resets the count.
 */
package com.ralrevio.connector.util.threading;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Calls {@link #onPoll()} periodically on the handler's thread while running.
 */
public abstract class Poller {

    private final Handler mPollHandler;

    private final AtomicBoolean mRunning;

    private final AtomicLong mPollCount;

    private final AtomicInteger mPollPeriodMs;

    private final Runnable mPollRunnable;

    protected abstract void onPoll();

    /**
     * Construct a poller with the given initial period.
     * @param pollPeriodStartMs poll period in milliseconds
     */
    public Poller(final int pollPeriodStartMs) {
        // new Handler() uses the current thread's Looper, so construction needs a thread that has
        // one, and onPoll then runs on that thread.
        mPollHandler = new Handler();
        mRunning = new AtomicBoolean(false);

        mPollCount = new AtomicLong(0L);
        mPollPeriodMs = new AtomicInteger(pollPeriodStartMs);

        mPollRunnable = new Runnable() {
            @Override
            public void run() {
                // A run that is already dequeued after stop finds the flag false, so it neither
                // polls nor reposts.
                if (mRunning.get()) {
                    mPollCount.incrementAndGet();
                    onPoll();
                    schedulePoll();
                }

            }
        };
    }

    public void start() {
        start(false); // Don't poll first - poll after pollperiod
    }

    public void start(boolean pollFirst) {
        mRunning.set(true);
        mPollCount.set(0L);

        if (pollFirst) {
            mPollHandler.post(mPollRunnable);
        } else {
            schedulePoll();
        }
    }

    private void schedulePoll() {
        // Removing first keeps at most one post pending, so repeated start or restart calls don't
        // stack extra polls.
        mPollHandler.removeCallbacks(mPollRunnable);
        mPollHandler.postDelayed(mPollRunnable, mPollPeriodMs.get());
    }

    public void stop() {
        mRunning.set(false);
        mPollHandler.removeCallbacks(mPollRunnable);
    }

    public void resetPollCount() {
        mPollCount.set(0L);
    }

    public long getPollCount() {
        return mPollCount.get();
    }

    public long getPollCountMs() {
        // Uses the current period; for example, 4 polls at 500 ms give 2000. The int period is
        // widened to long before the multiplication.
        return mPollPeriodMs.get() * mPollCount.get();
    }

    public void restart() {
        restart(false);
    }

    /**
     * Restarting applies the new period at once and also starts a poller that was stopped.
     */
    public void setPollTimeMs(int PollTimeMs) {
        mPollPeriodMs.set(PollTimeMs);
        restart();
    }

    public void restart(boolean pollFirstIfStarting) {
        stop();
        start(pollFirstIfStarting);
    }

    public boolean isPolling() {
        return mRunning.get();
    }
}
