/*
 * Describes one firmware release listed by the update server and builds its download URL and local
 * file path. fromJson turns the server's JSON array into a list sorted by version string, skipping
 * unusable entries. Static lookups then pick an entry by exact version or by the current flag. The
 * constructor normalizes each version, and that normalized string is what every comparison, URL
 * and file name uses.
 */
package com.ralrevio.connector.firmware;

import android.content.Context;

import com.ralrevio.common.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareVersion {
    private static Logger L = new Logger(FirmwareVersion.class);

    /**
     * Used when the firmware.server system property is unset; the constructor reads the property
     * again for each instance.
     */
    private static final String FIRMWARE_SERVER = "http://update.firmware.example/";

    private final String mComment;

    private final String mDirectory;

    private final String mDownloadUrl;
    private final String mName;

    private final String mVendor;

    private final String mVersion;

    private final boolean mIsCurrentVersion;

    private final boolean mIsBetaVersion;

    /**
     * Trims every text field except the version, which goes through fixVersionString instead, and
     * fixes the URL base at construction. With directory d, name n, vendor v and version 1.2.3,
     * the URL is the base followed by d/n_v.1.2.3.
     */
    private FirmwareVersion(String firmware_name, String firmware_directory, String firmware_vendor, String firmware_version, String firmware_comment,
            boolean firmware_current_version, boolean firmware_beta_version) {
        mName = firmware_name.trim();
        mDirectory = firmware_directory.trim();
        mVendor = firmware_vendor.trim();
        mVersion = fixVersionString(firmware_version);
        mComment = firmware_comment.trim();
        mIsCurrentVersion = firmware_current_version;
        mIsBetaVersion = firmware_beta_version;

        StringBuilder sb = new StringBuilder();
        sb.append(System.getProperty("firmware.server", FIRMWARE_SERVER));
        sb.append(mDirectory).append("/");
        sb.append(mName).append("_");
        sb.append(mVendor).append(".");
        sb.append(mVersion);
        mDownloadUrl = sb.toString();
    }

    public String getComment() {
        return mComment;
    }

    public String getDirectory() {
        return mDirectory;
    }

    public enum FirmwareFileType {
        BIN,
        WFFIRMWARE
    }

    /**
     * Builds dataDir/directory/name_vendor.version plus the type's extension, for example
     * dataDir/d/n_v.1.2.3.bin. Any result that resolves outside the app's data directory, such as
     * one from a directory of ../other, is rejected with IllegalArgumentException.
     */
    public File getDownloadFile(Context context, FirmwareFileType firmwareFileType) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getApplicationInfo().dataDir).append("/");
        sb.append(mDirectory).append("/");
        sb.append(mName).append("_");
        sb.append(mVendor).append(".");
        sb.append(mVersion);
        
        switch (firmwareFileType) {
        case BIN:
            sb.append(".bin");
            break;
        case WFFIRMWARE:
            sb.append(".WFFirmware");
            break;
        default:
            throw new AssertionError("Unexpected enum constant " + firmwareFileType);
        }
        
        final File file = new File(sb.toString());
        if (!isWithin(new File(context.getApplicationInfo().dataDir), file)) {
            throw new IllegalArgumentException("Firmware file is outside the data directory: " + file);
        }
        return file;
    }

    /**
     * Compares canonical paths so that .. segments are resolved first. The appended separator
     * keeps a sibling such as /data/app2 from matching the base /data/app. An IOException counts
     * as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            final String basePath = base.getCanonicalPath();
            final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Appends the same extensions as getDownloadFile to the URL fixed in the constructor; the
     * final throw only satisfies the compiler.
     */
    public String getDownloadUrl(FirmwareFileType firmwareFileType) {
        switch (firmwareFileType) {
        case BIN:
            return mDownloadUrl + ".bin";
        case WFFIRMWARE:
            return mDownloadUrl + ".WFFirmware";
        }
        
        throw new AssertionError("Unexpected enum constant " + firmwareFileType);
    }

    public String getName() {
        return mName;
    }

    public String getVendor() {
        return mVendor;
    }

    public String getVersion() {
        return mVersion;
    }

    /**
     * Drops the first section of a version with four sections; any other
     * version is returned unchanged.
     * </p>
     * e.g. 0.4.3.2 -> 4.3.2
     * </p>
     * e.g. 0.2.0.0 -> 2.0.0
     * 
     * @return Fixed version
     */
    private static String fixVersionString(String version) {
        // split drops trailing empty strings, so 1.2.3.4. also has four parts and becomes 2.3.4.
        // Inputs such as 1.2.3 or 1.2.3.4.5 pass through as given.
        String[] els = version.split("\\.");
        if (els.length == 4) {
            return els[1] + "." + els[2] + "." + els[3];
        } else {
            return version;
        }
    }

    public boolean isBetaVersion() {
        return mIsBetaVersion;
    }

    public boolean isCurrentVersion() {
        return mIsCurrentVersion;
    }

    @Override
    public String toString() {
        return "FirmwareVersion [mName=" + mName + ", mDirectory=" + mDirectory + ", mVendor=" + mVendor + ", mVersion=" + mVersion + ", mComment="
                + mComment + ", mIsCurrentVersion=" + mIsCurrentVersion + ", mIsBetaVersion=" + mIsBetaVersion + "]";
    }

    /**
     * Returns the first flagged entry in iteration order, or null when none is flagged. For a list
     * from fromJson, that is the lowest version string among the flagged entries.
     */
    public static FirmwareVersion findRecommendedVersion(Collection<FirmwareVersion> versions) {
        for (FirmwareVersion version : versions) {
            if (version.isCurrentVersion() == true) {
                return version;
            }
        }
        return null;
    }

    /**
     * Orders by plain String comparison rather than numerically, so 10.0.0 sorts before 9.0.0 and
     * 4.10.0 before 4.9.0.
     */
    private static final Comparator<FirmwareVersion> sFirmwareNumberComparator = new Comparator<FirmwareVersion>() {

        @Override
        public int compare(FirmwareVersion arg0, FirmwareVersion arg1) {
            return arg0.getVersion().compareTo(arg1.getVersion());
        }
    };

    /**
     * Returns null only when the whole text fails to parse as a JSON array. An element that is not
     * an object or lacks any of the five string fields is logged and skipped, and both flags
     * default to false when absent.
     */
    public static List<FirmwareVersion> fromJson(String json) {
        // Remove trailing commas before closing braces and brackets so the
        // JSON parser accepts the content
        json = json.replaceAll(",\\s*?\\}", "\\}");
        // For example, [{"a":1, }, ] becomes [{"a":1}, ] after the first replacement and [{"a":1}]
        // after this one.
        json = json.replaceAll(",\\s*?\\]", "\\]");

        try {
            JSONArray jarr = new JSONArray(json);

            final List<FirmwareVersion> firmwareVersions = new ArrayList<FirmwareVersion>();

            for (int i = 0; i < jarr.length(); i++) {
                try {
                    JSONObject job = jarr.getJSONObject(i);

                    String firmware_name = job.getString("firmware_name");
                    String firmware_directory = job.getString("firmware_directory");
                    String firmware_vendor = job.getString("firmware_vendor");
                    String firmware_version = job.getString("firmware_version");
                    String firmware_comment = job.getString("firmware_comment");

                    boolean firmware_current_version = false;
                    if (job.has("firmware_current_version")) {
                        firmware_current_version = job.getBoolean("firmware_current_version");
                    }

                    boolean firmware_beta_version = false;
                    if (job.has("firmware_beta_version")) {
                        firmware_beta_version = job.getBoolean("firmware_beta_version");
                    }

                    FirmwareVersion firmwareVersion = new FirmwareVersion(firmware_name, firmware_directory, firmware_vendor, firmware_version,
                            firmware_comment, firmware_current_version, firmware_beta_version);

                    firmwareVersions.add(firmwareVersion);

                } catch (JSONException e) {
                    L.e("fromJson failed to parse JSON element", e.getMessage());
                    e.printStackTrace();
                }
            }

            // Sort the array in ascending order
            Collections.sort(firmwareVersions, sFirmwareNumberComparator);

            return firmwareVersions;

        } catch (JSONException e) {
            L.e("fromJson failed to parse JSON array", e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Exact, case-sensitive match against the normalized version strings; it returns the first
     * match or null.
     */
    public static FirmwareVersion findVersion(String iFirmwareVersion, Collection<FirmwareVersion> availableVersions) {
        for (FirmwareVersion availableVersion : availableVersions) {
            if (availableVersion.getVersion().equals(iFirmwareVersion)) {
                return availableVersion;
            }
        }
        return null;
    }
}
