package com.ralrevio.connector.data;

import com.ralrevio.connector.util.WFTimestamp3;
import com.ralrevio.connector.util.WFUtility;

/**
 * Turns the 16-bit counters from a combined speed and cadence sensor into accumulated revolutions
 * and RPM. Sensor times are in 1/1024 second ticks.
 */
@Deprecated
public class BikeSpeedCadenceRawData extends SensorRawData {
	
	public int lastCadenceTime;
	public int totalCrankRevolutions;
	public int lastSpeedTime;
	public int totalWheelRevolutions;
	
	private long mWheelDataTime;
	private long mCadenceDataTime;
	
	public boolean dataInitialized;
	/**
	 * Revolutions per second, used for both wheel and crank; 10 rev/s is 600 RPM.
	 */
	static final float MAX_TICKS_PER_SECOND = 10.0f;

	//sensor has counters for cumulative crank revolutions and crank time, both of which
	//may rollover. We track the actual number of revolutions and time as long integers
	//so rollovers never occur.
	private WFTimestamp3 timestampSpeed = new WFTimestamp3(0x0000FA00, 1024, "");
	private WFTimestamp3 timestampCadence = new WFTimestamp3(0x0000FA00, 1024, "");
	
	/**
	 * Calculations use the difference between the current page and the previous one, so both must
	 * hold consecutive sensor readings.
	 */
	public CBSCPage0_Data stCBSCPage0Data = new CBSCPage0_Data();
	public CBSCPage0_Data stPrevCBSCPage0Data = new CBSCPage0_Data();
	public CBSCCalculatedData stCalculatedData = new CBSCCalculatedData();
	
	public BikeSpeedCadenceRawData(long dataTimeMS) 
	{
		super(dataTimeMS);
	}
	
	public static class CBSCPage0_Data
	{
		//Cadence data
		public int usLastCadence1024;
		public int usCumCadenceRevCount;
		
		//Wheel/Speed data
		public int usLastTime1024;
		public int usCumSpeedRevCount;
		
		public void copyFrom(CBSCPage0_Data in)
		{
			this.usLastCadence1024 = in.usLastCadence1024;
			this.usCumCadenceRevCount = in.usCumCadenceRevCount;
			
			this.usLastTime1024 = in.usLastTime1024;
			this.usCumSpeedRevCount = in.usCumSpeedRevCount;
		}

		public void reset() {
			usLastCadence1024 = 0;
			usCumCadenceRevCount = 0;
			
			usLastTime1024 = 0;
			usCumSpeedRevCount = 0;
		}
	}
	
	/**
	 * Accumulated times are kept in 1/1024 second ticks; the getter converts them to seconds.
	 */
	public static class CBSCCalculatedData
	{		
		public long accumWheelRevolutions;
		public float accumSpeedTime;
		public int instantWheelRPM;
		
		public long accumCrankRevolutions;
		public float accumCadenceTime;
		public char instantCrankRPM;
		public long accumPower;
		
		public void reset()
		{
			this.accumWheelRevolutions = 0;
			this.accumSpeedTime = 0;
			this.instantWheelRPM = 0;
			
			this.accumCrankRevolutions = 0;
			this.accumCadenceTime = 0;
			this.instantCrankRPM = 0;
			
			this.accumPower = 0;
		}
	}

	@Override
	public void calculateRawValues() {
		// if new speed reading, update speed data part
		if (stCBSCPage0Data.usLastTime1024 != stPrevCBSCPage0Data.usLastTime1024)
		{
			// The data time is the wall-clock time of the newest changed reading, not the time
			// passed to the constructor.
			mDataTime = System.currentTimeMillis();
			mWheelDataTime = mDataTime;
			// get cumulative wheel revolutions since last read
			int iWheelrevCount = WFUtility.USHORT(stCBSCPage0Data.usCumSpeedRevCount-stPrevCBSCPage0Data.usCumSpeedRevCount);
			// get time since last read - DEPENDS ON 16 BIT OVERFLOW
			int iTimeOffset = WFUtility.USHORT(stCBSCPage0Data.usLastTime1024-stPrevCBSCPage0Data.usLastTime1024);	
			// For example, an offset of 2048 ticks is 2.0 seconds.
			float fTimeDiffSecs = iTimeOffset/1024.0f;
			// this is some very crude error filtering to prevent going above bike capabilities... 
			// as long as BSC data transfer is not interrupted.
			float fRevolutionsPerSecond = iWheelrevCount/fTimeDiffSecs;
			// A zero time offset gives Infinity or NaN here, and both fail this test. So the
			// integer division below never sees a zero divisor. Readings at or above the limit are
			// dropped rather than clamped.
			if (fRevolutionsPerSecond < MAX_TICKS_PER_SECOND)
			{
				// accumulate wheel revolutions
				stCalculatedData.accumWheelRevolutions += iWheelrevCount;
				stCalculatedData.accumSpeedTime += iTimeOffset;
				// wheel revolutions per minute (60 sec/min * 1024 ticks/sec = 61440)
				stCalculatedData.instantWheelRPM = (iWheelrevCount*61440)/iTimeOffset;
			}
		}
		
		// if new Cadence reading, update cadence data part
		if (stCBSCPage0Data.usLastCadence1024 != stPrevCBSCPage0Data.usLastCadence1024)
		{
			mDataTime = System.currentTimeMillis();
			mCadenceDataTime = mDataTime;
			// get cumulative crank revolutions since last read
			int iCadrevCount = WFUtility.USHORT(stCBSCPage0Data.usCumCadenceRevCount-stPrevCBSCPage0Data.usCumCadenceRevCount);
			// get time since last read - DEPENDS ON 16 BIT OVERFLOW
			int iTimeOffset = WFUtility.USHORT(stCBSCPage0Data.usLastCadence1024-stPrevCBSCPage0Data.usLastCadence1024);
			float fTimeDiffSecs = iTimeOffset/1024.0f;
			// this is some very crude error filtering to prevent going above bike capabilities... 
			// as long as BSC data transfer is not interrupted.
			// the same maximum is used for cadence and speed
			float fRevolutionsPerSecond = iCadrevCount/fTimeDiffSecs;
			// This also filters out a zero time offset, as in the speed branch.
			if (fRevolutionsPerSecond < MAX_TICKS_PER_SECOND)
			{
				// accumulate crank revolutions
				stCalculatedData.accumCrankRevolutions += iCadrevCount;
				stCalculatedData.accumCadenceTime += iTimeOffset;
				//crank revolutions per minute (60 sec/min * 1024 ticks/sec = 61440)
				stCalculatedData.instantCrankRPM = (char)((iCadrevCount*61440)/iTimeOffset);
			}
		}
		
		// This is set even when neither the speed time nor the cadence time changed.
		dataInitialized = true;
	}

