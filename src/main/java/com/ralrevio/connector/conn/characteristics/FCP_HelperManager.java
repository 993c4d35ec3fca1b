/*
 * Runs firmware upgrades over the firmware control point characteristic. It collects a device-info
 * response and a firmware-revision packet, uses them to pick a Gen2 or Gen3 worker, and then hands
 * upgrade calls to that worker. The cached packets, the worker and the upgrade listeners are held
 * together and guarded by one lock object. Calls run in this order: onDeviceConnected starts a
 * poller that sends device-info requests. processPacket stores each reply, creates the worker once
 * enough is known, forwards every packet to the worker, and may then run a firmware check through
 * FirmwareChecker2.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.os.Build;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEGatt;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_DisableDebugPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_EnableDebugPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.threading.Poller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Each FirmwareUpgrade query returns a neutral value (NOT_READY, false, null or -1) until
 * processPacket has created a worker.
 */
@SuppressWarnings("SpellCheckingInspection")
public class FCP_HelperManager extends ControlPointHelper implements FirmwareUpgrade {

    /**
     * Merges the helper and checker observer contracts, so one object can serve both the base
     * class and FirmwareChecker2; interupt is passed through from the worker's observer.
     */
    public static interface Observer extends ControlPointHelper.Observer, FirmwareChecker2.Observer {

        public abstract void interupt();
    }

    private static final Logger L = new Logger("FCP_HelperManager");

    /**
     * Same object as the one given to super, kept here with its full type so the Observer-only
     * methods can be called.
     */
    private final Observer mFcpObserver;

    /**
     * Maps version strings to FirmwareVersion objects and decides which version is recommended and
     * whether an upgrade is required.
     */
    private final FirmwareChecker2 mFirmwareChecker;

    /**
     * Observer handed to each worker. Most methods forward to mFcpObserver, but the listeners come
     * from this manager's own set.
     */
    private final FCP_Helper.Observer mFcpHelperObserver = new FCP_Helper.Observer() {

        @Override
        public BTLEGatt getBlteGatt() {
            return mFcpObserver.getBlteGatt();
        }

        @Override
        public void onNewCapabilityDetected(Capability.CapabilityType capabilityType) {
            mFcpObserver.onNewCapabilityDetected(capabilityType);
        }

        @Override
        public Capability getCurrentCapability(Capability.CapabilityType capabilityType) {
            return mFcpObserver.getCurrentCapability(capabilityType);
        }

        @Override
        public boolean isConnected() {
            return mFcpObserver.isConnected();
        }

        @Override
        public void interupt() {
            mFcpObserver.interupt();
        }

        @Override
        public Collection<FirmwareUpgrade.Listener> getFirmwareUpgradeListeners() {
            // A copy is returned so the worker can iterate it without holding the lock, and so
            // later addListener or removeListener calls do not change a list being walked.
            synchronized (mMustLock) {
                return new ArrayList<>(mMustLock.listeners);
            }
        }

        @Override
        public ProductType getProductType() {
            return mFcpObserver.getProductType();
        }
    };

    /**
     * Holds all mutable state; every read and write in this class synchronizes on this instance.
     */
    private static class MustLock {
        /**
         * Cleared on disconnect and after a successful upgrade, so the revision must be read again
         * before it is reported.
         */
        FirmwareRevisionPacket lastFirmwareRevisionPacket;
        /**
         * forgetFirmwareRevision does not clear this; once it is non-null, the poller stops on its
         * next run.
         */
        FCPR_ReadDeviceInfoPacket lastReadDeviceInfoPacket;
        /**
         * Null until processPacket picks a generation; no code in this class sets it back to null.
         */
        FCP_Helper worker;
        /**
         * Being a set, adding the same listener twice keeps a single entry.
         */
        final Set<FirmwareUpgrade.Listener> listeners = new HashSet<>();
    }

    private final MustLock mMustLock = new MustLock();

    private final Context mContext;

