/*
 * Integrates a rate over time by the trapezoid rule, working internally in events per millisecond.
 * Each new sample adds the area between the previous and the new rate across the elapsed
 * milliseconds. The average rate is accumulated events divided by the span since the first sample,
 * converted back to the caller's unit. reset starts a new span at the last sample.
 */
package com.ralrevio.connector.conn.characteristics;

/**
 * Integrator records consecutive rates over time and maintains the integral/accumulation.
 */
public class Integrator {

	public Integrator(RateType rateType, double initialRate, long timeMs) {
		this.rateType = rateType;
		lastRate = initialRate;
		lastEventsPerMs = getEventsPerMs(rateType, initialRate);
		lastTimeMs = timeMs;
		firstTimeMs = timeMs;
		// The constructor's sample counts as the first, so samples is 1 before any registerRate
		// call.
		samples++;
	}

	private static double getEventsPerMs(RateType rateType, double rate) {
		switch (rateType) {
		case PER_MINUTE:
			return rate / (60 * 1000);
		case PER_SECOND:
			return rate / 1000;
		}
		throw new AssertionError("Unexpected enum constant " + rateType);
	}

	public void registerRate(double rate, long timeMs) {

		double msSinceLastRecord = timeMs - lastTimeMs;
		double eventsPerMs = getEventsPerMs(rateType, rate);

		double eventsSinceLastSample = 0.0;
		// The two terms together give the trapezoid area. For example, 60 then 120 per minute is
		// 0.001 and 0.002 per ms; over 1000 ms that adds 1 + 0.5 = 1.5 events.
		eventsSinceLastSample += lastEventsPerMs * msSinceLastRecord;
		eventsSinceLastSample += (eventsPerMs - lastEventsPerMs) * msSinceLastRecord * 0.5;

		accumulatedEvents += eventsSinceLastSample;
		lastEventsPerMs = eventsPerMs;
		samples++;
		lastRate = rate;
		lastTimeMs = timeMs;
		// Long division truncates: 1000 ms over 4 samples (3 intervals) gives 333.
		avgMsPerSample = (lastTimeMs - firstTimeMs) / (samples - 1);
	}

	public long getAccumulationTimeMs() {
		return lastTimeMs - firstTimeMs;
	}

	public long getAvgMsPerSample() {
		return avgMsPerSample;
	}

	public double getAccumulatedEvents() {
		return accumulatedEvents;
	}

	public double getAvgRate() {
		// When nothing has accumulated, as after the first sample or a reset, the span can be
		// zero, so the last rate is returned instead of dividing.
		if (accumulatedEvents == 0) {
			return lastRate;
		} else {
			double avgEventsPerMs = accumulatedEvents / (lastTimeMs - firstTimeMs);

			switch (rateType) {
			case PER_MINUTE:
				// For example, 1.5 events over 1000 ms is 0.0015 per ms, which becomes 90 per
				// minute.
				return avgEventsPerMs * 1000 * 60;
			case PER_SECOND:
				return avgEventsPerMs * 1000;
			}
			throw new AssertionError("Unexpected enum constant " + rateType);
		}
	}

	public RateType getRateType() {
		return rateType;
	}

	public double getLastRate() {
		return lastRate;
	}

	public void reset() {
		firstTimeMs = lastTimeMs;
		// Recomputed from lastRate so that the next registerRate integrates from the last known
		// rate, starting at the new span's start.
		lastEventsPerMs = getEventsPerMs(rateType, lastRate);
		accumulatedEvents = 0.0;
		// Counting the last sample as the new first keeps samples - 1 in registerRate from being
		// zero.
		samples = 1;
		avgMsPerSample = 0;
	}

	@Override
	public String toString() {
		return "Integrator [rateType=" + rateType + 
				", lastEventsPerMs=" + lastEventsPerMs + 
				", accumulatedEvents=" + accumulatedEvents +
				", samples=" + samples + ", lastTimeMs=" + lastTimeMs 
				+ ", firstTimeMs=" + firstTimeMs +
				", avgMsPerSample=" + avgMsPerSample + 
				", lastRate=" + lastRate + 
				", getAvgRate()=" + getAvgRate() + "]";
	}
	
	public enum RateType {
		PER_MINUTE, PER_SECOND
	}

	private final RateType rateType;

	private double lastEventsPerMs;
	private double accumulatedEvents;

	private long samples;
	private long lastTimeMs;
	private long firstTimeMs;
	private long avgMsPerSample;

	private double lastRate;

}
