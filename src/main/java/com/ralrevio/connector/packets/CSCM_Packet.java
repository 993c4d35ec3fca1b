/*
 * Decodes a cycling speed and cadence measurement, a one-byte flag followed by optional wheel and
 * crank revolution data, or builds the same values from a reception time and setters. Both sets of
 * values and their presence flags live in a nested holder that every accessor and setter locks on.
 * Wheel and crank ticks are both reported at 1024 per second with a 64000 ms rollover, which
 * matches a 16-bit stamp: 65536 / 1024 = 64 s.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.codecs.Decode;

public class CSCM_Packet extends Packet implements CrankRevsPacket, WheelRevsPacket {

	/**
	 * Unset fields keep the Java defaults, so a packet built from a reception time reports no
	 * wheel or crank data until a setter runs.
	 */
	private static class MustLock {
		boolean hasWheelRevs;
		long wheelRevs;
		int wheelRevsTicks_1_1024Sec;
		
		boolean hasCrankRevs;
		int crankRevs;
		int crankRevsTicks_1_1024Sec;

		@Override
		public String toString() {
			return "MustLock [hasWheelRevs=" + hasWheelRevs
					+ ", wheelRevs=" + wheelRevs + ", wheelRevsTicks_1_1024Sec="
					+ wheelRevsTicks_1_1024Sec + ", hasCrankRevs="
					+ hasCrankRevs + ", crankRevs=" + crankRevs
					+ ", crankRevsTicks_1_1024Sec=" + crankRevsTicks_1_1024Sec
					+ "]";
		}
	}
	
	private final MustLock mMustLock = new MustLock();

	public CSCM_Packet(long receptionTimeMsSinceRef) {
		super(Packet.Type.CSCM_Packet, receptionTimeMsSinceRef);
	}

	public CSCM_Packet(byte[] pData) {
		super(Packet.Type.CSCM_Packet);

		// Fields are read in flag order through one shared cursor; when only bit 1 is set, crank
		// data starts at offset 1. A payload shorter than its flags demand throws
		// ArrayIndexOutOfBoundsException.
		int ucDataIndex = 0;

		final int ucFlags = Decode.uint8(pData[ucDataIndex++]);
		
		mMustLock.hasWheelRevs = (ucFlags & 0x01) > 0;
		mMustLock.hasCrankRevs = (ucFlags & 0x02) > 0;

		if (mMustLock.hasWheelRevs) {
			// Wheel data takes six bytes, a 32-bit count followed by a 16-bit tick stamp; crank
			// data below takes four.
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

	@Override
	public int getWheelRevsTicksPerSecond() {
		return 1024;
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
		return 64000;
	}

	@Override
	public boolean hasWheelRevs() {
		synchronized (mMustLock) {
			return mMustLock.hasWheelRevs;
		}
	}

	/**
	 * Marks wheel data as present and returns this for chaining; no method here clears the flag
	 * again.
	 */
	public CSCM_Packet setWheelRevs(long wheelRevs, int wheelRevsTicks_1_1024Sec) {
		synchronized (mMustLock) {
			mMustLock.hasWheelRevs = true;
			mMustLock.wheelRevs = wheelRevs;
			mMustLock.wheelRevsTicks_1_1024Sec = wheelRevsTicks_1_1024Sec;
			return this;
		}
	}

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


	public CSCM_Packet setCrankRevs(int crankRevs, int crankRevsTicks_1_1024Sec) {
		synchronized (mMustLock) {
			mMustLock.hasCrankRevs = true;
			mMustLock.crankRevs = crankRevs;
			mMustLock.crankRevsTicks_1_1024Sec = crankRevsTicks_1_1024Sec;
			return this;
		}
	}

	@Override
	public String toString() {
		return "CSCM_Packet [mMustLock=" + mMustLock + "]";
	}
}
