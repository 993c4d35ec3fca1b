/*
 * Keeps one MGNGattDevice on the application object so screens can share it; the value is null
 * until setConnectedDevice is called.
 */
package com.melvera.echoutility;

import android.app.Application;

import com.quanotra.fitness.MGNGattDevice;

public class EchoUtilityApplication extends Application {

    private MGNGattDevice mConnectedDevice = null;

    public MGNGattDevice getConnectedDevice() {
        return mConnectedDevice;
    }

    public void setConnectedDevice(MGNGattDevice device) {
        this.mConnectedDevice = device;
    }
}
