/*
 * Defines the shared base for capability readings, which holds a timestamp, and the enumeration of
 * capability types.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;

import java.text.DecimalFormat;

public interface Capability {
	
	/**
	 * Each capability's Data class extends this class, and that is where their getTime comes from.
	 */
	public abstract static class Data {
		
		/**
		 * Always prints two decimals with no forced leading zero: 3.14159 gives "3.14" and 0.5
		 * gives ".50". One instance is shared by every subclass.
		 */
		protected final static DecimalFormat sDecimalFormat = new DecimalFormat("#.00");
		
		private final TimeInstant time;
		
		public Data(TimeInstant time) {
			this.time = time;
		}
		
		public TimeInstant getTime() {
			return time;
		}

	}
	
	/**
	 * The different data types that can be represented
	 */
	public enum CapabilityType {
		CrankRevs,
		Heartrate,
		WheelRevs,
		FirmwareUpgrade,
		FirmwareRevision,
		Battery, 
		Rflkt, 
		FirmwareDebug, 
		BikeTrainer,
		CyclePowerMeterControl,
		BikeTorque,
		BikePower,
		BikeDeadSpotAngles,
		BikeEnergy,
		BikeExtremeMagnitudes,
		BikePedalPowerBalance,
		BikePedalPowerContribution,
		DeviceInfo,
		ConfirmConnection, 
		RunStepRate,
		RunSpeed,
		RunDistance,
		RunStride,
		RunSteps,
		RunMotion,
		RunSmoothness,
		DeviceTap,
		ActivityCalibration,
		ActivityControl,
		ActivityDownload,
		EchoFitUserSettings,
		EchoFitAlarms,
		EchoFitFileDownload
	};

}
