/*
 * Pairs get and set requests for the recorded activity type with listener callbacks for their
 * replies. The last confirmed type is kept for synchronous reads through getActivityType.
 */
package com.ralrevio.connector.capabilities;

/**
 * Reads and sets the activity type the device records. Replies are pushed to listeners.
 */
public interface ActivityControl extends Capability {

	public interface Listener {

		/**
		 * Called for the reply to sendGetActivityType. Its success flag says whether activityType
		 * holds the device's answer.
		 */
		public void onGetActivityType(boolean success, ActivityType activityType);

		public void onSetActivityType(boolean success, ActivityType activityType);

	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	/**
	 * @return false if the board is not ready to receive a request
	 */
	public boolean sendGetActivityType();

	/**
	 * @return false if the board is not ready to receive a request
	 */
	public boolean sendSetActivityType(ActivityType activityType);

	/**
	 * @return the activity type from the last successful get or set reply
	 */
	public ActivityType getActivityType();

}
