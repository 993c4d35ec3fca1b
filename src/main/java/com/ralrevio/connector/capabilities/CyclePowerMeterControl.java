/*
 * Declares a power-meter capability. Send methods ask for the crank length, set it, or start a
 * manual zero calibration. Listener callbacks report each outcome with a success flag alongside
 * the value.
 */
package com.ralrevio.connector.capabilities;

/**
 * Control the cycle power sensor
 */
public interface CyclePowerMeterControl extends Capability {

    public interface Listener {
        public void onGetCrankLengthResponse(boolean success, int crankLengthTD);
        public void onSetCrankLengthResponse(boolean success, int crankLengthTD);
        public void onManualZeroCalibrationResult(boolean success, ManualZeroCalibrationResult calibrationResult);
    }

    /**
     * Calibration outcome as two integer readings: strain ticks and temperature in degrees
     * Celsius.
     */
    public interface ManualZeroCalibrationResult {
        public int getStrainTicks();
        public int getTemperatureDegC();
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    int getCrankLength();

    ManualZeroCalibrationResult getLastManualZeroCalibrationResult();

    void sendGetCrankLength();

    void sendSetCrankLength(int crank);

    void sendStartManualZeroConfiguration();

}
