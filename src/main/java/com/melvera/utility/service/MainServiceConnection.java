/*
 * Binds to MainService as soon as it is constructed and then passes the app's calls on to that
 * service. The bound instance lives in an AtomicReference that is set and cleared only by the
 * ServiceConnection callbacks, and the Observer is told after each change. Most public methods
 * read that reference once and forward the call. When nothing is bound, void calls do nothing and
 * other calls return null, false or an empty list. Callers should wait for onMainServiceConnected
 * before they expect a call to reach the service, and should call unbind when done.
 */
package com.melvera.utility.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.EchoFitAlarms;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

public class MainServiceConnection
{
    private final static Logger		L	= new Logger(MainServiceConnection.class);
    
    /**
     * Null until onServiceConnected runs and null again after onServiceDisconnected.
     * AtomicReference makes a set from the callback thread visible to callers on other threads.
     */
    private final AtomicReference<MainService>	mMainService	= new AtomicReference<MainService>(null);
    
    private final Context			mContext;
    private final Observer			mObserver;
    
    /**
     * Binding is asynchronous, so the service is still null when the constructor returns, and
     * every forwarding method takes its unbound path until the observer hears
     * onMainServiceConnected.
     */
    public MainServiceConnection(final Context context, final Observer observer)
    {
        mContext = context;
        mObserver = observer;
        
        Intent intent = new Intent(mContext, MainService.class);
		// BIND_AUTO_CREATE creates the service if it is not running and keeps it alive for as long
		// as this binding holds.
		context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

    }
    
    /**
     * Releases the single binding made in the constructor. Android throws IllegalArgumentException
     * if a connection is unbound that is no longer bound, so call this once.
     */
    public void unbind()
    {
    	mContext.unbindService(mServiceConnection);
    }
    
    /**
     * Bound here needs more than a connected service: the service must also report a non-null
     * hardware connector. A connected service without one still gives false.
     */
    public boolean isBound()
    {
    	return mMainService.get() != null && mMainService.get().getHardwareConnector() != null;
    }
    
    /**
     * Returns null when unbound, so the caller must null-check the result before using it.
     */
    public DiscoveryResult startDiscovery()
    {
        // Reading the reference once into a local means a disconnect between the null check and
        // the call cannot turn into a NullPointerException. The other forwarding methods use the
        // same pattern.
        final MainService mainService = mMainService.get();
        if (mainService != null)
        {
            return mainService.startDiscovery();
        }
        return null;
    }
    
    public void stopDiscovery()
    {
        final MainService mainService = mMainService.get();
        if (mainService != null)
        {
            mainService.stopDiscovery();
        }
    }
    public void SetUserProfile(float height, float weight, int sex, int year, int month, int day) 
    {

        final MainService mainService = mMainService.get();
        if (mainService != null)
        {
            mainService.SetUserProfile(height, weight, sex, year, month, day);
        }
    }
    /**
     * The caller's list is handed to the service as is. When unbound it is left untouched.
     */
    public void GetServiceAlarm(ArrayList<EchoFitAlarms.Alarm> list) {
    	L.i("CAll Call2");
    	final MainService mainService = mMainService.get();
    	if(mainService !=null) {
    		L.i("CAll Call");
    		mainService.GetAlarmList(list);
    	}
    }
    public void SetDisUnit(boolean m) 
    {
        final MainService mainService = mMainService.get();
        if (mainService != null)
        {
            mainService.SetDistanceUnit(m);
        }
    }
    public void SetAlarm(ArrayList<EchoFitAlarms.Alarm> newlist) {
    	final MainService mainService = mMainService.get();
    	if(mainService !=null) {
    		mainService.SetAlarm(newlist);
    	}
    }
    public void SetUserGoals(int Step, int Distance, int Calroies, float Sleep) {

        final MainService mainService = mMainService.get();
        if (mainService != null) {
            mainService.SetUserGoal(Step, Distance, Calroies, Sleep);
        }
    }

    public void SetMobilePreference(boolean preference) {

        final MainService mainService = mMainService.get();
        if (mainService != null)
        {
            mainService.SetMobilePreference(preference);
        }
    }
    public boolean isDiscovering()
    {
        final MainService mainService = mMainService.get();
        if (mainService != null)
        {
            return mainService.isDiscovering();
        }
        return false;
    }
    
    /**
     * When unbound this returns a new empty list rather than null, so callers can iterate without
     * a check.
     */
    public Collection<ConnectionParams> getDiscoveredConnectionParams()
    {
        final MainService mainService = mMainService.get();
        if (mainService != null)
        {
            return mainService.getDiscoveredConnectionParams();
        }
        return new ArrayList<ConnectionParams>();
    }
    
