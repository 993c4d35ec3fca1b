/*
 * Immutable heart-rate reading holding a computed rate and a fractional accumulated beat count,
 * with its time kept by SensorData.
 */
package com.ralrevio.connector.data;

public class HeartrateData extends SensorData {

	private final int mComputedHeartrate;
	private final float mAccumBeatCount;
	
	public HeartrateData(long dataTime, int computedHeartrate, float accumBeatCount) {
		super(dataTime);
		mComputedHeartrate = computedHeartrate;
		mAccumBeatCount = accumBeatCount;
	}

	/**
	 * The short cast keeps only the low 16 bits of the stored int.
	 */
	public short getComputedHeartrate() {
		return (short)mComputedHeartrate;
	}
	
	public float getAccumBeatCount() {
		return mAccumBeatCount;
	}
}
