/*
 * Turns the Bluetooth adapter off and then back on. toggle registers a receiver for
 * ACTION_STATE_CHANGED and disables the adapter. When the receiver sees STATE_OFF it waits 1000 ms
 * on mHandler and enables the adapter; on STATE_ON it clears the toggling flag and unregisters
 * itself. The isToggling flag in MustLock, read and written while synchronized on it, refuses a
 * second toggle until STATE_ON is seen.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.ralrevio.common.log.Logger;

/**
 * Class for toggling bluetooth off and on again.
 */
public class BTLEToggler {

    private final static Logger L = new Logger(BTLEToggler.class);

    private final MustLock mMustLock = new MustLock();

    private class MustLock {
        boolean isToggling;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * delayed toggles and the re-enable run there, and that thread must have a Looper.
     */
    private final Handler mHandler = new Handler();

    private Context mContext;

    public BTLEToggler(Context context) {
        mContext = context;
    }

    private void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter);
    }

    private void unregister() {
        // Android throws IllegalArgumentException for a receiver that is not registered, so
        // calling this more than once does no harm.
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }

    public void toggle(int delayMs) {
        L.i("toggle delay", delayMs);

        // toggle()'s boolean result is dropped here, so a refused delayed toggle shows only in the
        // log.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toggle();
            }
        }, delayMs);
    }

    public boolean toggle() {
        L.i("toggle");

        boolean toggled = false;

        synchronized (mMustLock) {
            // Returns false and does nothing while a toggle is in progress or when the adapter is
            // already off.
            if (mMustLock.isToggling) {
                L.e("toggle called whilst already toggling");
            } else {
                BluetoothManager btManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter btAdapter = btManager.getAdapter();

                if (!btAdapter.isEnabled()) {
                    L.e("toggle called whilst BT is off");
                } else {
                    // The receiver is registered before disable() so the STATE_OFF broadcast
                    // cannot be missed, and it is unregistered again if disable() fails.
                    register();

                    boolean ok = btAdapter.disable();
                    if (ok) {
                        L.i("toggle disabling bluetooth");
                        // Set only after disable() is accepted, and it stays set until a STATE_ON
                        // broadcast arrives.
                        mMustLock.isToggling = true;
                        toggled = true;
                    } else {
                        L.e("toggle btAdapter.disable() returned false");
                        unregister();
                    }
                }
            }
        }

        return toggled;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) return;

            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    L.i("onReceive STATE_OFF");
                    // The re-enable waits 1000 ms after STATE_OFF and first checks that the
                    // adapter is still off, so an adapter that something else has already turned
                    // on is left alone.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothManager btManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                            BluetoothAdapter btAdapter = btManager.getAdapter();

                            if (!btAdapter.isEnabled()) {
                                boolean ok = btAdapter.enable();
                                if (ok) {
                                    L.i("enabling bluetooth");
                                } else {
                                    L.e("btAdapter.enable() return false");
                                }
                            } else {
                                L.e("Unexpected state after STATE_OFF delay");
                            }
                        }
                    }, 1000);
                    break;
                case BluetoothAdapter.STATE_ON:
                    L.i("onReceive STATE_ON");
                    synchronized (mMustLock) {
                        // Any STATE_ON ends the toggle, including an enable done elsewhere, and
                        // the receiver then removes itself.
                        mMustLock.isToggling = false;
                    }
                    unregister();
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    L.i("onReceive STATE_TURNING_ON");
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    L.i("onReceive STATE_TURNING_OFF");
                    break;
                default:
                    L.e("onReceive UNKNWON_STATE", state);
                    break;
            }

        }
    };
}
