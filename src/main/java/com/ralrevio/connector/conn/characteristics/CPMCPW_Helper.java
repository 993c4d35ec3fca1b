/*
 * Drives a trainer's control-point characteristic: each send method encodes a request, issues it
 * through executeWriteCommand, and, for setters, records the requested value as pending. Responses
 * arrive in processPacket, which, while holding mMustLock, promotes pending values to confirmed,
 * stores read results and the tracked trainer mode, and then notifies listeners through Runnables
 * posted to mCallbackHandler. The getters read only that confirmed or stored state. They return
 * Integer.MIN_VALUE, Float.MIN_VALUE or null when nothing has been received, or when the tracked
 * mode does not match. A completed spin-down is also reported to analytics and a form submitter
 * before listeners hear of it.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_SpindownResultPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_AssignDeviceInfoPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_EnableAntRadioPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_FactoryCalibratePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_InitSpindownPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadAcceleromoterPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadCalibrationPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadDeviceCapabilitiesPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadDeviceInfoPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_ReadTemperaturePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetErgModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetGradePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetResistanceModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetRollingResistancePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetSimModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetSlopePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetStandardModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetTempSlopePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetWheelCircumferencePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetWindResistancePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetWindSpeedPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_TestOpPacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.KICKRSpindownFormSubmitter;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Control point helper that exposes the {@link BikeTrainer} capability of a
 * KICKR trainer.
 */
public class CPMCPW_Helper extends ControlPointHelper implements BikeTrainer {

	private static final Logger L = new Logger(CPMCPW_Helper.class);

	/**
	 * Holds a requested value until the trainer's response arrives: pending is the value last
	 * sent, confirmed is the value the last matching response accepted. It has no locking of its
	 * own; every use in this class happens while mMustLock is held.
	 */
	private static class Pending<T> {

		private T pending;

		private T confirmed;

		/**
		 * A confirmed value of null counts as not confirmed, so the getters fall back to their
		 * sentinel.
		 */
		public boolean isConfirmed() {
			return confirmed != null;
		}

		/**
		 * Moves pending to confirmed and clears pending. With nothing pending, confirmed becomes
		 * null, so a second confirm without a new pending call undoes the first: pending(200),
		 * confirm(), confirm() leaves isConfirmed false.
		 */
		void confirm() {
			confirmed = pending;
			pending = null;
		}

		T getConfirmed() {
			return confirmed;
		}

		/**
		 * Overwrites any earlier unconfirmed request, so only the latest value sent is promoted by
		 * the next response.
		 */
		void pending(T t) {
			pending = t;
		}
	}

	/**
	 * Bundles all trainer state that processPacket writes and the getters read. Every access goes
	 * through synchronized (mMustLock), and this instance is also the monitor.
	 */
	private static class MustLock {

		/**
		 * Last mode known from a successful read-mode or set-mode response, and null until one
		 * arrives. The mode-specific getters compare against it.
		 */
		BikeTrainerMode bikeTrainerMode;

		/**
		 * Read-response packets are kept whole and handed to callers as their info interfaces.
		 * Each is replaced only by a successful response of the same kind.
		 */
		CPMCPWR_ReadAcceleromoterPacket readAccelerometerPacket;

		CPMCPWR_ReadCalibrationPacket readCalibrationPacket;

		CPMCPWR_ReadDeviceInfoPacket readDeviceInfoPacket;

		CPMCPWR_ReadDeviceCapabilitiesPacket readDeviceCapabilitiesPacket;

		CPMCPWR_ReadTemperaturePacket readTemperaturePacket;

		/**
		 * ERG target power in watts, as passed to sendSetErgMode.
		 */
		final Pending<Integer> ergModePower = new Pending<Integer>();

		final Pending<Float> resModeResistance = new Pending<Float>();

		final Pending<Float> simModeGrade = new Pending<Float>();

		/**
		 * sendSetSimMode sends weight, rolling resistance and wind resistance together, and a
		 * successful SIM-mode response confirms all three together.
		 */
		final Pending<Float> simModeRollRes = new Pending<Float>();

		final Pending<Float> simModeWeight = new Pending<Float>();

		final Pending<Float> simModeWindRes = new Pending<Float>();

		final Pending<Float> simModeWindSpeed = new Pending<Float>();

		final Pending<Float> slope = new Pending<Float>();

		final Pending<Integer> stdModeLevel = new Pending<Integer>();

		final Pending<Float> tempSlope = new Pending<Float>();

		final Pending<Float> wheelCircumference = new Pending<Float>();

		/**
		 * True from a successful spin-down start response until a spin-down result packet arrives.
		 */
		boolean isSpindownRunning;

		/**
		 * Stored only from a successful factory-calibrate response, and backs
		 * getFactoryCalibrateStrainTicks.
		 */
		CPMCPWR_FactoryCalibratePacket factoryCalibratePacket;
		
		/**
		 * Most recent spin-down result, null until the first one arrives.
		 */
		CPMCPW_SpindownResultPacket spindownResultPacket;
	}

	/**
	 * Included in the encoded requests for assign-device-info, factory calibration, the
	 * calibration, capability and device-info reads, and the slope and temp-slope setters.
	 */
	private static final int WCPMCP_CALIBRATION_PASSCODE = 0x0000FCEC;

	private final MustLock mMustLock = new MustLock();

	/**
	 * Kept only to pass to the analytics call when a spin-down completes.
	 */
	private final Context mContext;

	/**
	 * Copy-on-write set: duplicates are ignored, and the loops in posted Runnables iterate a
	 * snapshot. A listener added or removed during a callback therefore does not disturb the loop
	 * in progress.
	 */
	private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

