/*
 * Reports the device's firmware revision in two ways: by listener callback as each read arrives,
 * and by getCurrentFirwareRevision for the last value read.
 */
package com.ralrevio.connector.capabilities;

/**
 * The firmware revision the device reports. Each revision read is pushed to listeners.
 */
public interface FirmwareRevision extends Capability {

	public interface Listener {

		public void onFirmwareRevision(String firmwareRevision);

	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	/**
	 * @return the last revision read, or null if none was read since the device connected
	 */
	public String getCurrentFirwareRevision();

}
