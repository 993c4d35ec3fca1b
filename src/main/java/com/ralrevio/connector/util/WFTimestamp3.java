/*
 * Turns a wrapping 16-bit device tick counter into absolute milliseconds anchored to system time.
 * Each update gets a tick reading and the current system time. On the first call, or when a
 * rollover is detected, the device time is set to the system time and tick counting restarts.
 * Otherwise the tick delta (mod 65536) is added to a running count, which is scaled by
 * ticksPerSecond and added to that anchor. Both update variants share all fields and differ only
 * in when they re-anchor.
 */
package com.ralrevio.connector.util;

import com.ralrevio.common.log.Logger;

public class WFTimestamp3 {

	private final Logger L;

	/**
	 * A system-time gap longer than this between two updates forces a re-anchor.
	 */
	private final int rolloverTimeMs;

	private final int ticksPerSecond;

	/**
	 * Ticks accumulated since the last anchor; it is kept as a long so it does not wrap the way
	 * the 16-bit counter does.
	 */
	private long accumDeviceTimeTicks = 0;

	private long lastRolloverSystemTimeMs = 0;

	private long currentDeviceTimeMs = 0;  

	private int lastDeviceTimeTicks = 0;

	private long lastSystemTimeMs = 0;

	private long overflowCount = 0;

	/**
	 * Starts true, so hasRolloverOverflow reports true before any update.
	 */
	private boolean overflowOccurred = true;

	/**
	 * Zero means no update has run yet; if the first call passes a system time of 0, the next call
	 * is treated as the first again.
	 */
	private long firstSystemTimeMs;

	private long lastDeviceTimeDeltaMs;

	public WFTimestamp3(int rolloverTimeMs, int ticksPerSecond, String key) {

		this.rolloverTimeMs = rolloverTimeMs;
		this.ticksPerSecond  = ticksPerSecond;
		this.L = new Logger(WFTimestamp3.class.getSimpleName() + " " + key);
	}

	public long getCurrentDeviceTimeMs() {
		return currentDeviceTimeMs ;
	}

	/**
	 * @return time span from first to last timestamp
	 */
	public long getCurrentDeviceTimePeriodMs() {
		// Before any update, both values are 0 and this returns 0.
		return (currentDeviceTimeMs - firstSystemTimeMs);
	}

	public long getAccumDeviceTimeTicks() {
		return accumDeviceTimeTicks;
	}

	public boolean hasRolloverOverflow() {
		return overflowOccurred;
	}

	/**
	 * @return true if currentDeviceTime changed
	 */
	public boolean updateTimestamp(int currentDeviceTimeTicks, long currentSystemTimeMs) {
		L.v("updateTimestamp", currentDeviceTimeTicks, currentSystemTimeMs);

		final boolean tooLongSinceLastValue;
		final boolean firstTimeThrough;

		final long currentDeviceTimeDeltaSystemTimeMs;
		final int deltaDeviceTimeTicks;

		final long deltaSystemTimeMs;

		final boolean changed;

		deltaSystemTimeMs = (currentSystemTimeMs - lastSystemTimeMs);

		firstTimeThrough = (firstSystemTimeMs  == 0);

		// i.e. you've been paused long enough to know rollover has occurred
		tooLongSinceLastValue = (deltaSystemTimeMs > rolloverTimeMs);

		// Re-anchoring resets lastDeviceTimeTicks to 0, so the next call measures its tick delta
		// from 0.
		if (firstTimeThrough || tooLongSinceLastValue) {
			L.v("Rollover detected");
			currentDeviceTimeMs = currentSystemTimeMs;

			lastRolloverSystemTimeMs = currentSystemTimeMs;
			accumDeviceTimeTicks = 0;
			lastDeviceTimeTicks = 0;

			overflowOccurred = true;
			overflowCount ++;

			if (firstTimeThrough) {
				firstSystemTimeMs = currentSystemTimeMs;
			}
		}
		else {

			// calculate how much deviceTime has elapsed since last sample
			deltaDeviceTimeTicks = ((currentDeviceTimeTicks - lastDeviceTimeTicks) & 0x0000FFFF);

			accumDeviceTimeTicks += deltaDeviceTimeTicks;

			// For example, 1536 accumulated ticks at 1024 ticks per second give 1500 ms after the
			// anchor.
			currentDeviceTimeDeltaSystemTimeMs = (Math.round((1000.0 * accumDeviceTimeTicks)/ticksPerSecond));

			long newCurrentDeviceTimeMs = lastRolloverSystemTimeMs + currentDeviceTimeDeltaSystemTimeMs;
			// Only the non-rollover path updates this, so after a re-anchor it keeps its previous
			// value.
			lastDeviceTimeDeltaMs = newCurrentDeviceTimeMs - currentDeviceTimeMs;
			currentDeviceTimeMs = newCurrentDeviceTimeMs;
			overflowOccurred = false;
		}

		// After a re-anchor lastDeviceTimeTicks is 0 here, so any nonzero reading counts as
		// changed.
		changed = (currentDeviceTimeTicks != lastDeviceTimeTicks);

		lastSystemTimeMs   = currentSystemTimeMs;
		lastDeviceTimeTicks     = currentDeviceTimeTicks;

		L.v("updateTimestamp", changed, currentSystemTimeMs - currentDeviceTimeMs);
		return changed;
	}