	/**
	 * Passes the observer and characteristic to the base class, then registers the BikeTrainer
	 * capability type with it.
	 */
	public CPMCPW_Helper(Observer observer, BTLECharacteristic cpmcpCharacteristic,
			Context context) {
		super(observer, cpmcpCharacteristic);
		this.mContext = context;
		registerCapability(Capability.CapabilityType.BikeTrainer);
	}

	@Override
	public void addListener(Listener listener) {
		// Taking mMustLock makes an add wait while processPacket is running, so a listener cannot
		// appear in the middle of one packet's handling.
		synchronized (mMustLock) {
			mListeners.add(listener);
		}
	}

	@Override
	public AccelerometerInfo getAccelerometerInfo() {
		synchronized (mMustLock) {
			// Null until a successful accelerometer read response has been stored.
			return mMustLock.readAccelerometerPacket;
		}
	}

	@Override
	public BikeTrainerMode getBikeTrainerMode() {
		synchronized (mMustLock) {
			return mMustLock.bikeTrainerMode;
		}
	}

	@Override
	public CalibrationInfo getCalibrationInfo() {
		synchronized (mMustLock) {
			return mMustLock.readCalibrationPacket;
		}
	}

	@Override
	public int getDeviceCapabilities() {
		synchronized (mMustLock) {
			// Integer.MIN_VALUE means no successful capabilities read has been stored yet.
			if (mMustLock.readDeviceCapabilitiesPacket != null) {
				return mMustLock.readDeviceCapabilitiesPacket.getDeviceCapabilities();
			} else {
				return Integer.MIN_VALUE;
			}
		}
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		synchronized (mMustLock) {
			return mMustLock.readDeviceInfoPacket;
		}
	}

	@Override
	public int getErgModePower() {
		synchronized (mMustLock) {
			// Returns the confirmed power only while the tracked mode is ERG. For example, after a
			// confirmed 200 W ERG set, a later successful SIM set makes this return
			// Integer.MIN_VALUE although 200 is still stored.
			if (mMustLock.bikeTrainerMode == BikeTrainerMode.ERG && mMustLock.ergModePower.isConfirmed()) {
				return mMustLock.ergModePower.getConfirmed().intValue();
			}
		}
		return Integer.MIN_VALUE;
	}

	@Override
	public int getFactoryCalibrateStrainTicks() {
		synchronized (mMustLock) {
			// Strain ticks come from the last successful factory-calibrate response; failed
			// responses never overwrite it.
			if (mMustLock.factoryCalibratePacket != null) {
				return mMustLock.factoryCalibratePacket.getStrainTicks();
			} else {
				return Integer.MIN_VALUE;
			}
		}
	}
	
	@Override
	public SpinDownResult getLastSpinDownResult() {
		synchronized (mMustLock) {
			// Returns the stored result packet itself, or null before the first spin-down result.
			return mMustLock.spindownResultPacket != null ? mMustLock.spindownResultPacket : null;
		}
	}

	@Override
	public float getResistanceModeResistance() {
		synchronized (mMustLock) {
			// Uses the same mode gate as ERG power: the confirmed resistance is reported only
			// while the mode is RESISTANCE, otherwise Float.MIN_VALUE.
			if (mMustLock.bikeTrainerMode == BikeTrainerMode.RESISTANCE
					&& mMustLock.resModeResistance.isConfirmed()) {
				return mMustLock.resModeResistance.getConfirmed().floatValue();
			}
		}
		return Float.MIN_VALUE;
	}

	@Override
	public float getSimModeGrade() {
		synchronized (mMustLock) {
			// Grade is confirmed by its own response, but is reported only while the tracked mode
			// is SIM.
			if (mMustLock.bikeTrainerMode == BikeTrainerMode.SIM && mMustLock.simModeGrade.isConfirmed()) {
				return mMustLock.simModeGrade.getConfirmed().floatValue();
			}
		}
		return Float.MIN_VALUE;
	}

	@Override
	public float getSimModeRollingResistanceCoefficient() {
		synchronized (mMustLock) {
			// Either the sendSetSimMode response or the separate rolling-resistance response can
			// confirm this value, whichever arrived last.
			if (mMustLock.bikeTrainerMode == BikeTrainerMode.SIM
					&& mMustLock.simModeRollRes.isConfirmed()) {
				return mMustLock.simModeRollRes.getConfirmed().floatValue();
			}
		}
		return Float.MIN_VALUE;
	}

	@Override
	public float getSimModeWeight() {
		synchronized (mMustLock) {
			// In this class, only the SIM-mode response confirms weight.
			if (mMustLock.bikeTrainerMode == BikeTrainerMode.SIM && mMustLock.simModeWeight.isConfirmed()) {
				return mMustLock.simModeWeight.getConfirmed().floatValue();
			}
		}
		return Float.MIN_VALUE;
	}

	@Override
	public float getSimModeWindResistanceCoefficient() {
		synchronized (mMustLock) {
			// Like rolling resistance, this is set either through sendSetSimMode or through
			// sendSetSimModeWindResistance.
			if (mMustLock.bikeTrainerMode == BikeTrainerMode.SIM
					&& mMustLock.simModeWindRes.isConfirmed()) {
				return mMustLock.simModeWindRes.getConfirmed().floatValue();
			}
		}
		return Float.MIN_VALUE;
	}