    public SensorConnection getSensorConnection(ConnectionParams connectionParams)
    {
        final MainService mainService = mMainService.get();
        if (mainService != null)
        {
            return mainService.getSensorConnection(connectionParams);
        }
        return null;
    }
    
    /**
     * Null means either that nothing is bound or that the service itself returned null; the caller
     * cannot tell which.
     */
    public SensorConnection requestSensorConnection(ConnectionParams connectionParams)
    {
        final MainService mainService = mMainService.get();
        if (mainService != null)
        {
            return mainService.requestSensorConnection(connectionParams);
        }
        return null;
    }
    
    public void disconnectAll()
    {
        final MainService mainService = mMainService.get();
        if (mainService != null)
        {
            mainService.disconnectAll();
        }
    }
    
    public void upgradeFirmware(SensorConnection sensorConnection, String path)
    {
        final MainService mainService = mMainService.get();
        if (mainService != null)
        {
            mainService.upgradeFirmware(sensorConnection, path);
        }
    }
    /**
     * False covers both the unbound case and a false from the service.
     */
    public boolean startSpindown(SensorConnection sensorCnx) 
    {
        final MainService mainService = mMainService.get();
        if (mainService != null)
        {
            return mainService.startSpindown(sensorCnx);
        }
        return false;
    }
    public void EnableHRM(boolean check) {
    	final MainService mainService = mMainService.get();
    	if(mainService !=null) {
    		mainService.EnableHRM(check);
    	}
    }
    /**
     * Defaults to false when unbound; IsNewServiceY and IsSetupWiz follow the same rule.
     */
    public boolean IsBoiseY() {
    	boolean value = false;
    	final MainService mainService = mMainService.get();
    	if(mainService !=null) {
    		value = mainService.IsBoise();
    	}
    	return value;
    }
    public boolean IsNewServiceY() {
    	boolean value = false;
    	final MainService mainService = mMainService.get();
    	if(mainService !=null) {
    		value = mainService.IsNewService();
    	}
    	return value;
    }
    public boolean IsSetupWiz() {
    	boolean value = false;
    	final MainService mainService = mMainService.get();
    	if(mainService !=null) {
    		value = mainService.IsSetupWiz();
    	}
    	return value;
    }
    /**
     * As with getDiscoveredConnectionParams, unbound gives an empty list, never null.
     */
    public Collection<SensorConnection> getSensorConnections()
    {
        final MainService mainService = mMainService.get();
        if (mainService != null)
        {
            return mainService.getSensorConnections();
        }
        return new ArrayList<SensorConnection>();
    }
    
    public void cancelFirmwareUpgrade(FirmwareUpgrade capability)
    {
        final MainService mainService = mMainService.get();
        if (mainService != null)
        {
            mainService.cancelFirmwareUpgrade(capability);
        }
    }
    public void DisplayOptionSetup(DCPR_DateDisplayOptionsPacket.DisplayDateFormat date, DCPR_DateDisplayOptionsPacket.DisplayTimeFormat time ,DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek day ,DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle style) {
    	final MainService mainService = mMainService.get();
        if (mainService != null)
        {
        	mainService.SetupOption(date, time, day, style);
        }
    }
    public void DisplaySetDisInvert(boolean a) {
    	final MainService mainService = mMainService.get();
    	if(mainService!=null) {
    		mainService.SetupDisplayInvert(a);
    	}
    }
    /**
     * The two log lines record which branch ran, showing whether a null result came from being
     * unbound.
     */
    public SensorConnection getSensorConnection()
    {
        final MainService mainService = mMainService.get();
        if (mainService != null)
        {
        	L.i("Connection got");
            return mainService.getSensorConnection();
        }
        L.i("Null 123");
        return null;
    }
    /**
     * Instance field initializers run before the constructor body, so this object already exists
     * when the constructor passes it to bindService.
     */
    private final ServiceConnection	mServiceConnection	= new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            // The cast assumes MainService hands back its own MainServiceBinder; any other binder
            // type throws ClassCastException here.
            MainService.MainServiceBinder mainServiceBinder = (MainService.MainServiceBinder) binder;
            MainService mainService = mainServiceBinder.getService();
            // The reference is stored before the observer is notified, so calls the observer makes
            // from inside onMainServiceConnected already reach the service.
            mMainService.set(mainService);
            mObserver.onMainServiceConnected();
        }
        
        @Override
        public void onServiceDisconnected(final ComponentName className)
        {
            // Cleared before the observer is notified, so calls made from
            // onMainServiceDisconnected get the unbound defaults.
            mMainService.set(null);
            L.i("Service Disconnected...");
            mObserver.onMainServiceDisconnected();
        }
    };
    
    /**
     * Android calls ServiceConnection callbacks on the main thread, so these methods run there
     * too.
     */
    public interface Observer
    {
        public void onMainServiceConnected();
        
        public void onMainServiceDisconnected();
    }
}
