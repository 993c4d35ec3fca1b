/*
 * Reports Bluetooth LE readiness as one of four statuses by checking, in order, for a default
 * adapter, the LE system feature and whether the adapter is on.
 */
package com.ralrevio.connector.util.btle;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

public class BTLEChecker {
    
    public enum BTLEStatus { BTLE_ENABLED, BTLE_NOT_ENABLED, BTLE_NOT_SUPPORTED, BT_NOT_SUPPORTED }

    @SuppressWarnings("deprecation")
    public static BTLEStatus checkStatus(Context ctx) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // The first failing check decides the result, so a missing adapter wins over missing LE
        // support.
        if (mBluetoothAdapter == null)
            return BTLEStatus.BT_NOT_SUPPORTED;
        else if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return BTLEStatus.BTLE_NOT_SUPPORTED;
        else if (!mBluetoothAdapter.isEnabled()) 
            return BTLEStatus.BTLE_NOT_ENABLED;
        else
            return BTLEStatus.BTLE_ENABLED;
    }
}
