/*
 * Turns a cycling power measurement payload into typed fields, or assembles an equivalent packet
 * through the second constructor and chained setters. The parsing constructor reads a 16-bit flags
 * word, then instantaneous power, then each optional field whose flag bit is set. It advances one
 * shared offset in a fixed order and zeroes absent fields. All optional fields live in the
 * MustLock holder, and every getter and setter that touches them synchronizes on it. Instantaneous
 * power is a final field read without the lock, and tick rates and rollover periods are constants
 * returned by overrides.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.capabilities.BikeTorque;

/**
 * CPMMS Packet.
 * 
 * A Cycling Power Measurement Meter Standard Packet.
 */
public class CPMMS_Packet extends CPMM_Packet {
	
	/**
	 * Groups every flag-dependent field so one monitor guards them; each has* boolean says whether
	 * its companion values came from the packet or a setter, and when it is false those values are
	 * zero or null.
	 */
	private static class MustLock {
		boolean hasPedalPowerBalance;		
		boolean pedalPowerBalanceKnownLeft;
		float pedalPowerBalancePercent;
		
		boolean hasAccumulatedTorque;
		BikeTorque.TorqueSource accumulatedTorqueSource;
		int accumulatedTorque_1_32Nm;
		
		boolean hasWheelRevs;
		long wheelRevs;
		int wheelRevsTicks_1_2048Sec;
		
		boolean hasCrankRevs;
		int crankRevs;
		int crankRevsTicks_1_1024Sec;
		
		boolean hasExtremeForceMagnitudes;
		int extremeForceMagnitudeMaxNewtons;
		int extremeForceMagnitudeMinNewtons;
		
		boolean hasExtremeTorqueMagnitudes;
		double extremeTorqueMagnitudeMaxNm;
		double extremeTorqueMagnitudeMinNm;
		
		boolean hasExtremeAngles;
		int extremeAngleMaxDegrees;
		int extremeAngleMinDegrees;
		
		boolean hasDeadSpotAngleTop;
		int deadSpotAngleTopDegrees;
		
		boolean hasDeadSpotAngleBottom;
		int deadSpotAngleBottomDegrees;
		
		boolean hasAccumulatedEnergy;
		int accumulatedEnergyKilojoules;
	}

	/**
	 * Final so the monitor used by every synchronized block never changes; each packet creates its
	 * own, so separate packets lock separate objects.
	 */
	private final MustLock mMustLock = new MustLock();
	
	private final int instantaniousPowerWatts;

