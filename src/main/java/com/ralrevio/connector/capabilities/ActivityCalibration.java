/*
 * Declares request methods for activity calibration data and a Listener that receives the matching
 * replies. Each send method returns at once with whether the request could be sent. The result
 * arrives later in the listener callback of the same kind, with a success flag.
 */
package com.ralrevio.connector.capabilities;

/**
 * Reads, writes and resets the device's calibration data of an activity type, part by part.
 * Replies are pushed to listeners.
 */
public interface ActivityCalibration extends Capability {

	public interface Listener {

		/**
		 * The part number comes back with the data, so replies to several part requests can be
		 * told apart.
		 */
		public void onGetActivityCalibration(boolean success, ActivityType activityType, int part, byte[] calibrationData);

		public void onSetActivityCalibration(boolean success, ActivityType activityType, int part);

		public void onResetActivityCalibration(boolean success, ActivityType activityType);

	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	/**
	 * @return false if the board is not ready to receive a request
	 */
	public boolean sendGetActivityCalibrationData(ActivityType activityType, int part);

	/**
	 * @return false if the board is not ready to receive a request
	 */
	public boolean sendSetActivityCalibrationData(ActivityType activityType, int part, byte[] calibrationData);

	/**
	 * @return false if the board is not ready to receive a request
	 */
	public boolean sendResetActivityCalibrationData(ActivityType activityType);

}
