/*
 * Abstract base for helpers that drive a firmware control point characteristic. Subclasses
 * implement the upgrade itself, connection handling and packet processing, while this class checks
 * the characteristic type and supplies a typed observer. The observer adds the firmware upgrade
 * listener collection and interupt to the control point observer. The inner Notifier reports
 * download progress, flash progress and failures to those listeners. It drops repeated percentages
 * and posts each callback to a Handler owned by this helper.
 */
package com.ralrevio.connector.conn.characteristics;

import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;

import java.util.Collection;

/**
 * Base helper for the BTLE firmware control point characteristic.
 */
public abstract class FCP_Helper extends ControlPointHelper {

    private static final Logger L = new Logger(FCP_Helper.class);

    // ------------------------------------------------------------------------------
    // Observer
    // ------------------------------------------------------------------------------

    /**
     * Extends Observer to provide access to firmware updates
     */
    public interface Observer extends ControlPointHelper.Observer {

        /**
         * Fetched again on each notification, so listeners added between progress reports get the
         * next one.
         */
        public Collection<FirmwareUpgrade.Listener> getFirmwareUpgradeListeners();

        public void interupt();
    }

    // ------------------------------------------------------------------------------
    // Declarations
    // ------------------------------------------------------------------------------

    private final Handler mCallbackHandler = new Handler();

    /**
     * These fields keep their own types so getObserver can return FCP_Helper.Observer without a
     * cast; they hold the same objects passed to the base constructor.
     */
    private final FCP_Helper.Observer mFcpObserver;
    private final BTLECharacteristic mFcpCharacteristic;

    protected BTLECharacteristic getFpcCharacterisitic() {
        return mFcpCharacteristic;
    }

    /**
     * Covariant override, so code holding an FCP_Helper gets the firmware-aware observer directly.
     */
    @Override
    protected FCP_Helper.Observer getObserver() {
        return mFcpObserver;
    }

    // ------------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------------

    /**
     * Constructor
     * 
     * @param observer
     * @param fcpCharacteristic
     */
    public FCP_Helper(FCP_Helper.Observer observer, BTLECharacteristic fcpCharacteristic) {

        super(observer, fcpCharacteristic);

        this.mFcpObserver = observer;
        this.mFcpCharacteristic = fcpCharacteristic;

        // Only a FIRMWARE_CONTROL_POINT characteristic is accepted. Any other type makes
        // construction throw IllegalArgumentException, after the base constructor has already run.
        if (!fcpCharacteristic.isType(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT))
            throw new IllegalArgumentException("BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT expected");

    }

    // ------------------------------------------------------------------------------
    // Firmware Upgrade Methods For Derived Objects
    // ------------------------------------------------------------------------------

    public abstract FirmwareUpgrade.FirmwareUpgradeResult getLastFirmwareResult();
    public abstract FirmwareUpgrade.FirmwareUpgradeResult upgradeFirmware(FirmwareVersion firmwareVersion);
    public abstract void cancelFirmwareUpgrade();

    public abstract int getFirmwareDownloadProgess();
    public abstract int getFirmwareFlashProgess();
    public abstract boolean isFirmwareUpgradeInProgress();

    // ------------------------------------------------------------------------------
    // Connection State
    // ------------------------------------------------------------------------------

    @Override
    public abstract void onDeviceConnected();

    @Override
    public abstract void onDeviceNotConnected();

    // ------------------------------------------------------------------------------
    // Packet Processing
    // ------------------------------------------------------------------------------

    /**
     * Check if a processing notification is for me.
     */
    @Override
    public abstract void processPacket(Packet packet);

    // ------------------------------------------------------------------------------
    // Notifier
    // ------------------------------------------------------------------------------
    
    /**
     * The {@link Notifier}'s helper methods provide running status updates on the progress of a firmware
     * upgrade.
     */
    class Notifier {

        /**
         * Both start at -1 so the first report, even 0, counts as a change and is sent. The
         * getters return -1 until a report arrives.
         */
        private volatile int mLastDownloadPercent = -1;
        private volatile int mLastFlashPercent = -1;

        public Notifier() {
        }

        /**
         * Sends only when the percentage differs from the last one sent. A call that repeats the
         * percentage is dropped even if complete has changed.
         */
        void notifyFirmwareDownloadProgressChanged(final int progressPercent, final boolean complete) {

            if (mLastDownloadPercent != progressPercent) {

                L.d("notifyFirmwareDownloadProgressChanged", progressPercent, complete);

                mLastDownloadPercent = progressPercent;

                final Collection<FirmwareUpgrade.Listener> listeners = mFcpObserver.getFirmwareUpgradeListeners();

                if (!listeners.isEmpty()) {
                    // Listeners run later on the Looper thread the Handler was bound to when this
                    // helper was constructed, never inside this call. progressPercent and complete
                    // are captured as finals for the Runnable.
                    mCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (FirmwareUpgrade.Listener listener : listeners) {
                                listener.onFirmwareDownloadProgressChanged(progressPercent, complete);
                            }
                        }
                    });
                }
            }

        }

        void notifyFirmwareFlashProgressChanged(final int progressPercent, final boolean complete) {

            // Unlike download progress, a call with complete set always goes through. So a final
            // report at an already-sent percentage, say 100 followed by 100 with complete, still
            // reaches listeners.
            if (mLastFlashPercent != progressPercent || complete) {

                L.d("notifyFirmwareFlashProgressChanged", progressPercent, complete);

                mLastFlashPercent = progressPercent;

                final Collection<FirmwareUpgrade.Listener> listeners = mFcpObserver.getFirmwareUpgradeListeners();

                if (!listeners.isEmpty()) {
                    mCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (FirmwareUpgrade.Listener listener : listeners) {
                                listener.onFirmwareFlashProgressChanged(progressPercent, complete);
                            }
                        }
                    });
                }

            }

        }

        /**
         * Failures are never de-duplicated; each call posts once if any listener is registered.
         */
        void notifyFirmwareUpgradeFailed(final FirmwareUpgrade.FirmwareUpgradeResult error) {

            L.d("notifyFirmwareUpgradeFailed", error);

            final Collection<FirmwareUpgrade.Listener> listeners = mFcpObserver.getFirmwareUpgradeListeners();

            if (!listeners.isEmpty()) {
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (FirmwareUpgrade.Listener listener : listeners) {
                            listener.onFirmwareUpgradeFailed(error);
                        }
                    }
                });
            }
        }
        
        /**
         * Last percentage that passed the change check, or -1 if none has; the field is volatile,
         * so any thread reads the latest write.
         */
        public int getDownloadProgress() {
            return mLastDownloadPercent;
        }

        public int getFlashProgress() {
            return mLastFlashPercent;
        }



    }
}
