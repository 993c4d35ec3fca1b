/*
 * Turns heart-rate packets into running heart-rate data. Each valid beats-per-minute reading is
 * fed into an Integrator. The Integrator yields the last and average rate, accumulated beats and
 * accumulated time, which are stored as the latest data and posted to listeners. The first valid
 * reading creates the Integrator and registers the Heartrate capability. The Integrator and latest
 * data share one lock. A reset clears the accumulation but leaves the stored data untouched.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.packets.HRM_Packet;
import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

public class HRM_Helper extends CharacteristicHelper implements Heartrate {

	private static final Logger L = new Logger(HRM_Helper.class);

	@Override
	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	@Override
	public Heartrate.Data getHeartrateData() {
		// Returns null until the first valid reading arrives.
		synchronized (mMustLock) {
			return mMustLock.data;
		}
	}

	@Override
	public void processPacket(Packet packet) {
		if (packet.isType(Packet.Type.HRM_Packet))
			process_HRM_Packet((HRM_Packet) packet);
	}

	@Override
	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// Private
	// ////////////////////////////////////////////////////////////////////////////////////

	private static class MustLock {
		Heartrate.Data data;
		Integrator heartrateBpm;
	}

	private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();
	private final MustLock mMustLock = new MustLock();

	public HRM_Helper(Observer observer) {
		super(observer);
	}

	private void notifyHeartrateData(final Heartrate.Data data) {
		L.d("notifyHeartrateData", data);
		if (!mListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() { 
				@Override
				public void run() {
					for (Listener listener : mListeners) {
						listener.onHeartrateData(data);
					}
				}
			});
		}
	}

	private void process_HRM_Packet(HRM_Packet hrm_packet) {
		synchronized (mMustLock) {
			int heartrateBpm = hrm_packet.getHeartrate();
			// Readings of 0 or less, or 230 or more, are dropped before touching the integrator,
			// so they neither create it nor register the capability; 229 is accepted, 230 is not.
			if (heartrateBpm <= 0 || heartrateBpm >= 230) {
				L.w("process_HRM_Packet ignoring heartrate", heartrateBpm);
				return;
			}
			long timeMs = hrm_packet.getReceptionTimeMsSinceRef(); 
			TimeInstant time = TimeInstant.fromMillisecondsSinceRef(timeMs);

			// The first valid reading only seeds the integrator with no accumulation; beats are
			// added from the second reading on.
			if (mMustLock.heartrateBpm == null) {
				mMustLock.heartrateBpm = new Integrator(Integrator.RateType.PER_MINUTE, heartrateBpm, timeMs);
				registerCapability(Capability.CapabilityType.Heartrate);
			} else {
				mMustLock.heartrateBpm.registerRate(heartrateBpm, hrm_packet.getReceptionTimeMsSinceRef());
			}

			Rate heartrate = Rate.fromEventsPerMinute(mMustLock.heartrateBpm.getLastRate());
			// With a single reading the average equals that reading, since nothing has accumulated
			// yet.
			Rate avgHeartrate = Rate.fromEventsPerMinute(mMustLock.heartrateBpm.getAvgRate());
			double accumBeats = mMustLock.heartrateBpm.getAccumulatedEvents();
			TimePeriod accumTime = TimePeriod.fromMilliseconds(mMustLock.heartrateBpm.getAccumulationTimeMs());

			mMustLock.data = new Heartrate.Data(time, heartrate, avgHeartrate, accumBeats, accumTime);
			notifyHeartrateData(mMustLock.data);
		}
	}

	@Override
	protected void clearListeners() {
		mListeners.clear();
	}

	@Override
	public void resetHeartrateData() {
		synchronized (mMustLock) {
			// Nothing to reset until the first valid heartrate has been received
			if (mMustLock.heartrateBpm != null) {
				mMustLock.heartrateBpm.reset();
			}
		}
		// Listeners are told of the reset even if no reading had arrived. mMustLock.data is not
		// cleared, so getHeartrateData keeps returning pre-reset values until the next packet.
		if (!mListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() { 
				@Override
				public void run() {
					for (Listener listener : mListeners) {
						listener.onHeartrateDataReset();
					}
				}
			});
		}
	}

}
