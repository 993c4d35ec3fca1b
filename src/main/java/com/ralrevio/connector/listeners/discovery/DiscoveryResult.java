/*
 * Holds the outcome of one discovery request as two codes: one for BTLE and one for ANT. Both are
 * fixed in the constructor and read back through plain getters.
 */
package com.ralrevio.connector.listeners.discovery;

/**
 * The result of a discovery operation for each ANT and BTLE.
 */
public class DiscoveryResult {

	/**
	 * Each radio's field holds one of these values independently of the other's.
	 */
	public enum DiscoveryResultCode {
		SUCCESS, NOT_REQUESTED, HARDWARE_NOT_SUPPORTED, DISCOVERY_ALREADY_IN_PROGRESS, HARDWARE_NOT_ENABLED, FAILED
	}

	private final DiscoveryResultCode mBtleDiscoveryResultCode;

	private final DiscoveryResultCode mAntDiscoveryResultCode;

	public DiscoveryResult(DiscoveryResultCode btleDiscoveryResultCode, DiscoveryResultCode antDiscoveryResultCode) {
		mBtleDiscoveryResultCode = btleDiscoveryResultCode;
		mAntDiscoveryResultCode = antDiscoveryResultCode;
	}

	public DiscoveryResultCode getBtleDiscoveryResultCode() {
		return mBtleDiscoveryResultCode;
	}

	public DiscoveryResultCode getAntDiscoveryResultCode() {
		return mAntDiscoveryResultCode;
	}

}
