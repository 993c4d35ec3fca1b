/*
 * Asks a firmware server which versions exist for a device and tells an observer when the device
 * should move to the recommended one. Either public check method builds a query on the shared URL
 * builder, from a product-type name or from device-info bytes, and passes it to checkFirmware.
 * checkFirmware either reuses the version list already held, or starts a single asynchronous
 * download whose callback parses the JSON, stores the list and runs the same comparison. The
 * stored list and the in-flight download share one lock object, and the query getters read copies
 * of the list, which stay empty until a download has parsed.
 */
package com.ralrevio.connector.firmware;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncStringDownload;
import com.ralrevio.connector.util.net.UrlBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Checks the firmware server for available versions of a device's firmware.
 * 
 * Device info may be passed as either<br>
 * The main device info + firmware version OR<br>
 * The legacy device name + firmware version.
 */
public class FirmwareChecker2 {
    private static final Logger L = new Logger(FirmwareChecker2.class);
    
    /**
     * Receives the current and recommended version numbers only when they differ. It is called
     * directly inside checkFirmware when a list is already held, or later from the download's
     * completion callback.
     */
    public interface Observer {
        public void onFirmwareUpdateRequired(String currentFirmwareVersionNumber, String recommendedFirmwareVersionNumber);
    }

    /**
     * Holds the state shared between callers and download callbacks, and every read and write of
     * both fields synchronizes on mMustLock. availableVersions stays null until a download parses
     * and is never cleared afterwards. versionDownLoad is set while a download is claimed and
     * reset to null when it completes or fails.
     */
    private static class MustLock {
        Collection<FirmwareVersion> availableVersions;
        AsyncStringDownload versionDownLoad;
    }
    
    private final MustLock mMustLock = new MustLock();
    
    private final Observer mObserver;
    
    private final Context mContext;
    
    /**
     * One builder is shared by both check methods, and each resets its query before adding
     * parameters so earlier parameters don't carry into the next URL. The firmware.server system
     * property replaces the default server base.
     */
    private final UrlBuilder mUrlBuilder = new UrlBuilder().setUrl(System.getProperty("firmware.server", "http://update.firmware.example/") + "firmware.php");
    
    public FirmwareChecker2(Context context, Observer observer) {
        mContext = context;
        mObserver = observer;
    }
    
    /**
     * Returns false when the product type has no firmware name, otherwise whatever checkFirmware
     * returns. A null productType would throw NullPointerException from the switch in
     * getFirmwareNameFromProductType.
     */
    public boolean checkFirmwareUsingName(ProductType productType, String currentFirmwareVersionNumber) {
        L.i("checkFirmwareUsingName", productType,currentFirmwareVersionNumber);
        boolean usable = false;
        
        final String firmwareName = getFirmwareNameFromProductType(productType);
        if (firmwareName != null) {
            final String query = mUrlBuilder
                    .resetQuery()
                    .addQuery("legacy", "1")
                    .addQuery("device_name", firmwareName)
                    .buildUrl();
            usable = checkFirmware(query, currentFirmwareVersionNumber);
        } else {
            L.e("checkFirmwareUsingName failed to find firmware name for productType", productType);
        }
        
        return usable;
    }
    
    public boolean checkFirmwareUsingDeviceInfo(FCPR_ReadDeviceInfoPacket deviceInfoPacket, String currentFirmwareVersionNumber) {
        L.i("checkFirmwareUsingDeviceInfo", deviceInfoPacket,currentFirmwareVersionNumber);
        
        // the order of the bytes is irregular!
        
        final String pid0 = Convert.byteToHexString( deviceInfoPacket.getProductId(1) );
        final String pid1 = Convert.byteToHexString( deviceInfoPacket.getProductId(0) );
        final String vid = Convert.byteToHexString( deviceInfoPacket.getVendorId() );
        final String hv0 = Convert.byteToHexString( deviceInfoPacket.getHardwareVersion() );
        final String hv1 = Convert.byteToHexString( deviceInfoPacket.getHardwareVersion() );
        final String mn0 = Convert.byteToHexString( deviceInfoPacket.getModelNumber(0) );
        final String mn1 = Convert.byteToHexString( deviceInfoPacket.getModelNumber(1) );
        final String dc0 = Convert.byteToHexString( deviceInfoPacket.getDeviceCapabilities(0) );
        final String dc1 = Convert.byteToHexString( deviceInfoPacket.getDeviceCapabilities(1) );
        
        // The device_info value is these hex strings joined in this order: product id byte 1,
        // product id byte 0, vendor id, the hardware version byte appended twice, model number
        // bytes 0 and 1, then capability bytes 0 and 1.
        final StringBuilder sb = new StringBuilder();
        sb.append( pid0 );
        sb.append( pid1 );
        sb.append( vid );
        sb.append( hv0 );
        sb.append( hv1 );
        sb.append( mn0 );
        sb.append( mn1 );
        sb.append( dc0 );
        sb.append( dc1 );
        
        final String query = mUrlBuilder
                .resetQuery()
                .addQuery("legacy", "0")
                .addQuery("device_info", sb.toString())
                .buildUrl();
        
        return checkFirmware(query, currentFirmwareVersionNumber);
    }
    
