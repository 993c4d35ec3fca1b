package com.ralrevio.connector.conn.characteristics;

import java.util.Arrays;
import java.util.Collection;

/**
 * Accumulate 'coded value's from a CSCM/CPMM packet. I.e. values that rollover.
 */
public class CodedValueAccumulator {

	/**
	 * Masks for 8, 16 and 24 bit counters. -1 has all bits set and means no wrap.
	 */
	private final static Collection<Long> PERMITTED_ROLLOVERS = Arrays.asList(0xFFL, 0xFFFFL, 0xFFFFFFL, -1L);

	private final long rollover;

	private long accumValue;

	private long lastValue;

	private long initTimeMs;

	private long lastTimeMs;

	/**
	 * Instantiate a CodedValueAccumulator
	 * 
	 * @param initValue
	 *            the value to initialize the accumulator. Most likely the first value received. -1 = no data yet.
	 * @param initTimeMs
	 *            the time of the first value received
	 * @param rollover
	 *            value at which the accumulated value rolls back over. -1 = no wrap
	 */
	public CodedValueAccumulator(long initValue, long initTimeMs, long rollover) {
		// 0xFFFFFFFF is the int -1 widened to long -1, which is the "no data yet" marker, so the
		// accumulator starts from zero.
		if (initValue == 0xFFFFFFFF) {
			initValue = 0;
		} else if (initValue < 0) {
			throw new IllegalArgumentException("CodedValueAccumulator initValue cannot be negative " + initValue);
		}

		if (!PERMITTED_ROLLOVERS.contains(rollover)) {
			throw new IllegalArgumentException("CodedValueAccumulator illegal rollover  " + rollover);
		}

		// This also compares with -1, so a no-wrap accumulator skips the bound check.
		if (rollover != 0xFFFFFFFF && initValue > rollover) {
			throw new IllegalArgumentException("CodedValueAccumulator initValue already greater than rollover " + initValue + " " + rollover);
		}

		this.accumValue = 0;
		this.lastValue = initValue;
		this.initTimeMs = initTimeMs;
		this.lastTimeMs = initTimeMs;
		this.rollover = rollover;
	}

	/**
	 * The total value accumulated.
	 * 
	 * @return Zero will be returned until the second value is registered. If two rollovers between values this will return incorrect results.
	 */
	public long getAccumulatedValue() {
		return accumValue;
	}

	/**
	 * Get the time period between the first and last value.
	 * 
	 * @return the time period between the first and last value.
	 */
	public long getAccumulationPeriodMs() {
		return lastTimeMs - initTimeMs;
	}

	/**
	 * Get the time of the first registered value.
	 * 
	 * @return the time of the first registered value.
	 */
	public long getInitTimeMs() {
		return initTimeMs;
	}

	/**
	 * Get the time of the last registered value.
	 * 
	 * @return the time of the last registered value.
	 */
	public long getLastTimeMs() {
		return lastTimeMs;
	}

	/**
	 * Get the last value registered.
	 * 
	 * @return the last value registered.
	 */
	public long getLastValue() {
		return lastValue;
	}

	/**
	 * Register another coded value.
	 * 
	 * @param newValue
	 *            the newest value received
	 * @param timeMs
	 *            the time of the newest value received
	 * @return True if the value is different from the previous value
	 */
	public boolean registerValue(long newValue, long timeMs) {
		// The mask turns a wrapped difference into the forward step. With rollover 0xFFFF, last
		// 65530 and new 4, (4 - 65530) & 0xFFFF = 10. With -1 the difference passes unchanged.
		final long lastDelta = (newValue - lastValue) & rollover;

		accumValue += lastDelta;

		lastValue = newValue;
		lastTimeMs = timeMs;

		return lastDelta != 0;
	}

	/**
	 * Reset the accumulated value to zero.
	 */
	public void reset() {
		// lastValue is kept, so the next delta is still measured from the last registered value.
		// The period restarts at the last registered time.
		this.accumValue = 0;
		this.initTimeMs = lastTimeMs;
	}
}