    public FCP_HelperManager(Observer observer, BTLECharacteristic ccc, Context context) {
        super(observer, ccc);

        // The type is checked after super because super must be the first statement; any other
        // characteristic type fails construction.
        if (!ccc.isType(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
            throw new IllegalArgumentException("BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT expected");
        }

        mContext = context;
        mFcpObserver = observer;
        mFirmwareChecker = new FirmwareChecker2(context, mFcpObserver);
    }

    @Override
    public FirmwareUpgradeResult upgradeFirmware() {
        L.i("upgradeFirmware recommended");
        // A null recommendation returns FIRMWARE_MISSING_ERROR without touching the worker.
        final FirmwareVersion recommendedFirmwareVersion = mFirmwareChecker.getRecommendedFirmwareVersion();
        final FirmwareUpgradeResult result;

        if (recommendedFirmwareVersion != null) {
            result = upgradeFirmware(recommendedFirmwareVersion);
        } else {
            L.e("upgradeFirmware recommended firmware version not found");
            result = FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
        }

        return result;
    }

    @Override
    public FirmwareUpgradeResult upgradeFirmware(String wantedFirmwareVersion) {
        L.i("upgradeFirmware", wantedFirmwareVersion);
        final FirmwareUpgradeResult result;

        // An unknown version string gives null, which maps to FIRMWARE_MISSING_ERROR.
        FirmwareVersion firmwareVersion = mFirmwareChecker.getFirmware(wantedFirmwareVersion);
        if (firmwareVersion != null) {
            result = upgradeFirmware(firmwareVersion);
        } else {
            L.e("upgradeFirmware FirmwareVersion not found", wantedFirmwareVersion);
            result = FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
        }

        return result;
    }

    public FirmwareUpgradeResult upgradeFirmware(FirmwareVersion firmwareVersion) {
        L.i("upgradeFirmware", firmwareVersion);
        final FirmwareUpgradeResult result;

        // The worker is read under the lock but used outside it, so a long upgrade call does not
        // block processPacket.
        final FCP_Helper worker = getWorker();
        if (worker != null) {
            result = worker.upgradeFirmware(firmwareVersion);

            // After a successful upgrade the device revision is stale. Clearing it makes
            // getCurrentFirwareRevision return null and isFirmwareUpgradeRequired return false
            // until a new FirmwareRevisionPacket arrives.
            if (result.success()) {
                forgetFirmwareRevision();
            }
        } else {
            L.e("upgradeFirmware not ready. Gen2/Gen3 unknown");
            result = FirmwareUpgradeResult.NOT_READY;
        }

        return result;
    }

    @Override
    public void cancelFirmwareUpgrade() {
        L.i("cancelFirmwareUpgrade");

        final FCP_Helper worker = getWorker();
        // Without a worker, no upgrade can be running, so cancelling does nothing.
        if (worker != null) {
            worker.cancelFirmwareUpgrade();
        }
    }

    @Override
    public boolean isFirmwareUpgradeInProgress() {
        final FCP_Helper worker = getWorker();
        if (worker != null) {
            return worker.isFirmwareUpgradeInProgress();
        } else {
            return false;
        }
    }

    @Override
    public FirmwareUpgradeResult getLastFirmwareResult() {
        final FCP_Helper worker = getWorker();
        if (worker != null) {
            return worker.getLastFirmwareResult();
        } else {
            // Null, not a result value, tells the caller that no worker exists yet.
            return null;
        }
    }

    @Override
    public String getFirmwareDescription(String firmwareVersionNumber) {
        FirmwareVersion firmwareVersion = mFirmwareChecker.getFirmware(firmwareVersionNumber);
        // Returns null when the checker does not know the version.
        return firmwareVersion != null ? firmwareVersion.getComment() : null;
    }

    public FirmwareChecker2 getFirmwareChecker() {
        return mFirmwareChecker;
    }

    @Override
    public int getFirmwareFlashProgess() {
        final FCP_Helper worker = getWorker();
        if (worker != null) {
            return worker.getFirmwareFlashProgess();
        } else {
            // -1 means no progress is available because no worker exists.
            return -1;
        }
    }

    @Override
    public int getFirmwareDownloadProgess() {
        final FCP_Helper worker = getWorker();
        if (worker != null) {
            return worker.getFirmwareDownloadProgess();
        } else {
            return -1;
        }
    }

    @Override
    public boolean isFirmwareUpgradeRequired() {
        final String firmwareRevision = getCurrentFirwareRevision();
        // With no cached revision the checker is not consulted and false is returned.
        return firmwareRevision != null ? mFirmwareChecker.isFirmwareUpgradeRequired(firmwareRevision) : false;
    }

    @Override
    public String getRecommendedFirmwareRevision() {
        return mFirmwareChecker.getRecommendedFirmwareVersionNumber();
    }

    /**
     * Passes the Nordic DFU characteristics to the worker; only Gen3 workers accept them.
     */
    public void setNordicDfuCharacteristic(BTLECharacteristic controlPointCh, BTLECharacteristic packetCh) {
        L.i("setNordicDfuCharacteristic", controlPointCh, packetCh);

        final FCP_Helper worker = getWorker();
        if (worker != null) {
            // Only the Gen3 worker takes the DFU characteristics; a Gen2 worker gets an error log
            // and nothing changes.
            if (worker instanceof FCP_HelperGen3) {
                FCP_HelperGen3 workerGen3 = (FCP_HelperGen3) worker;
                workerGen3.setNordicDfuCharacteristic(controlPointCh, packetCh);
            } else {
                L.e("setNordicDfuCharacteristic nordic characteristic cannot be set for Gen2 devices");
            }
        } else {
            L.e("setNordicDfuCharacteristic not ready. Gen2/Gen3 unknown");
        }
    }

    @Override
    public void addListener(Listener listener) {
        synchronized (mMustLock) {
            mMustLock.listeners.add(listener);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        synchronized (mMustLock) {
            mMustLock.listeners.remove(listener);
        }
    }

    @Override
    public String getCurrentFirwareRevision() {
        // Returns null before any FirmwareRevisionPacket arrives and again after
        // forgetFirmwareRevision.
        String firmwareRevision = null;

        synchronized (mMustLock) {
            if (mMustLock.lastFirmwareRevisionPacket != null) {
                firmwareRevision = mMustLock.lastFirmwareRevisionPacket.getFirmwareRevisionNumber();
            }
        }

        return firmwareRevision;
    }


    @Override
    public void onDeviceNotConnected() {
        L.i("onDeviceNotConnected");

        forgetFirmwareRevision();       // Make sure firmware revision info is fresh after connect

        // The poller is not stopped here; its onPoll skips sending while the observer reports no
        // connection.
        final FCP_Helper worker = getWorker();
        if (worker != null) {
            worker.onDeviceNotConnected();
        }
    }

    @Override
    public void onDeviceConnected() {
        L.i("onDeviceConnected");
        // The base class handles the connection first, then the device-info polling starts.
        super.onDeviceConnected();

        mDeviceInfoRequestPoller.start();  // Automatically stops after results obtained

        final FCP_Helper worker = getWorker();
        if (worker != null) {
            worker.onDeviceConnected();
        }
    }

    @Override
    public void processPacket(Packet packet) {
        // Set only for the two packet types that can change worker selection or trigger a firmware
        // check.
        boolean onPacketRcvd = false;

        synchronized (mMustLock) {
            switch (packet.getType()) {
                case FCPR_ReadDeviceInfoPacket:
                    mMustLock.lastReadDeviceInfoPacket = (FCPR_ReadDeviceInfoPacket) packet;
                    onPacketRcvd = true;
                    break;

                case FirmwareRevisionPacket:
                    mMustLock.lastFirmwareRevisionPacket = (FirmwareRevisionPacket) packet;
                    onPacketRcvd = true;
                    break;

                default:
                    break;
            }

            if (onPacketRcvd) {
                final FCPR_ReadDeviceInfoPacket readDeviceInfoPacket = mMustLock.lastReadDeviceInfoPacket;
                final FirmwareRevisionPacket firmwareRevisionPacket = mMustLock.lastFirmwareRevisionPacket;

                // The worker is chosen only once. Example: if device info succeeds with platform
                // 3, Gen3 is created at once without waiting for the revision. Any other platform,
                // or a failed device info, creates Gen2 only after both packets have arrived. A
                // revision packet alone never creates a worker.
                if (mMustLock.worker == null) {
                    if (Features.isFirmwareUpgradeEnabled(getObserver().getProductType())) {
                        if (readDeviceInfoPacket != null) {

                            if (readDeviceInfoPacket.successfull()) {
                                final int wahooBluePlatform = readDeviceInfoPacket.getWahooBluePlatform();
                                if (wahooBluePlatform == 3) {
                                    L.i("processPacket WahooBluePlatform 3 using Gen3 worker");
                                    // Capabilities are registered while the lock is held, right
                                    // after the worker is assigned.
                                    mMustLock.worker = new FCP_HelperGen3(mFcpHelperObserver, getCharacteristic(), mContext);
                                    registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                                } else {
                                    if (firmwareRevisionPacket != null) {
                                        L.i("processPacket WahooBluePlatform", wahooBluePlatform, "using Gen2 worker");
                                        mMustLock.worker = new FCP_HelperGen2(mFcpHelperObserver, getCharacteristic(), mContext, readDeviceInfoPacket, firmwareRevisionPacket);
                                        registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                                    }
                                }
                            } else {
                                if (firmwareRevisionPacket != null) {
                                    L.i("processPacket FCPR_ReadDeviceInfoPacket failed using Gen2 worker");
                                    mMustLock.worker = new FCP_HelperGen2(mFcpHelperObserver, getCharacteristic(), mContext, readDeviceInfoPacket, firmwareRevisionPacket);
                                    registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                                }
                            }
                        }
                    } else {
                        L.i("processPacket upgrade not enabled");
                    }
                }
            }
        }

        {   // Process packet _without_ _any_ locks held
            // Every packet is forwarded, including types not handled above. A newly created worker
            // also gets the packet that caused its creation.
            final FCP_Helper worker = getWorker();
            if (worker != null) {
                worker.processPacket(packet);
            }
        }

        if (onPacketRcvd) {
            // API 19 and above count as post-SDK18; API 18 itself falls on the pre side.
            final boolean postSdk18 = (Build.VERSION.SDK_INT > 18);

            // Only the feature flag for the running side applies; the other flag is ignored.
            final boolean fwCheckEnabled =
                    (postSdk18 && Features.isEnabled(Features.Type.FIRMWARE_CHECK_POST_SDK18))
                            || (!postSdk18 && Features.isEnabled(Features.Type.FIRMWARE_CHECK_PRE_SDK18));

            if (fwCheckEnabled) {
                L.i("processPacket checkFirmware enabled postSdk18=", postSdk18);
                // The check runs after each device-info or revision packet, and its boolean result
                // is discarded here.
                checkFirmware();
            } else {
                L.i("processPacket checkFirmware NOT enabled postSdk18=", postSdk18);
            }
        }
    }

    @Override
    protected void clearListeners() {
        synchronized (mMustLock) {
            mMustLock.listeners.clear();
        }
    }

    @Override
    @Deprecated
    public void sendDisableDebug() {
        L.i("sendDisableDebug");
        // The request encodes to a single byte, which is written and tagged with the expected
        // response type.
        final byte data = FCPR_DisableDebugPacket.encodeRequest();
        executeWriteCommand(data, Packet.Type.FCPR_DisableDebugPacket);
    }

    @Override
    @Deprecated
    public void sendEnableDebug() {
        L.i("sendEnableDebug");
        final byte data = FCPR_EnableDebugPacket.encodeRequest();
        executeWriteCommand(data, Packet.Type.FCPR_EnableDebugPacket);
    }

    /**
     * Keeps requesting device info while connected until it has been received.
     */
    private final Poller mDeviceInfoRequestPoller = new Poller(10000) {
        @Override
        protected void onPoll() {
            // The check is made under the lock, but any request is sent after the lock is
            // released.
            boolean requestAgain;

            synchronized (mMustLock) {
                // Any device-info packet stops the polling, even a failed one; a failure leads to
                // name-based checks and the Gen2 fallback, not a retry.
                requestAgain = mMustLock.lastReadDeviceInfoPacket == null;
            }

            if (requestAgain) {
                // While disconnected the request is skipped but polling continues, so it resumes
                // once connected if still needed.
                if (getObserver().isConnected()) {
                    sendDeviceInfoRequest();
                }
            } else {
                // The poller stops itself from inside its own callback once the answer is cached.
                mDeviceInfoRequestPoller.stop();
            }
        }
    };

    /**
     * Checks the firmware once both the firmware revision and the device info have been received.
     *
     * @return result of the firmware checker, false if the check could not be done.
     */
    private boolean checkFirmware() {
        final boolean result;

        // Gated per product type, separately from the SDK-level flags tested in processPacket.
        if (Features.isFirmwareCheckEnabled(getObserver().getProductType())) {
            // No check runs during an upgrade, because the device revision is changing.
            if (!isFirmwareUpgradeInProgress()) {
                final FirmwareRevisionPacket firmwareRevisionPacket;
                final FCPR_ReadDeviceInfoPacket readDeviceInfoPacket;

                // Both references are copied under the lock so they come from the same moment; the
                // checker then runs without the lock.
                synchronized (mMustLock) {
                    firmwareRevisionPacket = mMustLock.lastFirmwareRevisionPacket;
                    readDeviceInfoPacket = mMustLock.lastReadDeviceInfoPacket;
                }

                if ((firmwareRevisionPacket != null) && (readDeviceInfoPacket != null)) {
                    // A failed device-info reply falls back to a check based on the product type
                    // and revision, not the device info.
                    if (readDeviceInfoPacket.successfull()) {
                        L.i("checkFirmware required packets received - using device info");
                        result = mFirmwareChecker.checkFirmwareUsingDeviceInfo(readDeviceInfoPacket, firmwareRevisionPacket.getFirmwareRevisionNumber());
                    } else {
                        L.i("checkFirmware required packets received - using device name");
                        result = mFirmwareChecker.checkFirmwareUsingName(getObserver().getProductType(), firmwareRevisionPacket.getFirmwareRevisionNumber());
                    }
                } else {
                    L.i("checkFirmware still waiting firmwareRevisionPacket",
                            firmwareRevisionPacket != null ? "rcvd" : "wait",
                            "deviceInfoPacket",
                            readDeviceInfoPacket != null ? "rcvd" : "wait");
                    // Waiting for the other packet is not an error; the next packet that arrives
                    // calls this again.
                    result = false;
                }
            } else {
                L.e("checkFirmware firmware in progress, cannot check");
                result = false;
            }
        } else {
            L.e("checkFirmware check not enabled");
            result = false;
        }

        return result;
    }

    /**
     * Only the revision is dropped; device info and the worker are kept across reconnects.
     */
    private void forgetFirmwareRevision() {
        synchronized (mMustLock) {
            mMustLock.lastFirmwareRevisionPacket = null;
        }
    }

    /**
     * Returns a snapshot under the lock; callers then use the worker without holding the lock.
     */
    private FCP_Helper getWorker() {
        synchronized (mMustLock) {
            return mMustLock.worker;
        }
    }

    // Commands

    private void sendDeviceInfoRequest() {  // Started automatically during onConnect
        L.i("sendDeviceInfoRequest");
        // The reply comes back through processPacket as an FCPR_ReadDeviceInfoPacket, which stops
        // the poller.
        executeWriteCommand(FCPR_ReadDeviceInfoPacket.encodeRequest(), Packet.Type.FCPR_ReadDeviceInfoPacket);
    }
}