    /**
     * Maps a product type to the device_name sent in legacy queries. Unmapped types give null and
     * are logged, which makes checkFirmwareUsingName return false without contacting the server.
     */
    private static String getFirmwareNameFromProductType(ProductType productType) {
        final String firmwareName;
        
        switch (productType) {
        case MAGELLAN_ECHO:
            firmwareName = "Echo";
            break;
        case MAGELLAN_BOISE:
            firmwareName = "Boise";
            break;
        case WAHOO_KICKR:
            firmwareName = "KICKR";
            break;
        case WAHOO_RPM:
            firmwareName = "CadencePod";
            break;
        case WAHOO_RFLKT:
            firmwareName = "RFLKT";
            break;
        case WAHOO_RFLKT_PLUS:
            firmwareName = "RFLKTPlus";
            break;
        case STAGES_POWER:
            firmwareName = "stages";
            break;
        default:
            firmwareName = null;
            L.e("getFirmwareNameFromDeviceName Unexpected device",productType);
            break;
        }
        
        return firmwareName;
    }
    
    /**
     * 
     * Downloads the available versions unless they have already been downloaded.
     * 
     * @return true IFF usable, aka download initiated or available versions already downloaded
     */
    private boolean checkFirmware(final String url, final String currentFirmwareVersionNumber) {
        L.i("checkFirmware",url,currentFirmwareVersionNumber);
        // Starts true and is cleared on each path where no result can follow: a missing version
        // number, a download already claimed, or a download that fails to start.
        boolean usable = true;
        
        if ( (currentFirmwareVersionNumber == null) || currentFirmwareVersionNumber.isEmpty() ) {
            L.e("checkFirmware invalid arg currentFirmwareVersionNumber '",currentFirmwareVersionNumber,"'");
            usable = false;
        } else {
        
            // The reference is read under the lock and then used outside it. Once stored, a list
            // is what every later check compares against, whatever URL that check is given.
            final Collection<FirmwareVersion> availableVersions;
            synchronized (mMustLock) {
                availableVersions = mMustLock.availableVersions;
            }
            
            // With a list already held, the url argument is not used and the observer is called
            // synchronously on the caller's thread.
            if (availableVersions != null) {
                L.w("checkFirmware versions have already been downloaded");
                final String recommendedFirmwareVersionNumber = isFirmwareUpgradeRequired(currentFirmwareVersionNumber, availableVersions);
                if (recommendedFirmwareVersionNumber != null) {
                    mObserver.onFirmwareUpdateRequired(currentFirmwareVersionNumber, recommendedFirmwareVersionNumber);
                }
                
            } else {
            
                // The download object is built before the lock is taken. If another download is
                // already claimed, this one is dropped without begin() ever being called.
                final AsyncStringDownload download = 
                        new AsyncStringDownload(url, mContext, 
                                new AsyncStringDownload.Observer() {
                    
                    @Override
                    public void onDownloadProgressChanged(AsyncStringDownload download, int progress) {
                        L.d("checkFirmware onDownloadProgressChanged", progress);
                    }
    
                    @Override
                    public void onDownloadFailed(AsyncStringDownload download, AsyncDownload.AsyncDownloadError error) {
                        // Clearing the in-flight marker lets the next check start a fresh
                        // download. availableVersions stays null, so nothing is kept from a failed
                        // attempt.
                        L.e("checkFirmware onDownloadFailed", error);
                        synchronized (mMustLock) {
                            mMustLock.versionDownLoad = null;
                        }
                    }
    
                    @Override
                    public void onDownloadComplete(AsyncStringDownload download, String json) {
                        L.i("checkFirmware onDownloadComplete", json);
                        // fromJson gives null when the text is not a JSON array at all, but an
                        // empty list when the array parses and no element is usable. An empty list
                        // is still stored, and later checks then find no recommended version and
                        // report nothing.
                        final List<FirmwareVersion> availableVersions = FirmwareVersion.fromJson(json);
                        
                        if (availableVersions != null) {
                            synchronized (mMustLock) {
                                mMustLock.availableVersions = new ArrayList<>(availableVersions);
                            }
                            final String recommendedFirmwareVersionNumber = isFirmwareUpgradeRequired(currentFirmwareVersionNumber, availableVersions);
                            if (recommendedFirmwareVersionNumber != null) {
                                mObserver.onFirmwareUpdateRequired(currentFirmwareVersionNumber, recommendedFirmwareVersionNumber);
                            }
                        } else {
                            L.e("checkFirmware onDownloadComplete failed to parse JSON '", json, "'");
                        }
    
                        // Cleared in every completion outcome, including a parse failure, so a
                        // later check can download again.
                        synchronized (mMustLock) {
                            mMustLock.versionDownLoad = null;
                        }
                    }
                });
    
                final boolean starDownload;
                synchronized (mMustLock) {
                    // Only download a file if one isn't already in progress
                    if (mMustLock.versionDownLoad == null) {
                        starDownload = true;
                        mMustLock.versionDownLoad = download;
                    } else {
                        starDownload = false;
                    }
                }
                
                if (starDownload) {
                    L.i("checkFirmware starting download of versions", url);
        
                    final AsyncDownload.AsyncStartDownloadResult status = download.begin();
        
                    if (status.success()) {
                        L.i("checkFirmware download started OK");
                    } else {
                        L.i("checkFirmware download start FAILED");
                        usable = false;
                    }
                    
                } else {
                    L.e("checkFirmware download already in progress");
                    usable = false;
                }
            }
        }
        
        return usable;
    }
    
