/*
 * Decodes a cycling power measurement payload into instantaneous power plus optional pedal
 * balance, accumulated torque, wheel and crank revolution data, or builds the same values from a
 * reception time and chained setters. The byte-array constructor reads a 16-bit flag word, then a
 * signed power value, then each optional field in flag order. One index moves through the bytes
 * and advances only for fields that are present. All optional values and their presence flags sit
 * in one nested holder that every getter and setter locks on, while power is final and read
 * without a lock. Tick rates and rollover times are constants, so callers can turn tick
 * differences into time.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.capabilities.BikeTorque;

public class CPMMW_Packet extends CPMM_Packet {
	
	/**
	 * Holds every optional field together with its presence flag; the enclosing packet
	 * synchronizes on this one instance, so a setter changes a flag and its values in a single
	 * locked step. Values that are never set stay at the Java defaults, false and zero.
	 */
	private static class MustLock {
		boolean hasPedalPowerBalance;
		float pedalPowerBalancePercent;

		boolean hasAccumulatedTorque;
		int accumulatedTorque_1_32Nm;
		
		boolean hasWheelRevs;
		long wheelRevs;
		int wheelRevsTicks_1_1024Sec;
		
		boolean hasCrankRevs;
		int crankRevs;
		int crankRevsTicks_1_1024Sec;
		
		@Override
		public String toString() {
			return "MustLock [hasPedalPowerBalance=" + hasPedalPowerBalance
					+ ", pedalPowerBalancePercent=" + pedalPowerBalancePercent
					+ ", hasAccumulatedTorque=" + hasAccumulatedTorque
					+ ", accumulatedTorque_1_32Nm=" + accumulatedTorque_1_32Nm
					+ ", hasWheelRevs=" + hasWheelRevs + ", wheelRevs="
					+ wheelRevs + ", wheelRevsTicks_1_1024Sec="
					+ wheelRevsTicks_1_1024Sec + ", hasCrankRevs="
					+ hasCrankRevs + ", crankRevs=" + crankRevs
					+ ", crankRevsTicks_1_1024Sec=" + crankRevsTicks_1_1024Sec
					+ "]";
		}
	}
	
	private final MustLock mMustLock = new MustLock();

	/**
	 * Kept outside the locked holder because it is final and assigned once by either constructor,
	 * so its getter needs no synchronization.
	 */
	private final int instantaniousPowerWatts;

	/**
	 * Starts with every optional field absent; callers add fields with the set methods, each of
	 * which returns this, e.g. new CPMMW_Packet(t, 250).setCrankRevs(100, 5120).
	 */
	public CPMMW_Packet(long receptionTimeMsSinceRef, int instantaniousPowerWatts) {
		super(Packet.Type.CPMM_WahooPacket, receptionTimeMsSinceRef);
		this.instantaniousPowerWatts = instantaniousPowerWatts;
	}

	/**
	 * Reads pData strictly in sequence; a payload shorter than its flags demand throws
	 * ArrayIndexOutOfBoundsException partway through parsing.
	 */
	public CPMMW_Packet(byte[] pData) {
		super(Packet.Type.CPMM_WahooPacket);

		// A single cursor serves every read, so byte positions depend on which earlier flags are
		// set: with only bit 3 set, crank data starts at offset 4, right after flags and power.
		int ucDataIndex = 0;

		// Java evaluates arguments left to right, so each pair of increments passes two
		// consecutive bytes in order and leaves the cursor past both.
		final int usFlags = Decode.uint16(pData[ucDataIndex++], pData[ucDataIndex++]);

		mMustLock.hasPedalPowerBalance = (usFlags & 0x0001) > 0;
		mMustLock.hasAccumulatedTorque = (usFlags & 0x0002) > 0;
		mMustLock.hasWheelRevs = (usFlags & 0x0004) > 0;
		mMustLock.hasCrankRevs = (usFlags & 0x0008) > 0;
		
		// Power is decoded as signed 16-bit, giving a range of -32768 to 32767 watts.
		instantaniousPowerWatts = Decode.sint16(pData[ucDataIndex++], pData[ucDataIndex++]);

		if (mMustLock.hasPedalPowerBalance) {
			// The raw byte counts half percents and is held as a float so the division keeps the
			// fraction: a raw 101 becomes 50.5.
			float halfPercents = Decode.uint8(pData[ucDataIndex++]);
			mMustLock.pedalPowerBalancePercent = halfPercents / 2;
		} else {
			// Zero here stands for an absent field as well as for a real zero reading, so only the
			// has flag tells the two apart.
			mMustLock.pedalPowerBalancePercent = 0;
		}
		
		if (mMustLock.hasAccumulatedTorque) {
			int accumulatedTorque_1_32Nm = Decode.uint16(pData[ucDataIndex++], pData[ucDataIndex++]);
			mMustLock.accumulatedTorque_1_32Nm = accumulatedTorque_1_32Nm;
		} else {
			mMustLock.accumulatedTorque_1_32Nm = 0;
		}

		if (mMustLock.hasWheelRevs) {
			// Wheel data is a 32-bit revolution count followed by a 16-bit tick stamp, six bytes
			// in all; crank data below uses 16 bits for both, four bytes.
			mMustLock.wheelRevs = Decode.uint32(pData[ucDataIndex++], pData[ucDataIndex++], pData[ucDataIndex++], pData[ucDataIndex++]);
			mMustLock.wheelRevsTicks_1_1024Sec = Decode.uint16(pData[ucDataIndex++], pData[ucDataIndex++]);
		} else {
			mMustLock.wheelRevs = 0;
			mMustLock.wheelRevsTicks_1_1024Sec = 0;
		}
		
		if (mMustLock.hasCrankRevs) {
			mMustLock.crankRevs = Decode.uint16(pData[ucDataIndex++], pData[ucDataIndex++]);
			mMustLock.crankRevsTicks_1_1024Sec = Decode.uint16(pData[ucDataIndex++], pData[ucDataIndex++]);
		} else {
			mMustLock.crankRevs = 0;
			mMustLock.crankRevsTicks_1_1024Sec = 0;
		}
	}

	/* (non-Javadoc)
	 * @see com.ralrevio.connector.packets.CPMM_Packet#getInstantaneousPowerWatts()
	 */
	@Override
	public int getInstantaneousPowerWatts() {
		return instantaniousPowerWatts;
	}

	/* (non-Javadoc)
	 * @see com.ralrevio.connector.packets.CPMM_Packet#isPowerBalanceKnownLeft()
	 */
	@Override
	public boolean isPowerBalanceKnownLeft() {
		// Returns the same flag as hasPedalPowerBalance.
		synchronized (mMustLock) {
			return mMustLock.hasPedalPowerBalance;
		}
	}

	/* (non-Javadoc)
	 * @see com.ralrevio.connector.packets.CPMM_Packet#getPedalPowerBalancePercent()
	 */
	@Override
	public float getPedalPowerBalancePercent() {
		synchronized (mMustLock) {
			return mMustLock.pedalPowerBalancePercent;
		}
	}

	/* (non-Javadoc)
	 * @see com.ralrevio.connector.packets.CPMM_Packet#hasPedalPowerBalance()
	 */
	@Override
	public boolean hasPedalPowerBalance() {
		synchronized (mMustLock) {
			return mMustLock.hasPedalPowerBalance;
		}
	}

	/* (non-Javadoc)
	 * @see com.ralrevio.connector.packets.CPMM_Packet#getAccumulatedTorqueSource()
	 */
	@Override
	public BikeTorque.TorqueSource getAccumulatedTorqueSource() {
		// Reports UNKNOWN whatever the flags say, so an accumulated torque value from this packet
		// carries no source.
		return BikeTorque.TorqueSource.UNKNOWN;
	}

	/* (non-Javadoc)
	 * @see com.ralrevio.connector.packets.CPMM_Packet#getAccumulatedTorque_1_32Nm()
	 */
	@Override
	public int getAccumulatedTorque_1_32Nm() {
		synchronized (mMustLock) {
			return mMustLock.accumulatedTorque_1_32Nm;
		}
	}

	/* (non-Javadoc)
	 * @see com.ralrevio.connector.packets.CPMM_Packet#hasAccumulatedTorque()
	 */
	@Override
	public boolean hasAccumulatedTorque() {
		synchronized (mMustLock) {
			return mMustLock.hasAccumulatedTorque;
		}
	}

	/**
	 * Also raises the presence flag; no method in this class ever clears it again.
	 */
	public CPMMW_Packet setPedalPowerBalance(float pedalPowerBalancePercent) {
		synchronized (mMustLock) {
			mMustLock.hasPedalPowerBalance = true;
			mMustLock.pedalPowerBalancePercent = pedalPowerBalancePercent;
			return this;
		}
	}

	public CPMMW_Packet setAccumulatedTorque(int accumulatedTorque_1_32Nm) {
		synchronized (mMustLock) {
			mMustLock.hasAccumulatedTorque = true;
			mMustLock.accumulatedTorque_1_32Nm = accumulatedTorque_1_32Nm;
			return this;
		}
	}

	@Override
	public int getWheelRevsTicksPerSecond() {
		// Differs from the crank rate below; with a 16-bit stamp, 65536 / 2048 gives the 32 s that
		// the rollover method returns.
		return 2048;
	}
	
	@Override
	public long getWheelRevs() {
		synchronized (mMustLock) {
			return mMustLock.wheelRevs;
		}
	}

	@Override
	public int getWheelRevsTicks() {
		synchronized (mMustLock) {
			return mMustLock.wheelRevsTicks_1_1024Sec;
		}
	}

	@Override
	public int getWheelRevsTickRolloverMs() {
		return 32000;
	}

	@Override
	public boolean hasWheelRevs() {
		synchronized (mMustLock) {
			return mMustLock.hasWheelRevs;
		}
	}

	public CPMMW_Packet setWheelRevs(long wheelRevs, int wheelRevsTicks_1_1024Sec) {
		synchronized (mMustLock) {
			mMustLock.hasWheelRevs = true;
			mMustLock.wheelRevs = wheelRevs;
			mMustLock.wheelRevsTicks_1_1024Sec = wheelRevsTicks_1_1024Sec;
			return this;
		}
	}

	/**
	 * The tick rate is 1024 per second, so a 16-bit tick count wraps after 64 s.
	 */
	@Override
	public int getCrankRevsTicksPerSecond() {
		return 1024;
	}
	
	@Override
	public int getCrankRevs() {
		synchronized (mMustLock) {
			return mMustLock.crankRevs;
		}
	}
	
	@Override
	public int getCrankRevsTicks() {
		synchronized (mMustLock) {
			return mMustLock.crankRevsTicks_1_1024Sec;
		}
	}
	
	@Override
	public int getCrankRevsTickRolloverMs() {
		return 64000;
	}
	
	@Override
	public boolean hasCrankRevs() {
		synchronized (mMustLock) {
			return mMustLock.hasCrankRevs;
		}
	}
	
	/**
	 * Values are stored as given; nothing masks them to the 16-bit range the decoder produces.
	 */
	public CPMMW_Packet setCrankRevs(int crankRevs, int crankRevsTicks_1_1024Sec) {
		synchronized (mMustLock) {
			mMustLock.hasCrankRevs = true;
			mMustLock.crankRevs = crankRevs;
			mMustLock.crankRevsTicks_1_1024Sec = crankRevsTicks_1_1024Sec;
			return this;
		}
	}

	@Override
	public String toString() {
		return "CPMMW_Packet [instantaniousPowerWatts=" + instantaniousPowerWatts
				+ ", mMustLock=" + mMustLock + "]";
	}

}
