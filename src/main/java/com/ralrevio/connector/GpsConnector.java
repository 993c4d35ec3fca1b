/*
 * Supplies GPS speed readings through SpeedProvider. After start registers mLocationListener, each
 * fix is turned into a Data holding the receipt time, the fix's own time and its speed; it is
 * stored as the latest reading for getSpeedData and passed to notifyGpsSpeedData. MustLock groups
 * the listener set, latest reading and started flag, and every read or write of them happens while
 * holding mMustLock. Listener callbacks are posted through mCallbackHandler rather than run inside
 * the location callback.
 */
package com.ralrevio.connector;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.SpeedProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GpsConnector implements SpeedProvider {
    private static final Logger L = new Logger(GpsConnector.class);

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * listener callbacks run on that thread.
     */
    private final Handler mCallbackHandler = new Handler();

    private Context mContext;

    private static class MustLock {
        final Set<Listener> gpsSpeedListeners = new HashSet<Listener>();
        Data gpsSpeedData;
        boolean started;
    }

    private final MustLock mMustLock = new MustLock();

    LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            L.d("onLocationChanged", location);
            synchronized (mMustLock) {
                final long gpsTimeMs = location.getTime();
                final TimeInstant gpsTime = TimeInstant
                        .fromMillisecondsSinceRef(gpsTimeMs);
                final float speedMps = location.getSpeed();
                final Speed gpsSpeed = Speed.fromMetersPerSecond(speedMps);
                // Stores two times: TimeInstant.now() marks when the fix arrived here, gpsTime
                // when the device took it.
                mMustLock.gpsSpeedData = new Data(TimeInstant.now(), gpsTime,
                        gpsSpeed);
                // Called while still holding mMustLock; notifyGpsSpeedData locks it again, which
                // Java's reentrant monitors allow.
                notifyGpsSpeedData(mMustLock.gpsSpeedData);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    public GpsConnector(Context context) {
        mContext = context;
    }

    @Override
    public void addListener(Listener listener) {
        synchronized (mMustLock) {
            synchronized (mMustLock) {
                mMustLock.gpsSpeedListeners.add(listener);
            }
        }
    }

    @Override
    public Data getSpeedData() {
        synchronized (mMustLock) {
            return mMustLock.gpsSpeedData;
        }
    }

    @Override
    public void removeListener(Listener listener) {
        synchronized (mMustLock) {
            mMustLock.gpsSpeedListeners.remove(listener);
        }
    }

    public void start() {
        L.i("start");
        synchronized (mMustLock) {
            // The started flag makes start idempotent, so a second call returns before registering
            // the listener twice; the system call itself runs outside the lock.
            if (mMustLock.started)
                return;
            mMustLock.started = true;
        }

        final LocationManager locationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        // A minimum time of 0 and distance of 0 ask for every update, and this overload delivers
        // them on the calling thread's Looper, so start must run on a thread that has one.
        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 0L, 0.0F, mLocationListener);
    }

    public void stop() {
        L.i("stop");
        synchronized (mMustLock) {
            // Returns early unless started, so stop without start, or a second stop, never calls
            // removeUpdates.
            if (!mMustLock.started)
                return;
            mMustLock.started = false;
        }

        final LocationManager locationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(mLocationListener);
    }

    protected void notifyGpsSpeedData(final Data data) {
        L.d("notifyGpsSpeedData", data);
        final List<Listener> listeners;
        synchronized (mMustLock) {
            // With no listeners nothing is posted, but the reading is still kept as the latest
            // data.
            if (mMustLock.gpsSpeedListeners.isEmpty())
                return;
            // The snapshot lets the callbacks run outside the lock, and listeners added or removed
            // after this point do not change the batch.
            listeners = new ArrayList<Listener>(mMustLock.gpsSpeedListeners);
        }
        // Delivery is asynchronous, so by the time a listener runs, getSpeedData may already hold
        // a newer reading.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onSpeedData(data);
                }
            }
        });
    }
}
