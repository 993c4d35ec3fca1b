/*
 * Converts running speed and cadence packets into step-rate, speed, stride and distance data for
 * listeners. processPacket hands RSCM packets to process_RSCM_Packet. For each optional field
 * present, it updates a running accumulator, builds a new Data snapshot stamped with the packet's
 * reception time and notifies the matching listeners. The first value of a field creates that
 * field's accumulator and registers its capability. All listener sets, snapshots and accumulators
 * sit in one MustLock object, and every method that touches them synchronizes on it. Listeners are
 * copied under that lock and called later through mCallbackHandler, so callbacks run outside the
 * lock.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.RunDistance;
import com.ralrevio.connector.capabilities.RunSpeed;
import com.ralrevio.connector.capabilities.RunStepRate;
import com.ralrevio.connector.capabilities.RunSteps;
import com.ralrevio.connector.capabilities.RunStride;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.RSCM_Packet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper for Running Speed and Cadence Measurements packets sent over the characteristics:
 * 
 * RSCM - 00002A53-0000-1000-8000-00805f9b34fb
 * 
 * Instantaneous speed in m/s. Optional field
 * 
 * Instantaneous running cadence in strides/minute. Optional field
 * 
 * Instantaneous stride length in meters. Optional field*
 * 
 * Total distance in meters. Optional field*
 */