	/**
	 * The parsing constructor.
	 * 
	 * @param pData the raw packet bytes
	 */
	public CPMMS_Packet(byte[] pData) {		
		super(Packet.Type.CPMM_StandardPacket);
		
		// Running read position: each pData[ucOffset++] consumes one byte, and an array shorter
		// than the flags require throws ArrayIndexOutOfBoundsException partway through parsing.
		int ucOffset = 0;

		{				
			int usFlags;
			{
				// Flags: UINT16
				byte byte0 = pData[ucOffset++];
				byte byte1 = pData[ucOffset++];
				usFlags = Decode.uint16(byte0,byte1);
			}
			
			// Only bits 0 to 11 of the flags are read. Bit 1 is stored even when bit 0 is clear,
			// so isPowerBalanceKnownLeft can report true while no balance value is present.
			mMustLock.hasPedalPowerBalance		= (usFlags & (1 <<  0)) > 0;
			mMustLock.pedalPowerBalanceKnownLeft = (usFlags & (1 <<  1)) > 0;
			mMustLock.hasAccumulatedTorque		= (usFlags & (1 <<  2)) > 0;
			// Kept local because it only matters when bit 2 is set, where it chooses the torque
			// source below.
			final boolean accumulatedTorqueFromCrank = (usFlags & (1 <<  3)) > 0;
			mMustLock.hasWheelRevs				= (usFlags & (1 <<  4)) > 0;
			mMustLock.hasCrankRevs				= (usFlags & (1 <<  5)) > 0;
			mMustLock.hasExtremeForceMagnitudes	= (usFlags & (1 <<  6)) > 0;
			mMustLock.hasExtremeTorqueMagnitudes	= (usFlags & (1 <<  7)) > 0;
			mMustLock.hasExtremeAngles			= (usFlags & (1 <<  8)) > 0;
			mMustLock.hasDeadSpotAngleTop		= (usFlags & (1 <<  9)) > 0;
			mMustLock.hasDeadSpotAngleBottom		= (usFlags & (1 << 10)) > 0;
			mMustLock.hasAccumulatedEnergy		= (usFlags & (1 << 11)) > 0;
			
			{
				// Instantaneous power: SINT16
				byte byte0 = pData[ucOffset++];
				byte byte1 = pData[ucOffset++];
				// Power is read unconditionally and sits right after the flags, at offset 2.
				this.instantaniousPowerWatts = Decode.sint16(byte0,byte1);
			}
			

			
			// The order of these blocks must match the byte layout: moving one shifts the offset
			// for every later field and misreads all of them.
			if (mMustLock.hasPedalPowerBalance) {				
				// Pedal power balance: UINT8 in half percents
				{
					final int ucTempValue = Decode.uint8(pData[ucOffset++]);
					// The raw byte counts half percents, e.g. raw 101 gives 50.5 percent, so 0 to
					// 255 maps to 0 through 127.5.
					mMustLock.pedalPowerBalancePercent = (1.0F / 2.0F) * ucTempValue;
				}
			} else {
				mMustLock.pedalPowerBalancePercent = 0.0F;
			}
			
			if (mMustLock.hasAccumulatedTorque) {				
				{
					final byte byte0 = pData[ucOffset++];
					final byte byte1 = pData[ucOffset++];
					mMustLock.accumulatedTorque_1_32Nm = Decode.uint16(byte0,byte1);
				}
				
				mMustLock.accumulatedTorqueSource  = accumulatedTorqueFromCrank ? BikeTorque.TorqueSource.CRANK : BikeTorque.TorqueSource.WHEEL;
			} else {
				mMustLock.accumulatedTorque_1_32Nm  = 0;
				// Null rather than a default source, so callers must check hasAccumulatedTorque
				// before using getAccumulatedTorqueSource.
				mMustLock.accumulatedTorqueSource  = null;
			}
			
			if (mMustLock.hasWheelRevs) {	
				final byte byte0 = pData[ucOffset++];
				final byte byte1 = pData[ucOffset++];
				final byte byte2 = pData[ucOffset++];
				final byte byte3 = pData[ucOffset++];
				// Wheel data is six bytes: a four-byte revolution count kept in a long, then a
				// two-byte event time in 1/2048 s units.
				mMustLock.wheelRevs = Decode.uint32(byte0,byte1,byte2,byte3);
				{
					final byte byte4 = pData[ucOffset++];
					final byte byte5 = pData[ucOffset++];
					mMustLock.wheelRevsTicks_1_2048Sec = Decode.uint16(byte4,byte5);
				}
				
			} else {
				mMustLock.wheelRevs = 0L;
				mMustLock.wheelRevsTicks_1_2048Sec = 0;
			}
			
			if (mMustLock.hasCrankRevs) {
				final byte byte0 = pData[ucOffset++];
				final byte byte1 = pData[ucOffset++];
				mMustLock.crankRevs = Decode.uint16(byte0,byte1);
				{
					final byte byte2 = pData[ucOffset++];
					final byte byte3 = pData[ucOffset++];
					mMustLock.crankRevsTicks_1_1024Sec = Decode.uint16(byte2,byte3);
				}
			} else {
				mMustLock.crankRevs = 0;
				mMustLock.crankRevsTicks_1_1024Sec = 0;
			}
				
			if (mMustLock.hasExtremeForceMagnitudes) {	
				final byte byte0 = pData[ucOffset++];
				final byte byte1 = pData[ucOffset++];
				// Force extremes are signed, unlike most optional fields here, and are kept in
				// newtons without scaling.
				mMustLock.extremeForceMagnitudeMaxNewtons = Decode.sint16(byte0,byte1);
				{
					final byte byte2 = pData[ucOffset++];
					final byte byte3 = pData[ucOffset++];
					mMustLock.extremeForceMagnitudeMinNewtons = Decode.sint16(byte2,byte3);					
				}		
			} else {
				mMustLock.extremeForceMagnitudeMaxNewtons = 0;
				mMustLock.extremeForceMagnitudeMinNewtons = 0;
			}	
			
			if (mMustLock.hasExtremeTorqueMagnitudes) {	
				final byte byte0 = pData[ucOffset++];
				final byte byte1 = pData[ucOffset++];
				int extremeTorqueMagnitudeMax_1_32Nm = Decode.sint16(byte0,byte1);
				int extremeTorqueMagnitudeMin_1_32Nm;
				{
					final byte byte2 = pData[ucOffset++];
					final byte byte3 = pData[ucOffset++];
					extremeTorqueMagnitudeMin_1_32Nm = Decode.sint16(byte2,byte3);					
				}		
				// Dividing by 32.0 turns 1/32 Nm units into Nm, e.g. raw 160 gives 5.0 and raw -64
				// gives -2.0; accumulated torque, by contrast, stays in raw 1/32 Nm units.
				mMustLock.extremeTorqueMagnitudeMaxNm = extremeTorqueMagnitudeMax_1_32Nm / 32.0D;
				mMustLock.extremeTorqueMagnitudeMinNm = extremeTorqueMagnitudeMin_1_32Nm / 32.0D;
			} else {
				mMustLock.extremeTorqueMagnitudeMaxNm = 0;
				mMustLock.extremeTorqueMagnitudeMinNm = 0;
			}	
			
							
			if (mMustLock.hasExtremeAngles) {	
				// Extreme angles: UINT24, low 12 bits max, high 12 bits min
				{
					final byte byte0 = pData[ucOffset++];
					final byte byte1 = pData[ucOffset++];
					final byte byte2 = pData[ucOffset++];
					long angles = Decode.uint24(byte0,byte1,byte2);					
					// Three bytes pack two 12-bit angles, e.g. 0x05A0B4 yields max 0x0B4 = 180
					// degrees and min 0x05A = 90 degrees.
					mMustLock.extremeAngleMaxDegrees = (int) (angles & 0x0FFF);
					mMustLock.extremeAngleMinDegrees = (int) (angles >> 12);
				}
			} else {
				mMustLock.extremeAngleMaxDegrees = 0;
				mMustLock.extremeAngleMinDegrees = 0;
			}			
				
			if (mMustLock.hasDeadSpotAngleTop) {		
				{
					final byte byte0 = pData[ucOffset++];
					final byte byte1 = pData[ucOffset++];
					mMustLock.deadSpotAngleTopDegrees = Decode.uint16(byte0,byte1);					
				}
			} else {
				mMustLock.deadSpotAngleTopDegrees = 0;
			}	
			
			if (mMustLock.hasDeadSpotAngleBottom) {		
				{
					final byte byte0 = pData[ucOffset++];
					final byte byte1 = pData[ucOffset++];
					mMustLock.deadSpotAngleBottomDegrees = Decode.uint16(byte0,byte1);					
				}
			} else {
				mMustLock.deadSpotAngleBottomDegrees = 0;
			}	
			
			if (mMustLock.hasAccumulatedEnergy) {		
				{
					final byte byte0 = pData[ucOffset++];
					final byte byte1 = pData[ucOffset++];
					mMustLock.accumulatedEnergyKilojoules = Decode.uint16(byte0,byte1);					
				}
			} else {
				mMustLock.accumulatedEnergyKilojoules = 0;
			}	
		}
	}
	
