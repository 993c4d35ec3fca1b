package com.ralrevio.connector.capabilities;

/*
 * Common capabilities of bike trainers (controllers)
 */
public interface BikeTrainer {
	
    /**
     * Equals Integer.MIN_VALUE. It is a sentinel for an unknown int value and must be compared
     * exactly.
     */
    public static final int BIKE_TRAINER_UNKNOWN_INT = (0x80000000);
    /**
     * Float.MIN_VALUE is the smallest positive float, about 1.4e-45, not the most negative one.
     * Treat it as an exact sentinel for an unknown float.
     */
    public static final float BIKE_TRAINER_UKNOWN_FLOAT = Float.MIN_VALUE;

	public enum BikeTrainerMode {
		/** In this mode, the trainer will adjust the control load on the rider to match the target power (watts) as given by the rider. The control system will closely adjust the trainer load to maintain the rider's output as near to the target as possible*/
		ERG,
		/** This mode can be enabled on the trainer after an FTP test is performed.The test is done and FTP verified on the host device and then the zero offset and FTP value are sent to the trainer.  The trainer can then intelligently adjusts the training power with absolute knowledge of the original spin down and the FTP value of the rider. */
	    FTP,
	    NONE,
	    /** This mode is very similar to the Standard Mode. The controller adopts a pre-set brake resistance and maintains this independently of rider input. This resistance can be changed by the user. Note that the trainer does not know what power this represents, only the roller resistance */
	    RESISTANCE,
	    /** In SIM mode, the trainer will match the load at the roller by dynamically changing the grade (incline) as a f(position, velocity and acceleration) within a model. */
	    SIM,
	    /** Most basic mode; Controller adopts a pre-set control law and maintains this independently of rider input. User can set trainer type and trainer power description */
		STANDARD
	}
	
	// /////////////////////////////////////////////////////////////////////////////
	// PUSH NOTIFY INTERFACE
	// /////////////////////////////////////////////////////////////////////////////
	
	public interface DeviceInfo {
		public long getSerialNumber();
		public int getAntId();
	}

	public interface CalibrationInfo {
		public int 		getDpot();
		public int 		getSlope();
		public double 	getTemperatureSlope();
		public double 	getStrainGaugeSlope();
	}
	
	public interface AccelerometerInfo {
		public int 		getXAxis();
		public int 		getYAxis();
		public int 		getZAxis();
	}
	
	public interface SpinDownResult {
		public int getOffset();
		public float getTemp();
		public float getTime();
	}
	
	/**
	 * Each send method returns nothing. Its outcome arrives here, and most callbacks carry a
	 * success flag.
	 */
	public interface Listener {
		public void onGetDeviceCapabilitiesResponse(boolean success, int value);
		public void onSetBikeTrainerModeResponse(boolean success, BikeTrainerMode bikeTrainerMode);
		public void onGetBikeTrainerModeResponse(boolean success, BikeTrainerMode bikeTrainerMode);
		
		public void onSetSimModeGradeResponse(boolean success);
		public void onSetSimModeWindSpeedResponse(boolean success);			
		public void onSetSimModeWindResistanceResponse(boolean success);
		public void onSetSimModeRollingResistanceResponse(boolean success);
		/**
		 * Degrees Celsius times 100. For example, 2350 means 23.50 °C.
		 */
		public void onGetTemperatureResponse(boolean success, int degreesCx100);
		
		public void onGetDeviceInfoResponse(boolean success, DeviceInfo deviceInfo);
		public void onGetCalibrationInfoResponse(boolean success, CalibrationInfo calibrationInfo);
		public void onGetAccelerometerInfoResponse(boolean success, AccelerometerInfo accelInfo);
		public void onSetWheelCircumferenceResponse(boolean success);
		
		/**
		 * Spindown reports start, failure and completion separately. Only completion carries a
		 * result.
		 */
		public void onSpindownStarted();
		public void onSpindownFailed();
		public void onSpindownComplete(SpinDownResult spinDownResult);
		
		public void onTestOpticalResponse(boolean success);
		
	}
	
	public void addListener(Listener listener);
	public void removeListener(Listener listener);
	
	// /////////////////////////////////////////////////////////////////////////////
	// Calibration Calls
	// /////////////////////////////////////////////////////////////////////////////
	
	public void sendGetDeviceCapabilities();
	public int getDeviceCapabilities();

	public void sendGetDeviceInfo();
	public DeviceInfo getDeviceInfo();
	
	public void sendGetCalibrationInfo();
	public CalibrationInfo getCalibrationInfo();

	public void sendStartSpindown();
	public boolean isSpindownInProgress();
	public SpinDownResult getLastSpinDownResult();
	public int getFactoryCalibrateStrainTicks();
	
	public void sendGetAccelerometerInfo();
	public AccelerometerInfo getAccelerometerInfo();

	public void sendGetTemperature();
	public int getTemperature();	
	
	public void sendGetBikeTrainerMode();
	public BikeTrainerMode getBikeTrainerMode();

	/**
	 * Takes a trainer type, while the matching getter returns a level.
	 */
	public void sendSetStandardMode(int trainerType);
	public int  getStandardModeLevel();
	
	public void sendSetResistanceMode(float resistance);
    public float getResistanceModeResistance();
    
	/**
	 * Weight can be set only through this call. There is no separate weight setter, only
	 * getSimModeWeight.
	 */
	public void sendSetSimMode(float grade, float windSpeed, float weight);
    public float getSimModeGrade();
	public void sendSetSimModeGrade(float grade);
	
	public float getSimModeWindSpeed();
	public void sendSetSimModeWindSpeed(float windSpeed);
	
    public float getSimModeWindResistanceCoefficient();
	public void sendSetSimModeWindResistance(float windResistance);
	
	public float getSimModeWeight();
    
	public float getSimModeRollingResistanceCoefficient();
	public void sendSetSimModeRollingResistance(float rollingResistance);
	
	public float getWheelCircumference();
	public void sendSetWheelCircumference(float wheelCircumference);
	
	/**
	 * Target power for ERG mode, given as an int.
	 */
	public void sendSetErgMode(int power);
    public int getErgModePower();
	
}