	@Override
	public float getSimModeWindSpeed() {
		synchronized (mMustLock) {
			// Wind speed is not part of sendSetSimMode; only its own setter's response confirms
			// it, and it is reported only in SIM mode.
			if (mMustLock.bikeTrainerMode == BikeTrainerMode.SIM
					&& mMustLock.simModeWindSpeed.isConfirmed()) {
				return mMustLock.simModeWindSpeed.getConfirmed().floatValue();
			}
		}
		return Float.MIN_VALUE;
	}

	/**
	 * Unlike the mode-specific getters, slope is reported whatever the current mode, as soon as a
	 * slope response has confirmed it.
	 */
	public float getSlope() {
		synchronized (mMustLock) {
			return (mMustLock.slope.isConfirmed()) ? mMustLock.slope.getConfirmed().floatValue()
					: Float.MIN_VALUE;
		}
	}

	@Override
	public int getStandardModeLevel() {
		synchronized (mMustLock) {
			if (mMustLock.bikeTrainerMode == BikeTrainerMode.STANDARD
					&& mMustLock.stdModeLevel.isConfirmed()) {
				return mMustLock.stdModeLevel.getConfirmed().intValue();
			}
		}
		return Integer.MIN_VALUE;
	}

	@Override
	public int getTemperature() {
		synchronized (mMustLock) {
			// Temperature from the last successful temperature read, or Integer.MIN_VALUE if there
			// has been none.
			return mMustLock.readTemperaturePacket != null ? mMustLock.readTemperaturePacket
					.getTemperature() : Integer.MIN_VALUE;
		}
	}

	/**
	 * Independent of mode, like getSlope.
	 */
	public float getTempSlope() {
		synchronized (mMustLock) {
			return (mMustLock.tempSlope.isConfirmed()) ? mMustLock.tempSlope.getConfirmed().floatValue()
					: Float.MIN_VALUE;
		}
	}

	@Override
	public float getWheelCircumference() {
		synchronized (mMustLock) {
			// Independent of mode; reports the same millimetre value that was passed to
			// sendSetWheelCircumference once a response confirms it.
			return (mMustLock.wheelCircumference.isConfirmed()) ? mMustLock.wheelCircumference.getConfirmed()
					.floatValue() : Float.MIN_VALUE;
		}
	}

	@Override
	public boolean isSpindownInProgress() {
		synchronized (mMustLock) {
			// Set by the spin-down start response and cleared by the spin-down result packet.
			return mMustLock.isSpindownRunning;
		}
	}