	/**
	 * Getters return zero when the matching has* flag is false, so check the flag to tell an
	 * absent field from a real zero.
	 */
	public int getAccumulatedEnergyKilojoules() {
		synchronized (mMustLock) {
			return mMustLock.accumulatedEnergyKilojoules;
		}
	}

	
	@Override
	public int getAccumulatedTorque_1_32Nm() {
		synchronized (mMustLock) {
			return mMustLock.accumulatedTorque_1_32Nm;
		}
	}
	
	@Override
	public int getCrankRevs() {
		synchronized (mMustLock) {
			return mMustLock.crankRevs;
		}
	}
	
	@Override
	public int getCrankRevsTickRolloverMs() {
		// A 16-bit tick counter at 1024 ticks per second wraps after 65536 / 1024 = 64 s, i.e.
		// 64000 ms.
		return 64000;
	}
	
	@Override
	public int getCrankRevsTicks() {
		synchronized (mMustLock) {
			return mMustLock.crankRevsTicks_1_1024Sec;
		}
	}

	@Override
	public int getCrankRevsTicksPerSecond() {
		return 1024;
	}
	
	public int getDeadSpotAngleBottomDegrees() {
		synchronized (mMustLock) {
			return mMustLock.deadSpotAngleBottomDegrees;
		}
	}
		
	public int getDeadSpotAngleTopDegrees() {
		synchronized (mMustLock) {
			return mMustLock.deadSpotAngleTopDegrees;
		}
	}

	public int getExtremeAngleMaxDegrees() {
		synchronized (mMustLock) {
			return mMustLock.extremeAngleMaxDegrees;
		}
	}

	public int getExtremeAngleMinDegrees() {
		synchronized (mMustLock) {
			return mMustLock.extremeAngleMinDegrees;
		}
	}

	public int getExtremeForceMagnitudeMaxNewtons() {
		synchronized (mMustLock) {
			return mMustLock.extremeForceMagnitudeMaxNewtons;
		}
	}	

