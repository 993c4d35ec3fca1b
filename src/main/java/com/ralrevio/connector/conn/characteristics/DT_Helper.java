/*
 * Turns tap counters carried by two packet kinds into accumulated tap totals per tap type and
 * hands them to listeners. processPacket pulls the counter and reception time from either packet
 * and passes them to processPacketData, which keeps one accumulator and the latest data per tap
 * type under a single lock. The first counter seen for a type only seeds its accumulator and
 * registers the capability. Later counts that change the total store new data and post it to
 * listeners on the callback handler. A reset clears the accumulator and the stored data, then
 * posts a reset notice.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceTap;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class DT_Helper extends CharacteristicHelper implements DeviceTap {
	private static final Logger L = new Logger(DT_Helper.class);

	/**
	 * Both maps are read and written only inside synchronized blocks on this object, so they
	 * change together.
	 */
	private final DT_Helper.MustLock mMustLock = new DT_Helper.MustLock();

	private static class MustLock {
		final Map<TapType, DeviceTap.Data> datas = new HashMap<TapType, DeviceTap.Data>();
		final Map<TapType, CodedValueAccumulator> tapCounters = new HashMap<TapType, CodedValueAccumulator>();
	}

	/**
	 * The copy-on-write set lets posted runnables iterate while listeners are added or removed
	 * from other threads.
	 */
	private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<DeviceTap.Listener>();

	public DT_Helper(Observer observer) {
		super(observer);
	}

	@Override
	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	@Override
	public DeviceTap.Data getDeviceTapData(TapType tapType) {
		synchronized (mMustLock) {
			return mMustLock.datas.get(tapType);
		}
	}

	@Override
	public void processPacket(Packet packet) {
		switch (packet.getType()) {
		case TXMAC_Packet: {
			TXMAC_Packet txMacPacket = (TXMAC_Packet) packet;
			if (txMacPacket.hasTapCount()) {
				// Both packet kinds report their counter as a DOUBLE tap.
				final TapType tapType = TapType.DOUBLE;
				final int tapCount = txMacPacket.getTapCount();
				final long timeMs = txMacPacket.getReceptionTimeMsSinceRef();
				processPacketData(tapType, tapCount, timeMs);
			}
			break;
		}
			
		case MAM_Packet: {
			MAM_Packet mamPacket = (MAM_Packet) packet;
			if (mamPacket.hasTapDetectEventCounter()) {
				final TapType tapType = TapType.DOUBLE;
				final int tapCount = mamPacket.getTapDetectEventCounter();
				final long timeMs = mamPacket.getReceptionTimeMsSinceRef();
				processPacketData(tapType, tapCount, timeMs);
			}
			break;
		}

		default:
			break;
		}

	}

	@Override
	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void resetDeviceTapData(final TapType tapType) {
		L.i("resetDeviceTapData", tapType);
		synchronized (mMustLock) {
			CodedValueAccumulator tapCounter = mMustLock.tapCounters.get(tapType);
			// The accumulator stays in the map after reset, so the next packet goes through
			// registerValue instead of seeding a new one.
			if (tapCounter != null) {
				tapCounter.reset();
				mMustLock.datas.remove(tapType);
			} else {
				L.w("resetDeviceTapData", tapType, "accumulator not found");
			}
		}

		// Listeners get the reset notice even when no accumulator existed for this type.
		if (!mListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : mListeners) {
						listener.onDeviceTapDataReset(tapType);
					}
				}
			});
		}
	}

	@Override
	protected void clearListeners() {
		mListeners.clear();
	}

	private void notifyDeviceTapData(final DeviceTap.Data deviceTapData) {
		L.d("notifyDeviceTapData", deviceTapData);
		// Listeners run later on the callback handler, not on the caller's thread and not under
		// the lock.
		if (!mListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : mListeners) {
						listener.onDeviceTapData(deviceTapData);
					}
				}
			});
		}
	}

	private void processPacketData(TapType tapType, long tapCount, long timeMs) {

		synchronized (mMustLock) {
			CodedValueAccumulator tapCounter = mMustLock.tapCounters.get(tapType);
			if (tapCounter == null) {
				// The first count only seeds the accumulator and stores nothing, so
				// getDeviceTapData returns null until a later count changes the total.
				tapCounter = new CodedValueAccumulator(tapCount, timeMs, 255L);
				mMustLock.tapCounters.put(tapType, tapCounter);
				registerCapability(Capability.CapabilityType.DeviceTap);
			} else {
				// When registerValue reports no change, nothing is stored or sent.
				boolean changed = tapCounter.registerValue(tapCount, timeMs);
				if (changed) {
					DeviceTap.Data deviceTapData = new DeviceTap.Data(TimeInstant.fromMillisecondsSinceRef(timeMs), tapType, tapCounter.getAccumulatedValue());
					mMustLock.datas.put(tapType, deviceTapData);
					notifyDeviceTapData(deviceTapData);
				}
			}
		}
	}
}
