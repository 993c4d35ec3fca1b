/*
 * Wraps Android Bluetooth adapter access behind one process-wide instance: checking and requesting
 * that Bluetooth be on, scanning for BLE devices, and reading identifiers kept in private shared
 * preferences. A scan started by discoverDevices hands each advertisement to mLeScanCallback. That
 * callback parses the raw scan record into service UUIDs with parseUUIDs and tells the delegate
 * about the device when one matches MGNGATT_SVC_UUID. getAppUUID and getAppName return a cached
 * preference value, computing and storing it first when it is missing or empty.
 */
package com.quanotra.fitness;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MGNGatt {

    final private static String TAG = "MGNGatt";

    /* Preferences holding the generated app UUID and the app name */
    final static private String MGNGATT_PREF_NAME = "com.quanotra.gattapi.pref";
    final static private String PREF_APPUUID_NAME = "app_uuid";
    final static private String PREF_APPNAME_NAME = "app_name";

    /* MGN BLE device's service UUID */
    final private static UUID[] MGNGATT_SVC_UUID = new UUID[] {
        UUID.fromString("a026ee02-0a7d-4ab3-97fa-f1500f9feb8b")
    };

    /* Singleton instance */
    private static MGNGatt singleton = null;
    private Context mContext = null;

    /* Delegate */
    public interface Delegate {
        public void onDeviceFound(BluetoothDevice device);
    }

    private Delegate mDelegate = null;

    private MGNGatt(Context context) {
        mContext = context;
    }

    /**
     * Only the first call's context is kept; later calls return the existing instance and ignore
     * their argument. The no-argument overload returns null until this has run once.
     */
    static public MGNGatt getInstance(Context context) {
        if (singleton == null) {
            singleton = new MGNGatt(context);
        }

        return singleton;
    }

    static public MGNGatt getInstance() {
        return singleton;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /* Check if Bluetooth is enabled */
    public boolean isBLEEnabled() {
        boolean ret = false;

        final BluetoothManager bluetoothManager =
            (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // A device without a Bluetooth adapter yields a null adapter and is reported as disabled.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            ret = true;
        }

        return ret;
    }

    public void enableBLE() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Walks the advertisement as length-prefixed fields: a length byte counting the type byte plus
     * its data, then the type byte. Parsing ends at a zero length or at a field that would run
     * past the array, and UUIDs from the 16-bit and 128-bit list fields are collected in order.
     */
    private List<UUID> parseUUIDs(final byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<UUID>();

        int offset = 0;
        while (offset < (advertisedData.length - 2)) {
            int len = advertisedData[offset++] & 0xff;

            // Check the end
            if (len == 0) {
                break;
            }

            // Stop at a field that runs past the end of the record
            if (offset + len > advertisedData.length) {
                break;
            }

            int type = advertisedData[offset++];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    while (len > 2) {
                        int uuid16 = advertisedData[offset++] & 0xff;
                        // Little-endian pair: bytes 0x0F, 0x18 give 0x0F + 0x1800 = 0x180F,
                        // formatted as 0000180f-0000-1000-8000-00805f9b34fb.
                        uuid16 += (advertisedData[offset++] << 8) & 0x0000ff00;

                        len -= 2;
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    // len counts the type byte, so after an even-length list it is 1 and this adds
                    // 0; with an odd data length the leftover byte is skipped.
                    offset += len - 1;
                    break;
                case 0x06:
                case 0x07:
                    // Loop through the advertised 128-bit UUID's
                    while (len > 16) {
                        try {
                            // Wrap the advertised bits and order them
                            ByteBuffer buffer = ByteBuffer.wrap(advertisedData, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);
                            long mostSignificantBit = buffer.getLong();
                            long leastSignificantBit = buffer.getLong();
                            uuids.add(new UUID(leastSignificantBit, mostSignificantBit));

                        } catch (IndexOutOfBoundsException e) {
                            // Defensive programming
                            Log.e(TAG, e.toString());
                            continue;

                        } finally {
                            // Move the offset to read the next uuid
                            offset += 15;
                            len -= 16;
                        }
                    }
                    offset += len - 1;
                    break;
                default:
                    // Unknown field types are skipped whole: offset already sits past the type
                    // byte, so len - 1 data bytes remain.
                    offset += len - 1;
                    break;
            }
        }

        return uuids;
    }

    // Device scan callback
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
        new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            List<UUID> uuids = parseUUIDs(scanRecord);

            for (UUID uuid : uuids) {
                Log.d(TAG, "Device's service: " + uuid.toString());
                for (int i = 0; i < MGNGATT_SVC_UUID.length; ++i) {
                    // UUIDs are compared as strings; a record listing the service UUID more than
                    // once reports the same device more than once, and with no delegate set
                    // nothing is reported.
                    if ((MGNGATT_SVC_UUID[i].toString()).equals(uuid.toString()) && mDelegate != null) {
                        mDelegate.onDeviceFound(device);
                    }
                }
            }
        }
    };

    public boolean discoverDevices() {
        boolean ret = false;

        final BluetoothManager bluetoothManager =
            (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // The same mLeScanCallback instance must be passed to stopLeScan in cancelDiscoverDevice
        // to end this scan.
        ret = bluetoothAdapter.startLeScan(mLeScanCallback);

        return ret;
    }

    public void cancelDiscoverDevice() {
        final BluetoothManager bluetoothManager =
            (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        bluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    private String saveAppUUID() {
        String app_uuid = null;
        SharedPreferences sp = null;
        SharedPreferences.Editor editor = null;

        sp = mContext.getSharedPreferences(MGNGATT_PREF_NAME, Context.MODE_PRIVATE);
        editor = sp.edit();
        // A random version-4 UUID; commit writes synchronously, so the value is stored before it
        // is returned.
        app_uuid = UUID.randomUUID().toString();
        editor.putString(PREF_APPUUID_NAME, app_uuid);
        editor.commit();

        return app_uuid;
    }

    public String getAppUUID() {
        String app_uuid = null;
        SharedPreferences sp = null;

        sp = mContext.getSharedPreferences(MGNGATT_PREF_NAME, Context.MODE_PRIVATE);
        // The empty default means a missing entry and a stored empty string both lead to a fresh
        // UUID, which then persists for later calls.
        app_uuid = sp.getString(PREF_APPUUID_NAME, "");
        if (app_uuid == null || app_uuid.isEmpty()) {
            app_uuid = saveAppUUID();
        }

        return app_uuid;
    }

    public String getDevName() {
        String dev_name = null;

        final BluetoothManager bluetoothManager =
            (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        dev_name = bluetoothAdapter.getName();

        return dev_name;
    }

    private String queryAppName() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;

        try {
            packageManager = mContext.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {}

        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    private String saveAppName() {
        String app_name = null;
        SharedPreferences sp = null;
        SharedPreferences.Editor editor = null;


        sp = mContext.getSharedPreferences(MGNGATT_PREF_NAME, Context.MODE_PRIVATE);
        editor = sp.edit();
        app_name = queryAppName();
        editor.putString(PREF_APPNAME_NAME, app_name);
        editor.commit();

        return app_name;
    }

    public String getAppName() {
        String app_name = null;
        SharedPreferences sp = null;

        sp = mContext.getSharedPreferences(MGNGATT_PREF_NAME, Context.MODE_PRIVATE);
        // The label is looked up only when nothing non-empty is stored, so once saved the stored
        // name is returned even if the label later changes.
        app_name = sp.getString(PREF_APPNAME_NAME, "");
        if (app_name == null || app_name.isEmpty()) {
            app_name = saveAppName();
        }

        return app_name;
    }
}