	public int getExtremeForceMagnitudeMinNewtons() {
		synchronized (mMustLock) {
			return mMustLock.extremeForceMagnitudeMinNewtons;
		}
	}
	
	public double getExtremeTorqueMagnitudeMaxNm() {
		synchronized (mMustLock) {
			return mMustLock.extremeTorqueMagnitudeMaxNm;
		}
	}	

	public double getExtremeTorqueMagnitudeMinNm() {
		synchronized (mMustLock) {
			return mMustLock.extremeTorqueMagnitudeMinNm;
		}
	}
	
	@Override
	public int getInstantaneousPowerWatts() {
		// Read without synchronization since the field is final and assigned once in each
		// constructor.
		return instantaniousPowerWatts;
	}

	@Override
	public float getPedalPowerBalancePercent() {
		synchronized (mMustLock) {
			return mMustLock.pedalPowerBalancePercent;
		}
	}

	@Override
	public long getWheelRevs() {
		synchronized (mMustLock) {
			return mMustLock.wheelRevs;
		}
	}

	@Override
	public int getWheelRevsTickRolloverMs() {
		// Wheel ticks run at 2048 per second, so the 16-bit counter wraps after 65536 / 2048 = 32
		// s, i.e. 32000 ms.
		return 32000;
	}
	
	@Override
	public int getWheelRevsTicks() {
		synchronized (mMustLock) {
			return mMustLock.wheelRevsTicks_1_2048Sec;
		}
	}
	
	@Override
	public int getWheelRevsTicksPerSecond() {
		return 2048;
	}

	public boolean hasAccumulatedEnergy() {
		synchronized (mMustLock) {
			return mMustLock.hasAccumulatedEnergy;
		}
	}

	@Override
	public boolean hasAccumulatedTorque() {
		synchronized (mMustLock) {
			return mMustLock.hasAccumulatedTorque;
		}
	}

	@Override
	public boolean hasCrankRevs() {
		synchronized (mMustLock) {
			return mMustLock.hasCrankRevs;
		}
	}
	
	public boolean hasDeadSpotAngleBottom() {
		synchronized (mMustLock) {
			return mMustLock.hasDeadSpotAngleBottom;
		}
	}
	
	public boolean hasDeadSpotAngleTop() {
		synchronized (mMustLock) {
			return mMustLock.hasDeadSpotAngleTop;
		}
	}

	public boolean hasExtremeAngles() {
		synchronized (mMustLock) {
			return mMustLock.hasExtremeAngles;
		}
	}

	public boolean hasExtremeForceMagnitudes() {
		synchronized (mMustLock) {
			return mMustLock.hasExtremeForceMagnitudes;
		}
	}	

	public boolean hasExtremeTorqueMagnitudes() {
		synchronized (mMustLock) {
			return mMustLock.hasExtremeTorqueMagnitudes;
		}
	}	

	@Override
	public boolean hasPedalPowerBalance() {
		synchronized (mMustLock) {
			return mMustLock.hasPedalPowerBalance;
		}
	}
	
	@Override
	public BikeTorque.TorqueSource getAccumulatedTorqueSource() {
		synchronized (mMustLock) {
			return mMustLock.accumulatedTorqueSource;
		}
	}	

	@Override
	public boolean hasWheelRevs() {
		synchronized (mMustLock) {
			return mMustLock.hasWheelRevs;
		}
	}

	@Override
	public boolean isPowerBalanceKnownLeft() {
		synchronized (mMustLock) {
			return mMustLock.pedalPowerBalanceKnownLeft;
		}
	}
	
	/*
	 * Builder
	 */
	
	public CPMMS_Packet(long receptionTimeMsSinceRef, int instantaniousPowerWatts) {
		// Builder path: every optional field starts absent, with false, zero or null defaults,
		// until a setter below marks it present.
		super(Packet.Type.CPMM_StandardPacket, receptionTimeMsSinceRef);
		this.instantaniousPowerWatts = instantaniousPowerWatts;
	}
	
	/**
	 * Each setter sets its has* flag and values under one lock and returns this for chaining.
	 * Values are stored as given with no range check or scaling, and no setter clears a flag.
	 */
	public CPMMS_Packet setAccumulatedEnergy(int accumulatedEnergyKilojoules) {
		synchronized (mMustLock) {
			mMustLock.hasAccumulatedEnergy = true;
			mMustLock.accumulatedEnergyKilojoules = accumulatedEnergyKilojoules;
		}
		
		return this;
	}