	@Override
	public void processPacket(Packet packet) {
		// The whole dispatch runs under mMustLock, so the state updates and the values handed to
		// the notify methods form one consistent snapshot. The notify methods post Runnables
		// rather than calling listeners directly.
		synchronized (mMustLock) {

			// Each case casts to the response class for its type. Types not listed reach default
			// and are ignored.
			switch (packet.getType()) {

			// The assign-device-info, ANT radio and factory-calibrate responses are only logged by
			// their notify methods; no listener callback fires.
			case CPMCPWR_AssignDeviceInfoPacket: {
				CPMCPWR_AssignDeviceInfoPacket pkt = (CPMCPWR_AssignDeviceInfoPacket) packet;
				notifyAssignDeviceInfoResponse(pkt.success());
				break;
			}

			case CPMCPWR_EnableAntRadioPacket: {
				CPMCPWR_EnableAntRadioPacket pkt = (CPMCPWR_EnableAntRadioPacket) packet;
				notifyEnableAntRadioResponse(pkt.success());
				break;
			}

			case CPMCPWR_FactoryCalibratePacket: {
				CPMCPWR_FactoryCalibratePacket pkt = (CPMCPWR_FactoryCalibratePacket) packet;
				// On failure, the previously stored calibration packet is kept and
				// Integer.MIN_VALUE stands in for the missing tick count.
				if (pkt.success()) {
					mMustLock.factoryCalibratePacket = pkt;
					notifyFactoryCalibrateResponse(true, pkt.getStrainTicks());
				} else {
					notifyFactoryCalibrateResponse(false, Integer.MIN_VALUE);
				}
				break;
			}

			// This type has no success check: the pending grade is confirmed and true is reported.
			// The CPMCPWR_SetGradePacket case further down checks success first.
			case CPMCPW_SetGradePacket:
				mMustLock.simModeGrade.confirm();
				notifySetGradeResponse(true);
				break;

			// Reports true without touching the pending rolling-resistance value.
			case CPMCPW_SetRollingResistancePacket:
				notifySetRollingResistanceResponse(true);
				break;

			// The running flag mirrors the start response's success, so a failed start also clears
			// a flag left over from an earlier start.
			case CPMCPWR_InitSpindownPacket:
				CPMCPWR_InitSpindownPacket pkt = (CPMCPWR_InitSpindownPacket) packet;
				mMustLock.isSpindownRunning = pkt.success();
				if (mMustLock.isSpindownRunning) {
					notifySpindownStarted();
				} else {
					notifySpindownFailed();
				}
				break;
				
			// Stores the result and clears the running flag before notifying. A listener calling
			// isSpindownInProgress or getLastSpinDownResult from its callback therefore sees the
			// finished state.
			case CPMCPW_SpindownResultPacket:
				CPMCPW_SpindownResultPacket spindownResultPacketPkt = (CPMCPW_SpindownResultPacket) packet;
				mMustLock.spindownResultPacket = spindownResultPacketPkt;
				mMustLock.isSpindownRunning = false;
				notifySpindownComplete(spindownResultPacketPkt);
				break;

			case CPMCPWR_ReadAccelerometerPacket:
				CPMCPWR_ReadAcceleromoterPacket readAcclPkt = (CPMCPWR_ReadAcceleromoterPacket) packet;
				// Read responses follow one pattern: on success, store the packet and pass it on;
				// on failure, keep the old stored packet and pass null or Integer.MIN_VALUE.
				if (readAcclPkt.success()) {
					mMustLock.readAccelerometerPacket = readAcclPkt;
					notifyReadAccelerometerResponse(true, readAcclPkt);
				} else {
					notifyReadAccelerometerResponse(false, null);
				}
				break;

			case CPMCPWR_ReadDeviceCapabilitiesPacket:
				CPMCPWR_ReadDeviceCapabilitiesPacket readDeviceCapabilitiesPacket = (CPMCPWR_ReadDeviceCapabilitiesPacket) packet;
				if (readDeviceCapabilitiesPacket.success()) {
					mMustLock.readDeviceCapabilitiesPacket = readDeviceCapabilitiesPacket;
					notifyReadDeviceCapabilitiesResponse(true,
							readDeviceCapabilitiesPacket.getDeviceCapabilities());
				} else {
					notifyReadDeviceCapabilitiesResponse(false, Integer.MIN_VALUE);
				}
				break;

			case CPMCPWR_ReadCalibrationPacket:
				CPMCPWR_ReadCalibrationPacket readCalibPkt = (CPMCPWR_ReadCalibrationPacket) packet;
				if (readCalibPkt.success()) {
					mMustLock.readCalibrationPacket = readCalibPkt;
					notifyReadCalibrationResponse(true, readCalibPkt);
				} else {
					notifyReadCalibrationResponse(false, null);
				}
				break;

			case CPMCPWR_ReadDeviceInfoPacket:
				CPMCPWR_ReadDeviceInfoPacket readDevInfPkt = (CPMCPWR_ReadDeviceInfoPacket) packet;
				if (readDevInfPkt.success()) {
					mMustLock.readDeviceInfoPacket = readDevInfPkt;
					notifyReadDeviceInfoResponse(true, readDevInfPkt);
				} else {
					notifyReadDeviceInfoResponse(false, null);
				}
				break;

			// A successful mode read replaces the tracked mode, which then gates all mode-specific
			// getters.
			case CPMCPWR_ReadModePacket:
				CPMCPWR_ReadModePacket readModePkt = (CPMCPWR_ReadModePacket) packet;
				if (readModePkt.success()) {
					mMustLock.bikeTrainerMode = readModePkt.getBikeTrainerMode();
					notifyReadModeResponse(true, mMustLock.bikeTrainerMode);
				} else {
					notifyReadModeResponse(false, null);
				}
				break;

			case CPMCPWR_ReadTemperaturePacket:
				CPMCPWR_ReadTemperaturePacket readTempPkt = (CPMCPWR_ReadTemperaturePacket) packet;
				if (readTempPkt.success()) {
					mMustLock.readTemperaturePacket = readTempPkt;
					notifyReadTemperatureResponse(true, readTempPkt.getTemperature());
				} else {
					notifyReadTemperatureResponse(false, Integer.MIN_VALUE);
				}
				break;

			// Each successful set-mode response switches the tracked mode and confirms only that
			// mode's pending values. A failure reports null and leaves both the mode and the
			// pending values as they were.
			case CPMCPWR_SetErgModePacket:
				CPMCPWR_SetErgModePacket ergPkt = (CPMCPWR_SetErgModePacket) packet;
				if (ergPkt.success()) {
					mMustLock.bikeTrainerMode = BikeTrainerMode.ERG;
					mMustLock.ergModePower.confirm();
					notifySetBikeTrainerModeResponse(true, BikeTrainerMode.ERG);
				} else {
					notifySetBikeTrainerModeResponse(false, null);
				}
				break;

			case CPMCPWR_SetGradePacket:
				CPMCPWR_SetGradePacket setGradePkt = (CPMCPWR_SetGradePacket) packet;
				if (setGradePkt.success()) {
					mMustLock.simModeGrade.confirm();
					notifySetGradeResponse(true);
				} else {
					notifySetGradeResponse(false);
				}
				break;

			case CPMCPWR_SetResistanceModePacket:
				CPMCPWR_SetResistanceModePacket resModePkt = (CPMCPWR_SetResistanceModePacket) packet;
				if (resModePkt.success()) {
					mMustLock.bikeTrainerMode = BikeTrainerMode.RESISTANCE;
					mMustLock.resModeResistance.confirm();
					notifySetBikeTrainerModeResponse(true, BikeTrainerMode.RESISTANCE);
				} else {
					notifySetBikeTrainerModeResponse(false, null);
				}
				break;

			case CPMCPWR_SetRollingResistancePacket:
				CPMCPWR_SetRollingResistancePacket setRollResPkt = (CPMCPWR_SetRollingResistancePacket) packet;
				mMustLock.simModeRollRes.confirm();
				notifySetRollingResistanceResponse(setRollResPkt.success());
				break;

			// Grade and wind speed are not confirmed here; they have their own responses.
			case CPMCPWR_SetSimModePacket:
				CPMCPWR_SetSimModePacket simModePkt = (CPMCPWR_SetSimModePacket) packet;
				if (simModePkt.success()) {
					mMustLock.bikeTrainerMode = BikeTrainerMode.SIM;
					mMustLock.simModeWeight.confirm();
					mMustLock.simModeRollRes.confirm();
					mMustLock.simModeWindRes.confirm();
					notifySetBikeTrainerModeResponse(true, BikeTrainerMode.SIM);
				} else {
					notifySetBikeTrainerModeResponse(false, null);
				}
				break;

			// Slope and temp-slope responses reach only their logging notify methods, so listeners
			// hear nothing about them.
			case CPMCPWR_SetSlopePacket:
				CPMCPWR_SetSlopePacket setSlopePkt = (CPMCPWR_SetSlopePacket) packet;
				mMustLock.slope.confirm();
				notifySetSlopeResponse(setSlopePkt.success());
				break;

			case CPMCPWR_SetStandardModePacket:
				CPMCPWR_SetStandardModePacket setStdPkt = (CPMCPWR_SetStandardModePacket) packet;
				if (setStdPkt.success()) {
					mMustLock.bikeTrainerMode = BikeTrainerMode.STANDARD;
					mMustLock.stdModeLevel.confirm();
					notifySetBikeTrainerModeResponse(true, BikeTrainerMode.STANDARD);
				} else {
					notifySetBikeTrainerModeResponse(false, null);
				}
				break;

			case CPMCPWR_SetTempSlopePacket:
				CPMCPWR_SetTempSlopePacket setTempSlopePkt = (CPMCPWR_SetTempSlopePacket) packet;
				mMustLock.tempSlope.confirm();
				notifySetTempSlopeResponse(setTempSlopePkt.success());
				break;

			case CPMCPWR_SetWheelCircumferencePacket:
				CPMCPWR_SetWheelCircumferencePacket setWheelCircPkt = (CPMCPWR_SetWheelCircumferencePacket) packet;
				mMustLock.wheelCircumference.confirm();
				notifySetWheelCircumferenceResponse(setWheelCircPkt.success());
				break;

			case CPMCPWR_SetWindResistancePacket:
				CPMCPWR_SetWindResistancePacket setWindResPkt = (CPMCPWR_SetWindResistancePacket) packet;
				mMustLock.simModeWindRes.confirm();
				notifySetWindResistanceResponse(setWindResPkt.success());
				break;

			case CPMCPWR_SetWindSpeedPacket:
				CPMCPWR_SetWindSpeedPacket setWindSpeedPkt = (CPMCPWR_SetWindSpeedPacket) packet;
				mMustLock.simModeWindSpeed.confirm();
				notifySetWindSpeedResponse(setWindSpeedPkt.success());
				break;

			case CPMCPWR_TestOpPacket:
				CPMCPWR_TestOpPacket testOpPkt = (CPMCPWR_TestOpPacket) packet;
				notifyTestOpticalResponse(testOpPkt.success());
				break;

			default:
				break;
			}

		}
	}

