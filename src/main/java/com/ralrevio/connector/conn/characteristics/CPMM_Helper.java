/*
 * Turns cycling-power packets into seven kinds of typed reading (power, pedal balance, pedal
 * contribution, accumulated torque, dead-spot angles, energy and extreme magnitudes), keeps the
 * latest of each, and pushes each new one to its listeners. processPacket first hands every packet
 * to the CrankWheelRevsHelper parent. For the two CPMM packet types it then builds readings under
 * one lock, and it reads the extra fields only when the packet is a CPMMS_Packet. Each reading is
 * stored in the MustLock holder and posted to its listeners on the callback handler. The first
 * time a reading type appears, its capability is registered with the observer. Getters return the
 * stored object, or null before the first packet that carries that field.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.Force;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Torque;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeDeadSpotAngles;
import com.ralrevio.connector.capabilities.BikeEnergy;
import com.ralrevio.connector.capabilities.BikeExtremeMagnitudes;
import com.ralrevio.connector.capabilities.BikePedalPowerBalance;
import com.ralrevio.connector.capabilities.BikePedalPowerContribution;
import com.ralrevio.connector.capabilities.BikePower;
import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.packets.CPMMS_Packet;
import com.ralrevio.connector.packets.CPMM_Packet;
import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Handles CPMM packets.
 */