	/**
	 * Variant of updateTimestamp that also treats device time falling behind
	 * system time as a rollover.
	 */
	public boolean updateTimestampMurraySpecialEdition(int currentDeviceTimeTicks, long currentSystemTimeMs) {
		L.v("updateTimestampMurraySpecialEdition", currentDeviceTimeTicks, currentSystemTimeMs);

		final boolean tooMuchSystemTimeSinceLastValue;
		final boolean tooLittleDeviceTimeSinceLastValue;
		final boolean firstTimeThrough;

		final long currentDeviceTimeDeltaSystemTimeMs;
		final int deltaDeviceTimeTicks;
		final long deltaDeviceTimeMs; 

		final long deltaSystemTimeMs;

		final boolean changed;

		deltaSystemTimeMs = (currentSystemTimeMs - lastSystemTimeMs);

		// calculate how much deviceTime has elapsed since last sample
		deltaDeviceTimeTicks = ((currentDeviceTimeTicks - lastDeviceTimeTicks) & 0x0000FFFF);

		// The added 3 ms is slack, e.g. 1024 ticks at 1024 ticks per second give 1003 ms, so only
		// a system gap of 1004 ms or more triggers the check below.
		deltaDeviceTimeMs = Math.round(1000.0 * deltaDeviceTimeTicks/ticksPerSecond)+3;

		firstTimeThrough = (firstSystemTimeMs  == 0);

		// i.e. you've been paused long enough to know that rollover must have occurred
		tooMuchSystemTimeSinceLastValue = (deltaSystemTimeMs > rolloverTimeMs);

		// A reading that advances less device time than system time has passed is treated as a
		// rollover.
		tooLittleDeviceTimeSinceLastValue = (deltaDeviceTimeMs < deltaSystemTimeMs);

		if ( firstTimeThrough || tooMuchSystemTimeSinceLastValue || tooLittleDeviceTimeSinceLastValue) {
			L.v("Rollover detected");

			accumDeviceTimeTicks = 0;

			lastRolloverSystemTimeMs = currentSystemTimeMs;
			currentDeviceTimeMs = currentSystemTimeMs;

			lastDeviceTimeTicks = 0;

			overflowOccurred = true;
			overflowCount ++;

			if (firstTimeThrough) {
				firstSystemTimeMs = currentSystemTimeMs;
			}
		}
		else {

			accumDeviceTimeTicks += deltaDeviceTimeTicks;
			currentDeviceTimeDeltaSystemTimeMs = (Math.round((1000.0 * accumDeviceTimeTicks)/ticksPerSecond));

			long newCurrentDeviceTimeMs = lastRolloverSystemTimeMs + currentDeviceTimeDeltaSystemTimeMs;
			lastDeviceTimeDeltaMs = newCurrentDeviceTimeMs - currentDeviceTimeMs;
			currentDeviceTimeMs = newCurrentDeviceTimeMs;
			overflowOccurred = false;
		}

		changed = (currentDeviceTimeTicks != lastDeviceTimeTicks);

		lastSystemTimeMs   = currentSystemTimeMs;
		lastDeviceTimeTicks     = currentDeviceTimeTicks;

		L.v("updateTimestampMurraySpecialEdition", changed, currentSystemTimeMs - currentDeviceTimeMs);
		return changed;
	}

	public long getLastDeviceTimeDeltaMs() {
		return lastDeviceTimeDeltaMs;
	}

	public int getLastDeviceTimeTicks() {
		return lastDeviceTimeTicks;
	}

	@Override
	public String toString() {
		return "WFTimestamp3 [currentDeviceTimeMs=" + currentDeviceTimeMs + ", overflowCount=" + overflowCount + "]";
	}

}