    /**
     * Null when nothing has been downloaded or when no version carries the current flag.
     */
    public String getRecommendedFirmwareVersionNumber() {
        final FirmwareVersion recommendedFirmwareVersion = getRecommendedFirmwareVersion();
        return (recommendedFirmwareVersion != null) ?  recommendedFirmwareVersion.getVersion() : null;
    }
    
    /**
     * Walks a copy of the sorted list and returns the first entry flagged as current, the same
     * choice FirmwareVersion.findRecommendedVersion makes.
     */
    public FirmwareVersion getRecommendedFirmwareVersion() {
        final Collection<FirmwareVersion> availableVersions = getAvailableVersions();
        for (FirmwareVersion availableVersion : availableVersions) {
            if (availableVersion.isCurrentVersion()) {
                return availableVersion;
            }
        }
        return null;
    }
    
    /**
     * Returns the number to move to, or null. A device whose version matches a beta entry is never
     * told to change. Otherwise the first current-flagged entry is compared by exact string
     * equality: current 4.3.1 with recommended 4.3.2 gives 4.3.2, and current 4.3.2 gives null. A
     * current version absent from the list still gets the recommended number.
     */
    private static String isFirmwareUpgradeRequired(String currentFirmwareVersionNumber, 
            Collection<FirmwareVersion> availableVersions) {
        final FirmwareVersion currentFirmwareVersion = FirmwareVersion.findVersion(currentFirmwareVersionNumber, availableVersions);
        
        if (currentFirmwareVersion != null && currentFirmwareVersion.isBetaVersion()) {
            L.i("isFirmwareUpgradeRequired current version is BETA, no need to upgrade");
            return null;
        } 
        
        final FirmwareVersion recommendedVersion = FirmwareVersion.findRecommendedVersion(availableVersions);
        final String recommendedFirmwareVersionNumber;
        
        if (recommendedVersion != null) {
            if (!recommendedVersion.getVersion().equals(currentFirmwareVersionNumber)) {
                recommendedFirmwareVersionNumber = recommendedVersion.getVersion();
            } else {
                recommendedFirmwareVersionNumber = null;
            }
        } else {
            L.e("isFirmwareUpgradeRequired no versions are marked as current/recommended");
            recommendedFirmwareVersionNumber = null;
        }
        
        return recommendedFirmwareVersionNumber;
    }
    
    /**
     * Answers from the held list only and never downloads. It returns false before any download
     * has parsed or when the list is empty.
     */
    public boolean isFirmwareUpgradeRequired(String currentFirmwareVersionNumber) {
        boolean upgradeRequired = false;
        final Collection<FirmwareVersion> availableVersions = getAvailableVersions();
        if (!availableVersions.isEmpty()) {
            final String recommendedFirmwareVersionNumber = isFirmwareUpgradeRequired(currentFirmwareVersionNumber, availableVersions);
            if (recommendedFirmwareVersionNumber != null) {
                upgradeRequired = true;
            }
        }
        return upgradeRequired;
    }
    
    /**
     * 
     * @return a copy of the downloaded versions, or a fresh empty list if no
     *         versions have been downloaded
     */
    public Collection<FirmwareVersion> getAvailableVersions() {
        synchronized (mMustLock) {
            return (mMustLock.availableVersions != null) ? new ArrayList<>(mMustLock.availableVersions) : new ArrayList<FirmwareVersion>();
        }
    }
    
    public FirmwareVersion getFirmware(String firmwareVersionNumber) {
        final Collection<FirmwareVersion> availableVersions = getAvailableVersions();
        for (FirmwareVersion availableVersion : availableVersions) {
            if (availableVersion.getVersion().equals(firmwareVersionNumber)) {
                return availableVersion;
            }
        }
        return null;
    }

}
