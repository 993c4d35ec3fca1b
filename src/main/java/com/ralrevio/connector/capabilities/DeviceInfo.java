/*
 * Exposes the device information strings by Type. sendReadDeviceInfo asks the board for one value,
 * the reply reaches listeners through onDeviceInfo, and getDeviceInfo then returns it from the
 * cache without asking the board again.
 */
package com.ralrevio.connector.capabilities;

/**
 * The device information strings (GAP device name and the device information service). Each
 * value read is pushed to listeners and cached; a new read can be requested per type.
 */
public interface DeviceInfo extends Capability {

	public enum Type {
		DEVICE_NAME, FIRMWARE_REVISION, HARDWARE_REVISION, MANUFACTURER_NAME, MODEL_NUMBER, SERIAL_NUMBER, SOFTWARE_REVISION, SYSTEM_ID
	}

	public interface Listener {

		/**
		 * Called once per value read, with the Type that tells which string it is.
		 */
		public void onDeviceInfo(Type type, String value);

	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	/**
	 * @return the last value read for the type, or null if none was read yet
	 */
	public String getDeviceInfo(Type type);

	/**
	 * Request the board to send the value of the given type
	 * @return false if the board is not ready to receive a request or does not offer the type
	 */
	public boolean sendReadDeviceInfo(Type type);

}