public class CPMM_Helper extends CrankWheelRevsHelper implements
	BikeTorque,
	BikePower,
	BikePedalPowerContribution,
	BikePedalPowerBalance,
	BikeDeadSpotAngles,
	BikeEnergy,
	BikeExtremeMagnitudes 
{
	
	private static final Logger L = new Logger(CPMM_Helper.class);
	
	/**
	 * There is one CopyOnWriteArraySet per reading type, so listeners can be added or removed from
	 * any thread without taking mMustLock. A listener added twice is kept once, and each dispatch
	 * loop walks a snapshot of the set taken when the loop starts.
	 */
	private final CopyOnWriteArraySet<BikeDeadSpotAngles.Listener> listenersBikeDeadSpotAngles = new CopyOnWriteArraySet<BikeDeadSpotAngles.Listener>();

	private final CopyOnWriteArraySet<BikeEnergy.Listener> listenersBikeEnergy = new CopyOnWriteArraySet<BikeEnergy.Listener>();

	private final CopyOnWriteArraySet<BikeExtremeMagnitudes.Listener> listenersBikeExtremeMagnitudes = new CopyOnWriteArraySet<BikeExtremeMagnitudes.Listener>();

	private final CopyOnWriteArraySet<BikePedalPowerBalance.Listener> listenersBikePedalPowerBalance = new CopyOnWriteArraySet<BikePedalPowerBalance.Listener>();

	private final CopyOnWriteArraySet<BikePedalPowerContribution.Listener> listenersBikePedalPowerContribution = new CopyOnWriteArraySet<BikePedalPowerContribution.Listener>();

	private final CopyOnWriteArraySet<BikePower.Listener> listenersBikePower = new CopyOnWriteArraySet<BikePower.Listener>();

	private final CopyOnWriteArraySet<BikeTorque.Listener> listenersBikeTorque = new CopyOnWriteArraySet<BikeTorque.Listener>();

	/**
	 * Guards every field of the MustLock holder. processPacket_CPMM_Packet writes all of them
	 * under it and every getter reads under it, so getAccumTorque_1_32Nm never sees the torque
	 * accumulator partway through an update.
	 */
	private final MustLock mMustLock = new MustLock();

	public CPMM_Helper(Observer observer) {
		super(observer);
	}

	/**
	 * Get the current total accumulated torque since the first packet received. Will be zero if no torque has been
	 * accumulated.
	 * 
	 * @return current torque accumulation
	 */
	public long getAccumTorque_1_32Nm() {
		synchronized (mMustLock) {
			// The value is in 1/32 Nm. The first torque packet only seeds the accumulator, so this
			// stays 0 until a second one arrives: raw values 100 then 164 give 64, which is 2 Nm.
			return mMustLock.accumTorque_1_32Nm != null ? mMustLock.accumTorque_1_32Nm.getAccumulatedValue() : 0;
		}
	}

	@Override
	public BikeDeadSpotAngles.Data getBikeDeadSpotAnglesData() {
		synchronized (mMustLock) {
			// Like the other Data getters, this returns the same object that was posted to
			// listeners, or null until a packet first carries that field.
			return mMustLock.dataBikeDeadSpotAngles;
		}
	}

	@Override
	public BikeEnergy.Data getBikeEnergyData() {
		synchronized (mMustLock) {
			return mMustLock.dataBikeEnergy;
		}
	}

	@Override
	public BikeExtremeMagnitudes.Data getBikeExtremeMagnitudesData() {
		synchronized (mMustLock) {
			return mMustLock.dataBikeExtremeMagnitudes;
		}
	}

	@Override
	public BikePedalPowerBalance.Data getBikePedalPowerBalanceData() {
		synchronized (mMustLock) {
			return mMustLock.dataBikePedalPowerBalance;
		}
	}

	@Override
	public BikePedalPowerContribution.Data getBikePedalPowerContributionData() {
		synchronized (mMustLock) {
			return mMustLock.dataBikePedalPowerContribution;
		}
	}

	@Override
	public BikePower.Data getBikePowerData() {
		synchronized (mMustLock) {
			return mMustLock.dataBikePower;
		}
	}

	@Override
	public BikeTorque.Data getBikeTorqueData() {
		synchronized (mMustLock) {
			return mMustLock.dataBikeTorque;
		}
	}

	/**
	 * Gets instantaneous power in watts.
	 * 
	 * @return instantaneous power in watts
	 */
	public int getInstantaneousPowerWatts() {
		synchronized (mMustLock) {
			int watts = 0;
			if (mMustLock.dataBikePower != null) {
				// A power reading is built from every CPMM packet, so 0 comes back only before the
				// first one; the cast drops any fraction of a watt.
				watts = (int) mMustLock.dataBikePower.getInstantaneousPower().asWatts();
			}
			return watts;
		}
	}

	@Override
	public void processPacket(Packet packet) {
		// The parent sees every packet first, whatever its type. The type check below ensures that
		// only the two CPMM types reach the cast to CPMM_Packet.
		super.processPacket(packet);
		if (packet.isType(Packet.Type.CPMM_StandardPacket) || packet.isType(Packet.Type.CPMM_WahooPacket)) {
			processPacket_CPMM_Packet((CPMM_Packet) packet);
		}
	}

	/**
	 * Removing a listener that was never added does nothing.
	 */
	@Override
	public void removeListener(BikeDeadSpotAngles.Listener listener) {
		listenersBikeDeadSpotAngles.remove(listener);
	}

	@Override
	public void removeListener(BikeEnergy.Listener listener) {
		listenersBikeEnergy.remove(listener);
	}

	@Override
	public void removeListener(BikeExtremeMagnitudes.Listener listener) {
		listenersBikeExtremeMagnitudes.remove(listener);
	}

	@Override
	public void removeListener(BikePedalPowerBalance.Listener listener) {
		listenersBikePedalPowerBalance.remove(listener);
	}

	@Override
	public void removeListener(BikePedalPowerContribution.Listener listener) {
		listenersBikePedalPowerContribution.remove(listener);
	}

	@Override
	public void removeListener(BikePower.Listener listener) {
		listenersBikePower.remove(listener);
	}

	@Override
	public void removeListener(BikeTorque.Listener listener) {
		listenersBikeTorque.remove(listener);
	}

	/**
	 * Adding the same listener again has no effect. The dispatch loop reads the set when it runs,
	 * not when the reading is posted, so a listener added in that gap still gets the reading.
	 */
	@Override
	public void addListener(BikeDeadSpotAngles.Listener listener) {
		listenersBikeDeadSpotAngles.add(listener);
	}

	@Override
	public void addListener(BikeEnergy.Listener listener) {
		listenersBikeEnergy.add(listener);
	}

	@Override
	public void addListener(BikeExtremeMagnitudes.Listener listener) {
		listenersBikeExtremeMagnitudes.add(listener);
	}

	@Override
	public void addListener(BikePedalPowerBalance.Listener listener) {
		listenersBikePedalPowerBalance.add(listener);
	}

	@Override
	public void addListener(BikePedalPowerContribution.Listener listener) {
		listenersBikePedalPowerContribution.add(listener);
	}

	@Override
	public void addListener(BikePower.Listener listener) {
		listenersBikePower.add(listener);
	}

	@Override
	public void addListener(BikeTorque.Listener listener) {
		listenersBikeTorque.add(listener);
	}

	@Override
	protected void clearListeners() {
		// The parent's listeners are cleared first. The base class calls this from
		// onDeviceDisconnecting, so listeners must be added again after a disconnect.
		super.clearListeners();
		listenersBikeDeadSpotAngles.clear();
		listenersBikeEnergy.clear();
		listenersBikeExtremeMagnitudes.clear();
		listenersBikePower.clear();
		listenersBikeTorque.clear();
		listenersBikePedalPowerBalance.clear();
		listenersBikePedalPowerContribution.clear();
	}

	/**
	 * Every reading is logged, but a post is made only when someone is listening. Listeners run
	 * later on the handler's thread, so they are never called while processPacket_CPMM_Packet
	 * holds mMustLock.
	 */
	private void notifyBikeDeadSpotAnglesData(final BikeDeadSpotAngles.Data data) {
		L.d("notifyBikeDeadSpotAnglesData", data);
		if (!listenersBikeDeadSpotAngles.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (BikeDeadSpotAngles.Listener listener : listenersBikeDeadSpotAngles) {
						listener.onBikeDeadSpotAnglesData(data);
					}
				}
			});
		}
	}

	private void notifyBikeEnergyData(final BikeEnergy.Data data) {
		L.d("notifyBikeEnergyData", data);
		if (!listenersBikeEnergy.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (BikeEnergy.Listener listener : listenersBikeEnergy) {
						listener.onBikeEnergyData(data);
					}
				}
			});
		}
	}

	private void notifyBikeExtremeMagnitudesData(final BikeExtremeMagnitudes.Data data) {
		L.d("notifyBikeExtremeMagnitudesData", data);
		if (!listenersBikeExtremeMagnitudes.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (BikeExtremeMagnitudes.Listener listener : listenersBikeExtremeMagnitudes) {
						listener.onBikeExtremeMagnitudesData(data);
					}
				}
			});
		}
	}

	private void notifyBikePowerData(final BikePower.Data data) {
		L.d("notifyBikePowerData", data);
		if (!listenersBikePower.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (BikePower.Listener listener : listenersBikePower) {
						listener.onBikePowerData(data);
					}
				}
			});
		}
	}

	private void notifyBikePedalPowerContributionData(final BikePedalPowerContribution.Data data) {

		L.d("notifyBikePedalPowerContributionData", data);
		if (!listenersBikePedalPowerContribution.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (BikePedalPowerContribution.Listener listener : listenersBikePedalPowerContribution) {
						listener.onBikePedalPowerContributionData(data);
					}
				}
			});
		}
	}

	private void notifyBikePedalPowerBalanceData(final BikePedalPowerBalance.Data data) {

		L.d("notifyBikePedalPowerBalanceData", data);
		if (!listenersBikePedalPowerBalance.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (BikePedalPowerBalance.Listener listener : listenersBikePedalPowerBalance) {
						listener.onBikePedalPowerBalanceData(data);
					}
				}
			});
		}
	}

	private void notifyBikeTorqueData(final BikeTorque.Data data) {
		L.d("notifyBikeTorqueData", data);
		if (!listenersBikeTorque.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (BikeTorque.Listener listener : listenersBikeTorque) {
						listener.onBikeTorqueData(data);
					}
				}
			});
		}
	}

	private void processPacket_CPMM_Packet(CPMM_Packet packet) {
		synchronized (mMustLock) {

			// One reception time is shared by every reading built from this packet, so all of them
			// carry the same instant.
			final long timeMs = packet.getReceptionTimeMsSinceRef();
			final TimeInstant time = TimeInstant.fromMillisecondsSinceRef(timeMs);

			final Power power = Power.fromWatts(packet.getInstantaneousPowerWatts());

			mMustLock.dataBikePower = new BikePower.Data(time, power);
			notifyBikePowerData(mMustLock.dataBikePower);
			// Only the first call for a type posts the observer callback; later calls just check
			// the set. The call takes the base class's own lock inside mMustLock, so along this
			// path mMustLock is always taken first.
			registerCapability(CapabilityType.BikePower);

			// Balance and contribution reuse the same power and percent. Contribution is added
			// only when isPowerBalanceKnownLeft holds, so a device can report balance without ever
			// reporting contribution.
			if (packet.hasPedalPowerBalance()) {
				float balancePercent = packet.getPedalPowerBalancePercent();

				mMustLock.dataBikePedalPowerBalance = new BikePedalPowerBalance.Data(time, power, balancePercent);
				notifyBikePedalPowerBalanceData(mMustLock.dataBikePedalPowerBalance);
				registerCapability(CapabilityType.BikePedalPowerBalance);

				if (packet.isPowerBalanceKnownLeft()) {
					mMustLock.dataBikePedalPowerContribution = new BikePedalPowerContribution.Data(time, power, balancePercent);
					notifyBikePedalPowerContributionData(mMustLock.dataBikePedalPowerContribution);
					registerCapability(CapabilityType.BikePedalPowerContribution);
				}
			}

			if (packet.hasAccumulatedTorque()) {
				int cv_Nm_32 = packet.getAccumulatedTorque_1_32Nm();
				if (mMustLock.accumTorque_1_32Nm == null) {
					// The first torque value only seeds the accumulator, with a 0xFFFF rollover,
					// so this packet reports 0 Nm over a 0 ms period.
					mMustLock.accumTorque_1_32Nm = new CodedValueAccumulator(cv_Nm_32, timeMs, 0xFFFF);
				} else {
					// Deltas are masked with 0xFFFF, so a raw value going from 65530 to 10 adds
					// (10 - 65530) & 0xFFFF = 16, which is 0.5 Nm.
					mMustLock.accumTorque_1_32Nm.registerValue(cv_Nm_32, timeMs);
				}

				// Dividing by 32d turns the 1/32 Nm total into newton metres; for example, 96
				// becomes 3.0 Nm. The period runs from the first torque packet to this one.
				final Torque accumulatedTorque = Torque.fromNewtonMeters(mMustLock.accumTorque_1_32Nm.getAccumulatedValue() / 32d);
				final TimePeriod accumulatedTorquePeriod = TimePeriod.fromMilliseconds(mMustLock.accumTorque_1_32Nm.getAccumulationPeriodMs());
				mMustLock.dataBikeTorque = new BikeTorque.Data(time, accumulatedTorque, accumulatedTorquePeriod, packet.getAccumulatedTorqueSource());
				notifyBikeTorqueData(mMustLock.dataBikeTorque);
				registerCapability(CapabilityType.BikeTorque);
			}

			// Only the CPMMS subtype carries dead-spot, energy and extreme fields; a plain CPMM
			// packet stops after torque.
			if (packet instanceof CPMMS_Packet) {
				CPMMS_Packet cpmmsPacket = (CPMMS_Packet) packet;

				boolean hasDsaTop = cpmmsPacket.hasDeadSpotAngleTop();
				boolean hasDsaBottom = cpmmsPacket.hasDeadSpotAngleBottom();

				// Both angles are read even when only one flag is set. The absent one is passed as
				// null, so listeners must check each angle.
				if (hasDsaTop || hasDsaBottom) {
					int dsaTopDegrees = cpmmsPacket.getDeadSpotAngleTopDegrees();
					int dsaBottomDegrees = cpmmsPacket.getDeadSpotAngleBottomDegrees();

					Angle dsaTopAngle = hasDsaTop ? Angle.fromDegrees(dsaTopDegrees) : null;
					Angle dsaBottomAngle = hasDsaBottom ? Angle.fromDegrees(dsaBottomDegrees) : null;

					mMustLock.dataBikeDeadSpotAngles = new BikeDeadSpotAngles.Data(time, dsaTopAngle, dsaBottomAngle);
					notifyBikeDeadSpotAnglesData(mMustLock.dataBikeDeadSpotAngles);
					registerCapability(CapabilityType.BikeDeadSpotAngles);
				}

				if (cpmmsPacket.hasAccumulatedEnergy()) {
					// Whole kilojoules are passed on as reported, with no accumulation here,
					// unlike torque.
					int energyKiloJoules = cpmmsPacket.getAccumulatedEnergyKilojoules();
					
					Energy energy = Energy.fromKilojoules(energyKiloJoules);
					mMustLock.dataBikeEnergy = new BikeEnergy.Data(time, energy);
					notifyBikeEnergyData(mMustLock.dataBikeEnergy);
					registerCapability(CapabilityType.BikeEnergy);
				}

				final boolean hasEmax = cpmmsPacket.hasExtremeAngles();
				final boolean hasEfmag = cpmmsPacket.hasExtremeForceMagnitudes();
				final boolean hasEtmag = cpmmsPacket.hasExtremeTorqueMagnitudes();

				// Each max/min pair is set or nulled together: the two angles share hasEmax, the
				// forces share hasEfmag and the torques share hasEtmag. The Data can therefore
				// hold any mix of present and null pairs.
				if (hasEmax || hasEfmag || hasEtmag) {
					int emaxDegrees = cpmmsPacket.getExtremeAngleMaxDegrees();
					int eminDegrees = cpmmsPacket.getExtremeAngleMinDegrees();
					
					int efmagMaxN = cpmmsPacket.getExtremeForceMagnitudeMaxNewtons();
					int efmagMinN = cpmmsPacket.getExtremeForceMagnitudeMinNewtons();
					
					double etmagMaxNm = cpmmsPacket.getExtremeTorqueMagnitudeMaxNm();
					double etmagMinNm = cpmmsPacket.getExtremeTorqueMagnitudeMinNm();
					
					Angle emaxAngle = hasEmax ? Angle.fromDegrees(emaxDegrees) : null;
					Angle eminAngle = hasEmax ? Angle.fromDegrees(eminDegrees) : null;
					
					Force efmagMaxForce = hasEfmag ? Force.fromNewtons(efmagMaxN) : null;
					Force efmagMinForce = hasEfmag ? Force.fromNewtons(efmagMinN) : null;
					
					Torque etmagMaxTorque = hasEtmag ? Torque.fromNewtonMeters(etmagMaxNm) : null;
					Torque etmagMinTorque = hasEtmag ? Torque.fromNewtonMeters(etmagMinNm) : null;
					
					mMustLock.dataBikeExtremeMagnitudes = 
								new BikeExtremeMagnitudes.Data(
										time, 
										emaxAngle, 
										eminAngle, 
										efmagMaxForce,
										efmagMinForce,
										etmagMaxTorque,
										etmagMinTorque);
					
					notifyBikeExtremeMagnitudesData(mMustLock.dataBikeExtremeMagnitudes);
					registerCapability(CapabilityType.BikeExtremeMagnitudes);
				}
			}
		}
	}

	/**
	 * Holds the latest reading of each type, all null until the matching field first arrives. The
	 * fields are read and written only while holding this object's monitor, and the torque
	 * accumulator is the only one changed in place.
	 */
	private static class MustLock {
		/**
		 * Current torque accumulation.
		 */
		CodedValueAccumulator accumTorque_1_32Nm = null;
		BikeEnergy.Data dataBikeEnergy = null;
		BikeExtremeMagnitudes.Data dataBikeExtremeMagnitudes = null;
		BikeDeadSpotAngles.Data dataBikeDeadSpotAngles = null;
		BikePedalPowerBalance.Data dataBikePedalPowerBalance = null;
		BikePedalPowerContribution.Data dataBikePedalPowerContribution = null;
		BikePower.Data dataBikePower = null;
		BikeTorque.Data dataBikeTorque = null;
	}
}
