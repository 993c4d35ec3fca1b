/*
 * Declares a firmware-upgrade capability. It reports the current and recommended revisions and
 * starts an upgrade, optionally to a named revision, returning a FirmwareUpgradeResult. Download
 * and flash progress are exposed as percentages through both getters and Listener callbacks.
 */
package com.ralrevio.connector.capabilities;

/**
 * Upgrade firmware.
 */
public interface FirmwareUpgrade extends Capability {

	public enum FirmwareUpgradeResult {
		DEVICE_CONNECTION_ERROR,
		DEVICE_ERROR,
		DEVICE_NO_DFU_MODE,
		DEVICE_TIMEOUT,
		DOWNLOAD_CONNECTION_ERROR,
		DOWNLOAD_SERVER_ERROR,
		ENCRYPTED_NOT_SUPPORTED,
		FIRMWARE_MISSING_ERROR,
		FIRMWARE_PARSE_ERROR,
		FIRMWARE_UPGRADE_NOT_SUPPORTED,
		INVALID_TARGET_LOCATION_AB,
		NOT_READY,
		SUCCESS,
		UNRECOGNIZED_DEVICE,
		UPGRADE_ALREADY_IN_PROGRESS,
		USER_CANCELLED, 
		BUSY,
		;

		/**
		 * Only SUCCESS is a success; BUSY and UPGRADE_ALREADY_IN_PROGRESS are failures like the
		 * rest.
		 */
		public boolean success() {
			return this == SUCCESS;
		}
	}

	public interface Listener {
        public void onFirmwareDownloadProgressChanged(int percent, boolean initial);

        public void onFirmwareFlashProgressChanged(int percent, boolean initial);

        public void onFirmwareUpgradeFailed(FirmwareUpgradeResult result);
    }

    String getCurrentFirwareRevision();

    String getRecommendedFirmwareRevision();

    String getFirmwareDescription(String firmwareRevision);

    boolean isFirmwareUpgradeRequired();

    boolean isFirmwareUpgradeInProgress();

    void cancelFirmwareUpgrade();

    int getFirmwareDownloadProgess();

    int getFirmwareFlashProgess();

    FirmwareUpgradeResult getLastFirmwareResult();

    FirmwareUpgradeResult upgradeFirmware();

    FirmwareUpgradeResult upgradeFirmware(String firmwareRevision);

    void addListener(Listener listener);

    void removeListener(Listener listener);
    
    /**
     * Deprecated debug switches; FirmwareDebug declares boolean-returning versions of the same
     * methods.
     */
    @Deprecated
    void sendEnableDebug();
    
    @Deprecated
    void sendDisableDebug();

}