	@Override
	public void removeListener(Listener listener) {
		// Removal waits on mMustLock in the same way as addListener.
		synchronized (mMustLock) {
			mListeners.remove(listener);
		}
	}

	/**
	 * Encodes the passcode, device ID and serial into one request. The response is only logged, so
	 * callers get no callback.
	 */
	public void sendAssignDeviceInfo(int deviceID, long serial) {
		L.i("sendAssignDeviceInfo", deviceID, serial);
		byte[] bytes = CPMCPWR_AssignDeviceInfoPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE, deviceID,
				serial);
		executeWriteCommand(bytes, Packet.Type.CPMCPWR_AssignDeviceInfoPacket);
	}

	/**
	 * Enable or disable ANT radio on the KICKR.
	 * 
	 * @param enable
	 *            - true to enable, false to disable.
	 */
	public void sendEnableAntRadio(boolean enable) {
		L.i("sendEnableAntRadio", enable);
		byte[] bytes = CPMCPWR_EnableAntRadioPacket.encodeRequest(enable);
		executeWriteCommand(bytes, Packet.Type.CPMCPWR_EnableAntRadioPacket);
	}

	/**
	 * Sends the request to perform a factory calibration of the strain gauge.
	 * 
	 * @param potTicks
	 *            - the pot ticks value sent with the request.
	 */
	public void sendFactoryCalibrateRequest(byte potTicks) {
		// potTicks is a byte, so only values from -128 to 127 can be passed. The resulting strain
		// ticks come back through processPacket and getFactoryCalibrateStrainTicks.
		L.i("sendFactoryCalibrateRequest", potTicks);
		byte[] bytes = CPMCPWR_FactoryCalibratePacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE, potTicks);
		executeWriteCommand(bytes, Packet.Type.CPMCPWR_FactoryCalibratePacket);
	}

	@Override
	public void sendGetAccelerometerInfo() {
		L.i("sendGetAccelerometerInfo");
		// This request, like the mode and temperature reads, encodes to a single byte rather than
		// an array.
		byte bytes = CPMCPWR_ReadAcceleromoterPacket.encodeRequest();
		executeWriteCommand(bytes, Packet.Type.CPMCPWR_ReadAcceleromoterPacket);
	}

	@Override
	public void sendGetBikeTrainerMode() {
		L.i("sendGetBikeTrainerMode");
		byte bytes = CPMCPWR_ReadModePacket.encodeRequest();
		executeWriteCommand(bytes, Packet.Type.CPMCPWR_ReadModePacket);
	}

	@Override
	public void sendGetCalibrationInfo() {
		L.i("sendGetCalibrationInfo");
		// The calibration, capability and device-info reads include the passcode in their
		// requests; the accelerometer, mode and temperature reads do not.
		byte[] bytes = CPMCPWR_ReadCalibrationPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE);
		executeWriteCommand(bytes, Packet.Type.CPMCPWR_ReadCalibrationPacket);
	}

	@Override
	public void sendGetDeviceCapabilities() {
		L.i("sendGetDeviceCapabilities");
		byte[] bytes = CPMCPWR_ReadDeviceCapabilitiesPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE);
		executeWriteCommand(bytes, Packet.Type.CPMCPWR_ReadDeviceCapabilitiesPacket);
	}

	@Override
	public void sendGetDeviceInfo() {
		L.i("sendGetDeviceInfo");
		byte[] bytes = CPMCPWR_ReadDeviceInfoPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE);
		executeWriteCommand(bytes, Packet.Type.CPMCPWR_ReadDeviceInfoPacket);
	}

	@Override
	public void sendGetTemperature() {
		L.i("sendGetTemperature");
		byte sendData = CPMCPWR_ReadTemperaturePacket.encodeRequest();
		executeWriteCommand(sendData, Packet.Type.CPMCPWR_ReadTemperaturePacket);
	}

	@Override
	public void sendSetErgMode(int powerWatts) {
		L.i("sendSetErgMode", powerWatts);
		// Until the ERG response arrives, getErgModePower keeps returning the previously confirmed
		// power, or the sentinel.
		byte[] bytes = CPMCPWR_SetErgModePacket.encodeRequest(powerWatts);
		executeWriteCommand(bytes, Packet.Type.CPMCPWR_SetErgModePacket);
		synchronized (mMustLock) {
			mMustLock.ergModePower.pending(powerWatts);
		}
	}

	@Override
	public void sendSetResistanceMode(float resistance) {
		L.i("sendSetResistanceMode", resistance);
		// Checked before anything is sent or stored, so a value such as 1.5 throws and leaves the
		// trainer and pending state unchanged. The bounds 0 and 1 themselves are accepted.
		if ((resistance < 0F) || (resistance > 1F)) {
			throw new IllegalArgumentException("sendSetResistanceMode Input must be between 0 & 1");
		}
		byte[] bytes = CPMCPWR_SetResistanceModePacket.encodeRequest(resistance);
		executeWriteCommand(bytes, Packet.Type.CPMCPWR_SetResistanceModePacket);
		synchronized (mMustLock) {
			mMustLock.resModeResistance.pending(resistance);
		}
	}

	@Override
	public void sendSetSimMode(float weightKg, float rollingResistanceCoefficient,
			float windResistanceCoefficient) {
		L.i("sendSetSimMode", weightKg, rollingResistanceCoefficient, windResistanceCoefficient,
				windResistanceCoefficient);
		// All three values travel in one request and become pending together, to be confirmed as a
		// group by the SIM-mode response.
		byte[] bytes = CPMCPWR_SetSimModePacket.encodeRequest(weightKg, rollingResistanceCoefficient,
				windResistanceCoefficient);
		executeWriteCommand(bytes, Packet.Type.CPMCPWR_SetSimModePacket);
		synchronized (mMustLock) {
			mMustLock.simModeWeight.pending(weightKg);
			mMustLock.simModeRollRes.pending(rollingResistanceCoefficient);
			mMustLock.simModeWindRes.pending(windResistanceCoefficient);
		}
	}

	@Override
	public void sendSetSimModeGrade(float grade) {
		L.i("sendSetSimModeGrade", grade);
		// Grade is limited to 0..1 inclusive before encoding: 0.05 passes, while -0.02 throws
		// before any write.
		if ((grade < 0F) || (grade > 1F)) {
			throw new IllegalArgumentException("sendSetGrade Input must be between 0 & 1");
		}
		byte[] bytes = CPMCPWR_SetGradePacket.encodeRequest(grade);
		executeWriteCommand(bytes, Packet.Type.CPMCPWR_SetGradePacket);
		synchronized (mMustLock) {
			mMustLock.simModeGrade.pending(grade);
		}
	}

	@Override
	public void sendSetSimModeRollingResistance(float rollingResistanceCoefficient) {
		L.i("sendSetSimModeRollingResistance", rollingResistanceCoefficient);
		// Only rolling resistance becomes pending; weight and wind resistance keep their confirmed
		// values.
		byte[] bytes = CPMCPWR_SetRollingResistancePacket.encodeRequest(rollingResistanceCoefficient);
		executeWriteCommand(bytes, Packet.Type.CPMCPWR_SetRollingResistancePacket);
		synchronized (mMustLock) {
			mMustLock.simModeRollRes.pending(rollingResistanceCoefficient);
		}
	}

	@Override
	public void sendSetSimModeWindResistance(float windResistanceCoefficient) {
		L.i("sendSetWindResistence", windResistanceCoefficient);
		byte[] bytes = CPMCPWR_SetWindResistancePacket.encodeRequest(windResistanceCoefficient);
		executeWriteCommand(bytes, Packet.Type.CPMCPWR_SetWindResistancePacket);
		synchronized (mMustLock) {
			mMustLock.simModeWindRes.pending(windResistanceCoefficient);
		}
	}

	@Override
	public void sendSetSimModeWindSpeed(float windSpeedMetersPerSecond) {
		L.i("sendSetSimModeWindSpeed", windSpeedMetersPerSecond);
		// Wind speed in metres per second is limited to 0..30 inclusive; 30.5 throws before the
		// write.
		if ((windSpeedMetersPerSecond < 0F) || (windSpeedMetersPerSecond > 30F)) {
			throw new IllegalArgumentException("sendSetSimModeWindSpeed Input must be between 0 & 30");
		}
		byte[] bytes = CPMCPWR_SetWindSpeedPacket.encodeRequest(windSpeedMetersPerSecond);
		executeWriteCommand(bytes, Packet.Type.CPMCPWR_SetWindSpeedPacket);
		synchronized (mMustLock) {
			mMustLock.simModeWindSpeed.pending(windSpeedMetersPerSecond);
		}
	}

	/**
	 * Sets the slope used by the KICKR.
	 * 
	 * @param slope
	 *            - The Slope.
	 */
	public void sendSetSlope(float slope) {
		L.i("sendSetSlope", slope);
		// In this request the slope comes before the passcode, the reverse of the passcode-first
		// calls such as factory calibration.
		byte[] bytes = CPMCPWR_SetSlopePacket.encodeRequest(slope, WCPMCP_CALIBRATION_PASSCODE);
		executeWriteCommand(bytes, Packet.Type.CPMCPWR_SetSlopePacket);
		synchronized (mMustLock) {
			mMustLock.slope.pending(Float.valueOf(slope));
		}
	}

	@Override
	public void sendSetStandardMode(int level) {
		L.i("sendSetStandardMode", level);
		// Levels 0 through 9 are accepted, ten in all; 10 throws before anything is sent.
		if ((level < 0) || (level > 9)) {
			throw new IllegalArgumentException("sendSetStandardMode Input must be between 0 & 9");
		}
		byte[] bytes = CPMCPWR_SetStandardModePacket.encodeRequest(level);
		executeWriteCommand(bytes, Packet.Type.CPMCPWR_SetStandardModePacket);
		synchronized (mMustLock) {
			mMustLock.stdModeLevel.pending(level);
		}
	}

	/**
	 * Set the TempxSlope value.
	 * 
	 * @see CPMCPWR_SetTempSlopePacket
	 * @param tempSlope
	 *            - Temperature Slope.
	 */
	public void sendSetTempSlope(float tempSlope) {
		L.i("sendSetTempSlope", tempSlope);
		// Uses the same value-then-passcode form as sendSetSlope.
		byte[] bytes = CPMCPWR_SetTempSlopePacket.encodeRequest(tempSlope, WCPMCP_CALIBRATION_PASSCODE);
		executeWriteCommand(bytes, Packet.Type.CPMCPWR_SetTempSlopePacket);
		synchronized (mMustLock) {
			mMustLock.tempSlope.pending(Float.valueOf(tempSlope));
		}
	}

	/**
	 * Set the wheel circumference on the KICKR in millimeters.
	 * 
	 * @param circumferenceMillimeters
	 *            - the wheel circumference in millimeters.
	 */
	@Override
	public void sendSetWheelCircumference(float circumferenceMillimeters) {
		L.i("sendSetWheelCircumference", circumferenceMillimeters);
		byte[] bytes = CPMCPWR_SetWheelCircumferencePacket.encodeRequest(circumferenceMillimeters);
		executeWriteCommand(bytes, Packet.Type.CPMCPWR_SetWheelCircumferencePacket);
		synchronized (mMustLock) {
			mMustLock.wheelCircumference.pending(Float.valueOf(circumferenceMillimeters));
		}
	}

	/**
	 * Begin a new Spin Down.
	 */
	@Override
	public void sendStartSpindown() {
		L.i("sendStartSpindown");
		// Starting a spin-down does not set isSpindownInProgress; it turns true only when the
		// start response reports success.
		byte[] bytes = CPMCPWR_InitSpindownPacket.encodeRequest();
		executeWriteCommand(bytes, Packet.Type.CPMCPWR_InitSpindownPacket);
	}

	public void sendTestOptical() {
		L.i("sendTestOptical");
		byte[] bytes = CPMCPWR_TestOpPacket.encodeRequest();
		executeWriteCommand(bytes, Packet.Type.CPMCPWR_TestOpPacket);
	}

	// //////////////////////////////////////////////////////////////
	//
	// PRIVATE
	//
	// //////////////////////////////////////////////////////////////

	private void notifyAssignDeviceInfoResponse(final boolean success) {
		// This method and the next two only log, so their responses are not passed to any
		// listener.
		L.i("notifyAssignDeviceInfoResponse", success);
	}

	private void notifyEnableAntRadioResponse(final boolean success) {
		L.i("notifyEnableAntRadioResponse", success);
	}

	private void notifyFactoryCalibrateResponse(final boolean success, final int strainTicks) {
		L.i("notifyFactoryCalibrateResponse", success, strainTicks);
	}

	private void notifyReadAccelerometerResponse(final boolean success,
			final AccelerometerInfo accelerometerResult) {
		L.i("notifyReadAcceleromoterResponse", success, accelerometerResult);
		// Skips posting when nobody is registered. Otherwise the Runnable loops over whatever
		// listeners exist when it runs.
		if (!mListeners.isEmpty()) {
			// The parameters are final so that the anonymous Runnable can capture them for its
			// later run.
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : mListeners) {
						listener.onGetAccelerometerInfoResponse(success, accelerometerResult);
					}
				}
			});
		}
	}

	private void notifyReadCalibrationResponse(final boolean success,
			final CalibrationInfo readCalibrationResult) {
		L.i("notifyReadCalibrationResponse", success, readCalibrationResult);
		if (!mListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : mListeners) {
						listener.onGetCalibrationInfoResponse(success, readCalibrationResult);
					}
				}
			});
		}
	}

	private void notifyReadDeviceCapabilitiesResponse(final boolean success, final int deviceCapabilities) {
		L.i("notifyReadDeviceCapabilitiesResponse", success, deviceCapabilities);
		if (!mListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : mListeners) {
						listener.onGetDeviceCapabilitiesResponse(success, deviceCapabilities);
					}
				}
			});
		}
	}

	private void notifyReadDeviceInfoResponse(final boolean success, final DeviceInfo deviceInfo) {
		L.i("notifyReadDeviceInfoResponse", success, deviceInfo);
		if (!mListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : mListeners) {
						listener.onGetDeviceInfoResponse(success, deviceInfo);
					}
				}
			});
		}
	}

	private void notifyReadModeResponse(final boolean success, final BikeTrainerMode bikeTrainerMode) {
		L.i("notifyReadModeResponse", success, bikeTrainerMode);
		if (!mListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : mListeners) {
						listener.onGetBikeTrainerModeResponse(success, bikeTrainerMode);
					}
				}
			});
		}
	}

	private void notifyReadTemperatureResponse(final boolean success, final int temperature) {
		L.i("notifyReadTemperatureResponse", success, temperature);
		if (!mListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : mListeners) {
						listener.onGetTemperatureResponse(success, temperature);
					}
				}
			});
		}
	}

	/**
	 * Shared by all four set-mode responses; the mode is null on failure.
	 */
	private void notifySetBikeTrainerModeResponse(final boolean success, final BikeTrainerMode mode) {
		L.i("notifySetBikeTrainerModeResponse", success, mode);
		if (!mListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : mListeners) {
						listener.onSetBikeTrainerModeResponse(success, mode);
					}
				}
			});
		}
	}

	private void notifySetGradeResponse(final boolean success) {
		L.i("notifySetGradeResponse", success);
		if (!mListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : mListeners) {
						listener.onSetSimModeGradeResponse(success);
					}
				}
			});
		}
	}

	private void notifySetRollingResistanceResponse(final boolean success) {
		L.i("notifySetRollingResistanceResponse", success);
		if (!mListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : mListeners) {
						listener.onSetSimModeRollingResistanceResponse(success);
					}
				}
			});
		}
	}

	/**
	 * The slope and temp-slope responses are logged only.
	 */
	private void notifySetSlopeResponse(final boolean success) {
		L.i("notifySetSlopeResponse", success);
	}

	private void notifySetTempSlopeResponse(final boolean success) {
		L.i("notifySetTempSlopeResponse", success);
	}

	private void notifySetWheelCircumferenceResponse(final boolean success) {
		L.i("notifySetWheelCircumferenceResponse", success);
		if (!mListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : mListeners) {
						listener.onSetWheelCircumferenceResponse(success);
					}
				}
			});
		}
	}

	private void notifySetWindResistanceResponse(final boolean success) {
		L.i("notifySetWindResistanceResponse", success);
		if (!mListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : mListeners) {
						listener.onSetSimModeWindResistanceResponse(success);
					}
				}
			});
		}
	}

	private void notifySetWindSpeedResponse(final boolean success) {
		L.i("notifySetWindSpeedResponse", success);
		if (!mListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : mListeners) {
						listener.onSetSimModeWindSpeedResponse(success);
					}
				}
			});
		}
	}

	private void notifySpindownComplete(final SpinDownResult spinDownResult) {
		L.i("notifySpindownComplete", spinDownResult);
		
		// Looks up the DeviceInfo capability through the observer to get the serial number and
		// firmware revision for the report. Without it nothing is posted, although processPacket
		// has already stored the result and cleared the running flag.
		final com.ralrevio.connector.capabilities.DeviceInfo deviceInfo = (com.ralrevio.connector.capabilities.DeviceInfo) getObserver()
				.getCurrentCapability(Capability.CapabilityType.DeviceInfo);
		if (deviceInfo != null) {
			// The analytics call, the form submission and the listener callbacks all run inside
			// one Runnable, which is posted only when at least one listener is registered.
			if (!mListeners.isEmpty()) {
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						// The spin-down time is cast to long for the analytics call.
						GoogleAnalytics.spindownComplete(mContext, getObserver().getProductType(), (long)spinDownResult.getTime());

						String serial = deviceInfo.getDeviceInfo(com.ralrevio.connector.capabilities.DeviceInfo.Type.SERIAL_NUMBER);
						// A missing serial or firmware revision is replaced by "?", so the form
						// always receives a string.
						serial = (serial == null) ? "?" : serial;
						String firmwareRevision = deviceInfo.getDeviceInfo(com.ralrevio.connector.capabilities.DeviceInfo.Type.FIRMWARE_REVISION);
						firmwareRevision = (firmwareRevision == null) ? "?" : firmwareRevision;
						
						// Submit the spindown result form
						KICKRSpindownFormSubmitter.submitSpindownForm(getObserver().getProductType().name(), serial, 
								spinDownResult.getTime(), spinDownResult.getTemp(), spinDownResult.getOffset(), firmwareRevision);
						// Listeners are told only after the form submission call has returned.
						for (Listener listener : mListeners) {
							listener.onSpindownComplete(spinDownResult);
						}
					}
				});
			}
		} else {
			L.e("notifySpindownComplete DeviceInfo capability not found. Cannot submit results");
		}
	}

	private void notifySpindownFailed() {
		L.i("notifySpindownFailed");
		// Reached when the start response reports failure; the running flag has already been set
		// false.
		if (!mListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : mListeners) {
						listener.onSpindownFailed();
					}
				}
			});
		}
	}

	private void notifySpindownStarted() {
		L.i("notifySpindownStarted");
		// Reached only after a successful start response has set the running flag.
		if (!mListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : mListeners) {
						listener.onSpindownStarted();
					}
				}
			});
		}
	}

	private void notifyTestOpticalResponse(final boolean success) {
		L.i("notifyTestOpticalResponse", success);
		if (!mListeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {

				@Override
				public void run() {
					for (Listener listener : mListeners) {
						listener.onTestOpticalResponse(success);
					}
				}
			});
		}
	}

	@Override
	protected void clearListeners() {
		// Clears under mMustLock, like add and remove. Runnables already posted still run, but
		// iterate the now-empty set and call no one.
		synchronized (mMustLock) {
			mListeners.clear();
		}
	}

}