	/**
	 * Takes torque in raw 1/32 Nm units, matching the parsed value; a null source is stored as
	 * given.
	 */
	public CPMMS_Packet setAccumulatedTorque( int accumulatedTorque_1_32Nm, BikeTorque.TorqueSource accumulatedTorqueSource) {
		synchronized (mMustLock) {
			mMustLock.hasAccumulatedTorque = true;
			mMustLock.accumulatedTorque_1_32Nm = accumulatedTorque_1_32Nm;	
			mMustLock.accumulatedTorqueSource = accumulatedTorqueSource;
		}
		
		return this;
	}
	
	public CPMMS_Packet setCrankRevs(int crankRevs, int crankRevsTicks_1_1024Sec) {
		synchronized (mMustLock) {
			mMustLock.hasCrankRevs = true;
			mMustLock.crankRevs = crankRevs;
			mMustLock.crankRevsTicks_1_1024Sec = crankRevsTicks_1_1024Sec;
		}
		
		return this;
	}
	
	public CPMMS_Packet setDeadSpotAngleBottom(int deadSpotAngleBottomDegrees) {
		synchronized (mMustLock) {
			mMustLock.hasDeadSpotAngleBottom = true;
			mMustLock.deadSpotAngleBottomDegrees = deadSpotAngleBottomDegrees;
		}
		
		return this;
	}
	
	public CPMMS_Packet setDeadSpotAngleTop(int deadSpotAngleTopDegrees) {
		synchronized (mMustLock) {
			mMustLock.hasDeadSpotAngleTop = true;
			mMustLock.deadSpotAngleTopDegrees = deadSpotAngleTopDegrees;
		}
		
		return this;
	}
	
	/**
	 * Angles are stored as plain ints; nothing limits them to the 12 bits that the parsed form can
	 * carry.
	 */
	public CPMMS_Packet setExtremeAngles(int extremeAngleMaxDegrees, int extremeAngleMinDegrees) {
		synchronized (mMustLock) {
			mMustLock.hasExtremeAngles = true;
			mMustLock.extremeAngleMaxDegrees = extremeAngleMaxDegrees;
			mMustLock.extremeAngleMinDegrees = extremeAngleMinDegrees;
		}
		
		return this;
	}	

	public CPMMS_Packet setExtremeForceMagnitudes(int extremeForceMagnitudeMaxNewtons, int extremeForceMagnitudeMinNewtons) {
		synchronized (mMustLock) {
			mMustLock.hasExtremeForceMagnitudes = true;
			mMustLock.extremeForceMagnitudeMaxNewtons = extremeForceMagnitudeMaxNewtons;
			mMustLock.extremeForceMagnitudeMinNewtons = extremeForceMagnitudeMinNewtons;
		}
		
		return this;
	}	

	/**
	 * Takes newton-metres directly, unlike setAccumulatedTorque, because the parser already
	 * divides these values by 32.
	 */
	public CPMMS_Packet setExtremeTorqueMagnitudes(double extremeTorqueMagnitudeMaxNm, double extremeTorqueMagnitudeMinNm) {
		synchronized (mMustLock) {
			mMustLock.hasExtremeTorqueMagnitudes = true;
			mMustLock.extremeTorqueMagnitudeMaxNm = extremeTorqueMagnitudeMaxNm;
			mMustLock.extremeTorqueMagnitudeMinNm = extremeTorqueMagnitudeMinNm;
		}
		
		return this;
	}

	/**
	 * The percent is taken as is, so 50.5 means 50.5 percent, not a count of half percents.
	 */
	public CPMMS_Packet setPedalPowerBalance(boolean pedalPowerBalanceKnownLeft, float pedalPowerBalancePercent) {
		synchronized (mMustLock) {
			mMustLock.hasPedalPowerBalance = true;
			mMustLock.pedalPowerBalanceKnownLeft = pedalPowerBalanceKnownLeft;
			mMustLock.pedalPowerBalancePercent = pedalPowerBalancePercent;
		}
		
		return this;
	}
	
	/**
	 * Ticks are in 1/2048 s, matching getWheelRevsTicksPerSecond, while setCrankRevs expects
	 * 1/1024 s ticks.
	 */
	public CPMMS_Packet setWheelRevs(long wheelRevs, int wheelRevsTicks_1_2048Sec) {
		synchronized (mMustLock) {
			mMustLock.hasWheelRevs = true;
			mMustLock.wheelRevs = wheelRevs;
			mMustLock.wheelRevsTicks_1_2048Sec = wheelRevsTicks_1_2048Sec;
		}
		
		return this;
	}
	
	

}