	@Override
	public BikeSpeedCadenceData getBikeSpeedCadenceData() 
	{
		// create some return variables
		BikeSpeedCadenceData retVal = new BikeSpeedCadenceData(mDataTime, mWheelDataTime, mCadenceDataTime);

		// cadence data
		retVal.accumCrankRevolutions = stCalculatedData.accumCrankRevolutions & ~0L;
		// This converts ticks to seconds; 2048 ticks gives 2.0.
		retVal.accumCadenceTime = stCalculatedData.accumCadenceTime/1024.0f;
		retVal.instantCrankRPM = stCalculatedData.instantCrankRPM & 0xff;
		retVal.cadenceTimestamp = this.timestampCadence.getCurrentDeviceTimeMs();
		retVal.cadenceTimestampOverflow = this.timestampCadence.hasRolloverOverflow();
		
		// wheel/speed data
		retVal.accumWheelRevolutions = stCalculatedData.accumWheelRevolutions & ~0L;
		retVal.accumSpeedTime = stCalculatedData.accumSpeedTime/1024.0f;
		retVal.instantWheelRPM = stCalculatedData.instantWheelRPM & 0xffff;
		retVal.speedTimestamp = this.timestampSpeed.getCurrentDeviceTimeMs();
		retVal.speedTimestampOverflow = this.timestampSpeed.hasRolloverOverflow();

		return retVal;
	}

	@Override
	public BikeSpeedCadenceRawData getBikeSpeedCadenceRawData() {
		BikeSpeedCadenceRawData retVal = new BikeSpeedCadenceRawData(mDataTime);
		
		// Raw sensor counters are reported as unsigned 16-bit values.
		retVal.lastCadenceTime = stCBSCPage0Data.usLastCadence1024 & 0x0000FFFF;
		retVal.totalCrankRevolutions = stCBSCPage0Data.usCumCadenceRevCount & 0x0000FFFF;
		retVal.lastSpeedTime = stCBSCPage0Data.usLastTime1024 & 0x0000FFFF;
		retVal.totalWheelRevolutions = stCBSCPage0Data.usCumSpeedRevCount & 0x0000FFFF;
		
		return retVal;
	}

	@Override
	public void reset() 
	{
		dataInitialized = false;
		lastCadenceTime = 0;
		totalCrankRevolutions = 0;
		lastSpeedTime = 0;
		totalWheelRevolutions = 0;
		
		stCBSCPage0Data.usLastTime1024 = 0;
		stCBSCPage0Data.usCumSpeedRevCount = 0;
		stCBSCPage0Data.usLastCadence1024 = 0;
		stCBSCPage0Data.usCumCadenceRevCount = 0;
		stPrevCBSCPage0Data.copyFrom(stCBSCPage0Data);
	
		stCalculatedData.accumWheelRevolutions = 0;
		stCalculatedData.accumSpeedTime = 0;
		stCalculatedData.instantWheelRPM = 0;
		stCalculatedData.accumCrankRevolutions = 0;
		stCalculatedData.accumCadenceTime = 0;
		stCalculatedData.instantCrankRPM = 0;
		
		mWheelDataTime = 0;
		mCadenceDataTime = 0;

		// New trackers drop any rollover state gathered before the reset.
		timestampSpeed = new WFTimestamp3(0x0000FA00, 1024, "");
		timestampCadence = new WFTimestamp3(0x0000FA00, 1024, "");
	}

	//set default values on connect so 0 displays before real data received.
	@Override
	public void setDefaultValues() {
		stCalculatedData.accumWheelRevolutions = 0;
		stCalculatedData.accumSpeedTime = 0;
		stCalculatedData.instantWheelRPM = 0;
		stCalculatedData.accumCrankRevolutions = 0;
		stCalculatedData.accumCadenceTime = 0;
		stCalculatedData.instantCrankRPM = 0;
		// This marks the data as initialized even though no sensor reading has arrived.
		dataInitialized = true;
	}

}