public class RSCM_Helper extends CharacteristicHelper implements 
				RunDistance,
				RunSpeed,
				RunSteps,
				RunStepRate,
				RunStride {

	private static final Logger L = new Logger(RSCM_Helper.class);

	/**
	 * Holds all mutable state of the helper, and its single instance is also the monitor, so any
	 * access to these fields must happen inside synchronized (mMustLock).
	 */
	private class MustLock {
		final Set<RunStepRate.Listener> runStepRateListeners = new HashSet<RunStepRate.Listener>();
		RunStepRate.Data runStepRateData;
		/**
		 * Stays null until the first packet carrying a cadence; after that it is reset but never
		 * set back to null.
		 */
		Integrator runStepRateRpm; // Strides/Min

		final Set<RunDistance.Listener> runDistanceListeners = new HashSet<RunDistance.Listener>();
		RunDistance.Data runDistanceData;
		/**
		 * Counts in tenths of a meter and stays null until the first packet carrying a total
		 * distance.
		 */
		CodedValueAccumulator runDistance_1_10m; // 1/10 meter


		final Set<RunSpeed.Listener> runSpeedListeners = new HashSet<RunSpeed.Listener>();
		RunSpeed.Data runSpeedData;
		/**
		 * Because its rate type is per second, its accumulated events come out in meters.
		 */
		Integrator runSpeedMps; // Meters/Second

		final Set<RunStride.Listener> runStrideListeners = new HashSet<RunStride.Listener>();
		/**
		 * Stride is not accumulated, so only the latest snapshot is kept.
		 */
		RunStride.Data runStrideData;

		final Set<RunSteps.Listener> runStepsListeners = new HashSet<RunSteps.Listener>();
		RunSteps.Data runStepsData;
	}

	private final MustLock mMustLock = new MustLock();

	/**
	 * The observer is passed to CharacteristicHelper, which also supplies registerCapability and
	 * mCallbackHandler used below.
	 */
	public RSCM_Helper(Observer observer) {
		super(observer);
	}
	

	////////////////////////////////////////////////////////////////////////////////////////
	// RunDistance
	////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void addListener(RunDistance.Listener listener) {
		// The set is a HashSet, so adding the same listener twice leaves one entry and one
		// callback per notification.
		synchronized (mMustLock) {
			mMustLock.runDistanceListeners.add(listener);
		}
	}	

	@Override
	public void removeListener(RunDistance.Listener listener) {
		synchronized (mMustLock) {
			mMustLock.runDistanceListeners.remove(listener);
		}
	}

	/**
	 * Resets the distance accumulator so that later totals count from zero again, then tells
	 * listeners. The stored runDistanceData snapshot is not cleared, so getRunDistanceData keeps
	 * returning the last value until the next distance packet.
	 */
	@Override
	public void resetRunDistanceData() {
		List<RunDistance.Listener> listeners;
		
		synchronized (mMustLock) {
			// accumulator only exists once a distance has been received
			if (mMustLock.runDistance_1_10m != null)
				mMustLock.runDistance_1_10m.reset();
			
			// With no listeners nothing is posted, but the accumulator reset above has already
			// taken effect.
			if (mMustLock.runDistanceListeners.isEmpty())
				return;
			else
				listeners = new ArrayList<RunDistance.Listener>(mMustLock.runDistanceListeners);
		}
		
		// The callbacks iterate over the copied list outside the lock. A listener can therefore
		// add or remove listeners during the callback without disturbing the iteration.
		mCallbackHandler.post(new Runnable(){
            public void run() {
        		for (RunDistance.Listener listener : listeners) {
        			listener.onRunDistanceDataReset();
        		}
            }
        });
	}
	
	@Override
	public RunDistance.Data getRunDistanceData() {
		synchronized (mMustLock) {
			// Returns the shared snapshot object itself, which is null until the first distance
			// field arrives and is replaced, not changed, by each later packet.
			return mMustLock.runDistanceData;
		}
	}
	
	

	////////////////////////////////////////////////////////////////////////////////////////
	// RunSpeed
	////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void addListener(RunSpeed.Listener listener) {
		synchronized (mMustLock) {
			mMustLock.runSpeedListeners.add(listener);
		}
	}
	
	@Override
	public void removeListener(RunSpeed.Listener listener) {
		synchronized (mMustLock) {
			mMustLock.runSpeedListeners.remove(listener);
		}
	}
	
	@Override
	public RunSpeed.Data getRunSpeedData() {
		synchronized (mMustLock) {
			return mMustLock.runSpeedData;
		}
	}

	/**
	 * Works like resetRunDistanceData, but for the speed integrator. It is safe to call before any
	 * speed has arrived, because the integrator is then null and only the listeners are told.
	 */
	@Override
	public void resetRunSpeedData() {
		List<RunSpeed.Listener> listeners;
		
		synchronized (mMustLock) {
			// integrator only exists once a speed has been received
			if (mMustLock.runSpeedMps != null)
				mMustLock.runSpeedMps.reset();
			
			if (mMustLock.runSpeedListeners.isEmpty())
				return;
			else
				listeners = new ArrayList<RunSpeed.Listener>(mMustLock.runSpeedListeners);
		}
		
		mCallbackHandler.post(new Runnable(){
            public void run() {
        		for (RunSpeed.Listener listener : listeners) {
        			listener.onRunSpeedDataReset();
        		}
            }
        });
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////
	// RunSteps
	////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void addListener(RunSteps.Listener listener) {
		synchronized (mMustLock) {
			mMustLock.runStepsListeners.add(listener);
		}
	}


	@Override
	public void removeListener(RunSteps.Listener listener) {
		synchronized (mMustLock) {
			mMustLock.runStepsListeners.remove(listener);
		}
	}

	@Override
	public RunSteps.Data getRunStepsData() {
		synchronized (mMustLock) {
			return mMustLock.runStepsData;
		}
	}
	
	// Running cadence does not generate step data
	
	
	////////////////////////////////////////////////////////////////////////////////////////
	// RunStepRate
	////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void addListener(RunStepRate.Listener listener) {
		synchronized (mMustLock) {
			mMustLock.runStepRateListeners.add(listener);
		}
	}


	@Override
	public void removeListener(RunStepRate.Listener listener) {
		synchronized (mMustLock) {
			mMustLock.runStepRateListeners.remove(listener);
		}
	}

	@Override
	public RunStepRate.Data getRunStepRateData() {
		synchronized (mMustLock) {
			return mMustLock.runStepRateData;
		}
	}
	
	/**
	 * Works like resetRunDistanceData, but for the cadence integrator; the last runStepRateData
	 * snapshot stays readable until the next cadence value.
	 */
	@Override
	public void resetRunStepRateData() {
		List<RunStepRate.Listener> listeners;
		
		synchronized (mMustLock) {
			// integrator only exists once a cadence has been received
			if (mMustLock.runStepRateRpm != null)
				mMustLock.runStepRateRpm.reset();
			
			if (mMustLock.runStepRateListeners.isEmpty())
				return;
			else
				listeners = new ArrayList<RunStepRate.Listener>(mMustLock.runStepRateListeners);
		}

		mCallbackHandler.post(new Runnable(){
            public void run() {
        		for (RunStepRate.Listener listener : listeners) {
        			listener.onRunStepRateDataReset();
        		}
            }
        });
	}

	
	////////////////////////////////////////////////////////////////////////////////////////
	// RunStride
	////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void addListener(RunStride.Listener listener) {
		synchronized (mMustLock) {
			mMustLock.runStrideListeners.add(listener);
		}
	}


	@Override
	public void removeListener(RunStride.Listener listener) {
		synchronized (mMustLock) {
			mMustLock.runStrideListeners.remove(listener);
		}
	}

	@Override
	public RunStride.Data getRunStrideData() {
		synchronized (mMustLock) {
			return mMustLock.runStrideData;
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////
	// Packet Processing
	////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void processPacket(Packet packet) {
		// Packets of any other type are ignored without error.
		if (packet.isType(Packet.Type.RSCM_Packet)) {
			// The isType check above guards this downcast.
			RSCM_Packet pkt = (RSCM_Packet)packet;
			process_RSCM_Packet(pkt);
		}
	}
	
	/**
	 * Called from process_RSCM_Packet while mMustLock is already held. Re-entering the
	 * synchronized block below works because Java monitors are reentrant.
	 */
	private void notifyRunStepRateData(RunStepRate.Data data) {
		L.d("notifyRunStepRateData", data);
		
		final List<RunStepRate.Listener> listeners;
		synchronized (mMustLock) {
			if (mMustLock.runStepRateListeners.isEmpty())
				return;
			else
				listeners = new ArrayList<RunStepRate.Listener>(mMustLock.runStepRateListeners);
		}
		
		// Every listener receives the same Data instance that is stored in MustLock.
		mCallbackHandler.post(new Runnable(){
            public void run() {
        		for (RunStepRate.Listener listener : listeners) {
        			listener.onRunStepRateData(data);
        		}
            }
        });
	}
	
	/**
	 * Same copy-then-post pattern as notifyRunStepRateData, for distance listeners.
	 */
	private void notifyRunDistanceData(RunDistance.Data data) {
		L.d("notifyRunDistanceData", data);
		
		final List<RunDistance.Listener> listeners;
		synchronized (mMustLock) {
			if (mMustLock.runDistanceListeners.isEmpty())
				return;
			else
				listeners = new ArrayList<RunDistance.Listener>(mMustLock.runDistanceListeners);
		}
		
		mCallbackHandler.post(new Runnable(){
            public void run() {
        		for (RunDistance.Listener listener : listeners) {
        			listener.onRunDistanceData(data);
        		}
            }
        });
	}
	
	/**
	 * Same copy-then-post pattern, for speed listeners.
	 */
	private void notifyRunSpeedData(RunSpeed.Data data) {
		L.d("notifyRunSpeedData", data);
		
		final List<RunSpeed.Listener> listeners;
		synchronized (mMustLock) {
			if (mMustLock.runSpeedListeners.isEmpty())
				return;
			else
				listeners = new ArrayList<RunSpeed.Listener>(mMustLock.runSpeedListeners);
		}
		
		mCallbackHandler.post(new Runnable(){
            public void run() {
        		for (RunSpeed.Listener listener : listeners) {
        			listener.onRunSpeedData(data);
        		}
            }
        });
	}
	
	/**
	 * Same copy-then-post pattern, for stride listeners.
	 */
	private void notifyRunStrideData(RunStride.Data data) {
		L.d("notifyRunStrideData", data);
		
		final List<RunStride.Listener> listeners;
		synchronized (mMustLock) {
			if (mMustLock.runStrideListeners.isEmpty())
				return;
			else
				listeners = new ArrayList<RunStride.Listener>(mMustLock.runStrideListeners);
		}
		
		mCallbackHandler.post(new Runnable(){
            public void run() {
        		for (RunStride.Listener listener : listeners) {
        			listener.onRunStrideData(data);
        		}
            }
        });
	}
	
	

	/**
	 * The whole packet is handled under one lock, so a reader never sees a snapshot from this
	 * packet mixed with accumulator state from an earlier one. The four field blocks are
	 * independent, so a packet can update any subset of them.
	 */
	private void process_RSCM_Packet(RSCM_Packet rscmPacket) {
		synchronized (mMustLock) {
			// RSCM packet does not have it's own time - only uses receptionTime of packet
			final long timeMs = rscmPacket.getReceptionTimeMsSinceRef();
			// All snapshots built from this packet share this one timestamp.
			final TimeInstant time = TimeInstant.fromMillisecondsSinceRef(timeMs);

			if(rscmPacket.hasInstantaneousCadence()) {
				final int cadenceRpm = rscmPacket.getInstantaneousCadenceRpm();
				
				// The first cadence seeds the integrator with that rate and time and registers the
				// capability. Because the integrator is never nulled again, RunStepRate is
				// registered only once.
				if (mMustLock.runStepRateRpm == null) {
					mMustLock.runStepRateRpm = new Integrator(Integrator.RateType.PER_MINUTE, cadenceRpm, timeMs);
					registerCapability(Capability.CapabilityType.RunStepRate);
				} else {
					mMustLock.runStepRateRpm.registerRate(cadenceRpm, timeMs);
				}

				// The step-rate snapshot takes the latest rate, the average rate, the strides
				// accumulated from the per-minute rate and the time span covered, all read back
				// from the integrator.
				final Rate stepRate = Rate.fromEventsPerMinute(mMustLock.runStepRateRpm.getLastRate());
				final Rate avgStepRate = Rate.fromEventsPerMinute(mMustLock.runStepRateRpm.getAvgRate());
				final double accumSteps = mMustLock.runStepRateRpm.getAccumulatedEvents();
				final TimePeriod accumTime = TimePeriod.fromMilliseconds(mMustLock.runStepRateRpm.getAccumulationTimeMs());
				mMustLock.runStepRateData = new RunStepRate.Data(time, stepRate, avgStepRate, accumSteps, accumTime);
				
				notifyRunStepRateData(mMustLock.runStepRateData);
			}

			if(rscmPacket.hasInstantaneousSpeed()) {
				final double speedMps = rscmPacket.getInstantaneousSpeedMps();
				
				if (mMustLock.runSpeedMps == null) {
					// Speed follows the same lazy pattern as cadence, with a per-second rate.
					mMustLock.runSpeedMps = new Integrator(Integrator.RateType.PER_SECOND, speedMps, timeMs);
					registerCapability(Capability.CapabilityType.RunSpeed);
				} else {
					mMustLock.runSpeedMps.registerRate(speedMps, timeMs);
				}
				
				final Speed speed = Speed.fromMetersPerSecond(mMustLock.runSpeedMps.getLastRate());
				final Speed avgSpeed = Speed.fromMetersPerSecond(mMustLock.runSpeedMps.getAvgRate());
				// This distance is integrated from speed, not taken from the packet's total
				// distance field.
				final Distance accumDistance = Distance.fromMeters(mMustLock.runSpeedMps.getAccumulatedEvents());
				final TimePeriod accumTime = TimePeriod.fromMilliseconds(mMustLock.runSpeedMps.getAccumulationTimeMs());
				mMustLock.runSpeedData = new RunSpeed.Data(time, speed, avgSpeed, accumDistance, accumTime);
				
				notifyRunSpeedData(mMustLock.runSpeedData);
			}

			/*
			 * Running stride data
			 */
			if(rscmPacket.hasInstantaneousStrideLength()) {
				final double strideLengthMeters = rscmPacket.getInstantaneousStrideLengthMeters();
				// The stride snapshot is built directly from the packet value.
				final Distance strideLength = Distance.fromMeters(strideLengthMeters);
				mMustLock.runStrideData = new RunStride.Data(time, strideLength);
				
				notifyRunStrideData(mMustLock.runStrideData);
				// Unlike the other fields, stride registers its capability on every stride packet
				// and only after notifying.
				registerCapability(Capability.CapabilityType.RunStride);
			}
			
			if(rscmPacket.hasTotalDistance()) {
				final long totalDistance_1_10m = rscmPacket.getTotalDistance_1_10m();
				
				if (mMustLock.runDistance_1_10m == null) {
					// The first total seeds the accumulator, which then tracks later totals
					// against it through registerValue.
					mMustLock.runDistance_1_10m = new CodedValueAccumulator(totalDistance_1_10m, timeMs, -1L);
					registerCapability(Capability.CapabilityType.RunDistance);
				} else {
					mMustLock.runDistance_1_10m.registerValue(totalDistance_1_10m, timeMs);
				}
				
				// Converts tenths of a meter to meters by dividing by 10; for example, an
				// accumulated 1250 gives 125 m.
				final Distance accumDistance = Distance.fromMeters(mMustLock.runDistance_1_10m.getAccumulatedValue() / 10);
				// The accumulator's own period is used here, not the time since the first packet
				// of the session.
				final TimePeriod accumPeriod = TimePeriod.fromMilliseconds(mMustLock.runDistance_1_10m.getAccumulationPeriodMs());
				mMustLock.runDistanceData = new RunDistance.Data(time,accumDistance,accumPeriod);

				notifyRunDistanceData(mMustLock.runDistanceData);
			}
			
			// Running cadence does not generate step data
			// runStepRateData sent above
		}
	}

	/**
	 * Only the listener sets are emptied, while snapshots and accumulators are kept. Runnables
	 * already posted hold their own copied lists, so those callbacks still arrive.
	 */
	@Override
	protected void clearListeners() {
		synchronized (mMustLock) {
			mMustLock.runDistanceListeners.clear();
			mMustLock.runSpeedListeners.clear();
			mMustLock.runStepRateListeners.clear();
			mMustLock.runStepsListeners.clear();
			mMustLock.runStrideListeners.clear();
		}
	}
}
