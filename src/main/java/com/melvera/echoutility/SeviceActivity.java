/*
 * Base Android activity that binds to a main service through MainServiceConnection and turns its
 * local broadcasts into calls on abstract hooks that subclasses implement. onCreate builds the
 * connection and routes its connect and disconnect events to onMainServiceConnected and
 * onMainServiceDisconnected. It then registers one BroadcastReceiver for a fixed set of action
 * strings, and onDestroy later unbinds and unregisters it. Each received action is unpacked from
 * its extras and passed to the matching hook; sensor actions first resolve a SensorConnection from
 * a "ConnectionParams" string extra. The other methods pass commands and queries to the
 * connection, doing nothing or returning false, null or an empty list when it is absent.
 */
package com.melvera.echoutility;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import com.melvera.utility.service.MainServiceConnection;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.EchoFitAlarms;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;

import java.util.ArrayList;
import java.util.Collection;

public   abstract class SeviceActivity extends Activity {

	/**
	 * Shared by every instance; all log calls in the receiver and the lookup helper go through it.
	 */
	private static final Logger L = new Logger(SeviceActivity.class);

	/**
	 * Assigned only in onCreate, so it is null before that point; this is why every helper below
	 * checks it before use.
	 */
	private MainServiceConnection 			mMainServiceConnection;
	/**
	 * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
	 */
	private BroadcastReceiver 				mBroadcastReceiver;
	public int DateFormat;
	public int TimeFormat;
	public int StartDay;
	public int WatchFace;
	public boolean DisInvert;
	/**
	 * Filled by the INTENT_DEVICE_INFO branch just before onDeviceInfo is called, so a subclass
	 * can read them later without keeping its own copies.
	 */
	public String Device_Name, Serial_no, Soft_ver;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The anonymous observer only forwards to the activity's abstract hooks, so subclasses
		// react to binding without seeing MainServiceConnection.Observer.
		mMainServiceConnection = new MainServiceConnection(this, new MainServiceConnection.Observer() {
			
			@Override
			public void onMainServiceDisconnected() {
				SeviceActivity.this.onMainServiceDisconnected();
			}
			
			@Override
			public void onMainServiceConnected() {
				SeviceActivity.this.onMainServiceConnected();
			}
		});
		
		// An action reaches onReceive only if it is added here; a new branch in the receiver also
		// needs a matching addAction line, or it never runs.
		IntentFilter intentFilter = new IntentFilter();
		
		
		intentFilter.addAction("INTENT_ON_SENSOR_CONNECTION_STATE_CHANGED");
		intentFilter.addAction("INTENT_ON_SENSOR_FIRMWARE_UPGRADE_REQUIRED");
		intentFilter.addAction("INTENT_ON_FIRMWARE_DOWNLOAD_PROGRESS_CHANGED");
		intentFilter.addAction("INTENT_ON_FIRMWARE_FLASH_PROGRESS_CHANGED");
		intentFilter.addAction("INTENT_ON_FIRMWARE_UPGRADE_FAILED");
		intentFilter.addAction("INTENT_ON_SPINDOWN_RESULT");
		intentFilter.addAction("INTENT_DEVICE_INFO");
		intentFilter.addAction("INTENT_FOUND_ECHO");
		intentFilter.addAction("INTENT_ON_CON_END");
		intentFilter.addAction("INTENT_ON_OPTION");
		intentFilter.addAction("INTENT_ON_INVERT");
		intentFilter.addAction("INTENT_ON_FOUND_HRM");
		intentFilter.addAction("INTENT_ON_USERPROFILE");
		intentFilter.addAction("INTENT_ON_GOAL");		
		intentFilter.addAction("INTENT_ON_ALARM");

		intentFilter.addAction("INTENT_ON_DIS_UNIT");
		intentFilter.addAction("INTENT_ON_MOBILE");
		
		intentFilter.addAction("INTENT_ON_ACCEPT");
		intentFilter.addAction("INTENT_ON_REJECT");
		

		mBroadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// The else-if chain runs at most one branch per broadcast; an action that matches
				// no branch is ignored silently.
				final String action = intent.getAction();										

				if (action.equals("INTENT_ON_SENSOR_CONNECTION_STATE_CHANGED")) {
					// A sensor connection’s state has changed.

					SensorConnection sensorConnection = getSensorConnectionFromIntent(intent);

					// If the connection cannot be resolved, the hook is skipped and only an error
					// is logged, so hooks never receive a null SensorConnection.
					if (sensorConnection != null) {

						onSensorConnectionStateChanged(sensorConnection);

					} else {
						L.e("onReceive", action, "getSensorConnectionFromIntent() return null");
					}
				} else if (action.equals("INTENT_ON_SENSOR_FIRMWARE_UPGRADE_REQUIRED")) {
					// An attached sensor requires firmware to be upgraded for current activity.

					SensorConnection sensorConnection = getSensorConnectionFromIntent(intent);

					if (sensorConnection != null) {

						onFirmwareUpdateRequired(sensorConnection);

					} else {
						L.e("onReceive", action, "getSensorConnectionFromIntent() return null");
					}
				} else if (action.equals("INTENT_ON_FIRMWARE_DOWNLOAD_PROGRESS_CHANGED")) {
					// The firmware upgrade progress changed.

					SensorConnection sensorConnection = getSensorConnectionFromIntent(intent);

					if (sensorConnection != null) {

						onFirmwareDownloadProgressChanged( sensorConnection);

					} else {
						L.e("onReceive", action, "getSensorConnectionFromIntent() return null");
					}
				} else if (action.equals("INTENT_ON_FIRMWARE_FLASH_PROGRESS_CHANGED")) {
					// The sensor’s firmware flashing progress changed.

					SensorConnection sensorConnection = getSensorConnectionFromIntent(intent);
					// The "Complete" flag is read before the null check, so onFirmwareFlashDone
					// still fires when the SensorConnection cannot be resolved. When both apply,
					// it runs before onFirmwareFlashProgressChanged.
					boolean flash_done=intent.getBooleanExtra("Complete", false);
				
						if(flash_done)
						{
							onFirmwareFlashDone();
						}
					

					if (sensorConnection != null) {

						onFirmwareFlashProgressChanged(sensorConnection);

					} else {
						L.e("onReceive", action, "getSensorConnectionFromIntent() return null");
					}
				} else if (action.equals("INTENT_ON_FIRMWARE_UPGRADE_FAILED")) {
					// The firmware upgrade has failed.

					SensorConnection sensorConnection = getSensorConnectionFromIntent(intent);

					if (sensorConnection != null) {

						onFirmwareUpgradeFailed(sensorConnection);

					} else {
						L.e("onReceive", action, "getSensorConnectionFromIntent() return null");
					}
				} else if (action.equals("INTENT_ON_SPINDOWN_RESULT")) {
					// A sensor performed a spindown.

					float spindownTime = intent.getFloatExtra("spindownTime", -1);
					float spindownTemperature = intent.getFloatExtra("spindownTemperature", -1);
					int spindownOffset = intent.getIntExtra("spindownOffset", -1);

					// Missing extras arrive as -1, for example a broadcast without spindownOffset
					// yields onSpinDownResult(t, temp, -1).
					onSpinDownResult(spindownTime, spindownTemperature, spindownOffset);
				}  else if(action.equals("INTENT_DEVICE_INFO")){
					final Bundle bundle = intent.getExtras();				
					// Type_Info picks the field: "1" stores DEVICE NAME, "2" SERIAL_NUM and "3"
					// SOFT_VER. For example, Type_Info "2" sets Serial_no and calls
					// onDeviceInfo(2, Serial_no). A null or any other value stores nothing and
					// calls no hook.
					String temp_no=bundle.getString("Type_Info");
					if(temp_no!=null){
						if(temp_no.equals("1")){
							Device_Name=bundle.getString("DEVICE NAME");
							L.i("Device_Name="+Device_Name);
							onDeviceInfo(1,Device_Name);
						}			
						else if(temp_no.equals("2")){
							Serial_no=bundle.getString("SERIAL_NUM");
							onDeviceInfo(2,Serial_no);	
						}
						else if(temp_no.equals("3")) {
							Soft_ver=bundle.getString("SOFT_VER");
							onDeviceInfo(3,Soft_ver);							
						}						
					}					
				}
 				else if(action.equals("INTENT_ON_ACCEPT"))
				{
 					onConAccept();
				}
				else if(action.equals("INTENT_ON_REJECT"))
				{
					onConReject();
				}
				else if(action.equals("INTENT_ON_ALARM"))
				{
					final Bundle bundle = intent.getExtras();
					@SuppressWarnings("unchecked")
					ArrayList<EchoFitAlarms.Alarm>listobj= (ArrayList<EchoFitAlarms.Alarm>) bundle.getSerializable("Alarm");
					int count=bundle.getInt("MaxCount");
					onGetAlarm(listobj,count);
				}

				else if(action.equals("INTENT_ON_USERPROFILE"))
				{
					final Bundle bundle = intent.getExtras();
					// Bundle getters return 0 for absent keys, so a partial profile broadcast
					// still calls onUserProfile with zeros in the missing slots.
					float temp_height=bundle.getFloat("u_height");
					float temp_weight=bundle.getFloat("u_weight");
					int temp_sex=bundle.getInt("sex");
					int temp_year=bundle.getInt("u_year");
					int temp_month=bundle.getInt("u_month");
					int temp_day=bundle.getInt("u_day");
					onUserProfile(temp_height,temp_weight,temp_sex,temp_year,temp_month,temp_day);
				}
 				else if(action.equals("INTENT_ON_MOBILE"))
				{					
					// A missing "Prefer" key reads as false.
					boolean m_prefer=intent.getExtras().getBoolean("Prefer");
					onMobilePrefer(m_prefer);					
				}
				else if(action.equals("INTENT_ON_GOAL"))
				{
					final Bundle bundle = intent.getExtras();
					float temp_sleep=bundle.getFloat("sleep_goal");
					int temp_calroies=bundle.getInt("Calroies_goal");
					int temp_distance=bundle.getInt("distance_goal");
					int temp_step=bundle.getInt("step_goal");
					// The extras are read as sleep, calories, distance, step, but passed in the
					// hook's order: step, distance, calories, sleep.
					onGoal(temp_step,temp_distance,temp_calroies,temp_sleep);									}
				else if(action.equals("INTENT_FOUND_ECHO"))
				{
					onFoundEcho();
				}
				else if(action.equals("INTENT_ON_CON_END"))
				{
					onConLoadComplete();
				}
				else if(action.equals("INTENT_ON_OPTION"))
				{
					// Each of the four display options defaults to 0 when its extra is absent.
					onOptionReceive(intent.getIntExtra("DateFormat", 0), intent.getIntExtra("TimeFormat", 0), 
						 intent.getIntExtra("StartDay", 0), intent.getIntExtra("WatchFace", 0));
				}
				else if(action.equals("INTENT_ON_DIS_UNIT"))
				{
					boolean disUnit;
					final Bundle bundle = intent.getExtras();
					// A missing "dis_unit" key reads as false.
					disUnit=bundle.getBoolean("dis_unit");
					onDisUnit(disUnit);
				}
				else if(action.equals("INTENT_ON_INVERT"))
				{					
					L.i("Receive the invert222");
					// A missing "Invert" extra is treated as false.
					onColorReceived(intent.getBooleanExtra("Invert",false));
				}
				else if (action.equals("INTENT_ON_FOUND_HRM")) {
                    onFoundHRM();
                }
				
				
				

			}
		};				
		
		
		// Registered with LocalBroadcastManager, so only broadcasts sent through the same manager
		// inside this app's process reach the receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);

		// Keeps the display on for as long as this activity's window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Unlike the other broadcast hooks, this one is not abstract; subclasses that ignore spindown
	 * results need not override it.
	 */
	protected void onSpinDownResult(float spindownTime, float spindownTemperature, int spindownOffset) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// onCreate always assigns the connection, so this call does not null-check it. The
		// receiver is unregistered right after, so no hook runs once the activity is destroyed.
		mMainServiceConnection.unbind();
		

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		
	}

	// Util methods
	
	/**
	 * @return <B>true</B> if the main service is bound.
	 */
	protected boolean isBound() {
		// Reports false before onCreate, so callers can query it at any time.
		return mMainServiceConnection != null ? mMainServiceConnection.isBound() : false;
	}

	/**
	 * Request the MainService to start discovering possible connections.
	 * 
	 * @return A DiscoveryResult if discovery was successfully started.
	 */
	protected DiscoveryResult startDiscovery() {
		// Returns null with no connection, the same value the doc comment uses for a discovery
		// that did not start.
		return mMainServiceConnection != null ? mMainServiceConnection.startDiscovery() : null;
	}

	/**
	 * Request the MainService to stop a discovery in progress.
	 */
	protected void stopDiscovery() {
		if (mMainServiceConnection != null) {
			mMainServiceConnection.stopDiscovery();
		}
	}

	/**
	 * @return true if the main service is discovering connections
	 */
	protected boolean isDiscovering() {
		return mMainServiceConnection != null ? mMainServiceConnection.isDiscovering() : false;
	}

	
	/**
	 * The four enum values go to the service unchanged; nothing is sent when the connection is
	 * absent.
	 */
	public void SetDisplayCon(final DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat, final DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat, final DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek dayOfWeek, final DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchFaceStyle)
	{
		if (mMainServiceConnection != null) {
			mMainServiceConnection.DisplayOptionSetup(dateFormat, timeFormat,  dayOfWeek,  watchFaceStyle);
		}
	}
	
	/**
	 * Passes the profile values through in the same order that onUserProfile later receives them.
	 */
	public void SetUserProfile(final float height, final float weight, final int sex,int year,int month,int day)
	{
		if (mMainServiceConnection != null) {
			mMainServiceConnection.SetUserProfile(height,weight,sex,year,month,day);
		}
	}
	
	public void SetDisUnit(final boolean disUnit)
	{
		if (mMainServiceConnection != null) {
			mMainServiceConnection.SetDisUnit(disUnit);
		}
	}
	
	public void SetMobilePrefer(final boolean prefer)
	{
		if (mMainServiceConnection != null) {
			mMainServiceConnection.SetMobilePreference(prefer);
		}
	}
	/**
	 * Hands the alarm list to the service connection; with no connection the call is dropped
	 * without notice.
	 */
	public void SetAlarm(final ArrayList<EchoFitAlarms.Alarm> alarms)
	{
		if (mMainServiceConnection != null) {
			mMainServiceConnection.SetAlarm(alarms);
		}
	}
	
	/**
	 * Passes the caller's list to the service connection. Alarm data read back from the device
	 * arrives through the INTENT_ON_ALARM branch and onGetAlarm.
	 */
	public void GetServiceAlarm(final ArrayList<EchoFitAlarms.Alarm> alarms)
	{
		L.i("Call this for now1!");
		if (mMainServiceConnection != null) {
			L.i("Call this for now!");
			mMainServiceConnection.GetServiceAlarm(alarms);
		}
	}
		
	/**
	 * Same argument order as onGoal: step, distance, calories, sleep.
	 */
	public void SetUserGoal(final int step,final int distance, final int calroies,final float sleep)
	{
		if (mMainServiceConnection != null) {
			mMainServiceConnection.SetUserGoals(step,distance,calroies,sleep);;
		}
	}
	
	public void SetDisInvert(final boolean invert)
	{
		if (mMainServiceConnection != null) {
			mMainServiceConnection.DisplaySetDisInvert(invert);;
		}
	}
	/**
	 * This and the two queries below answer false when no connection object exists.
	 */
	public boolean isBoiseYN()
	{
		return mMainServiceConnection != null ? mMainServiceConnection.IsBoiseY() : false;
	}

    public boolean isSetupWiz()
    {
        return mMainServiceConnection != null ? mMainServiceConnection.IsSetupWiz() : false;
    }
	
    public boolean isNewServiceYN()
    {
        return mMainServiceConnection != null ? mMainServiceConnection.IsNewServiceY() : false;
    }
    
    /**
     * Switches heart-rate monitoring through the service; when a monitor is found, the receiver
     * calls onFoundHRM.
     */
    public void SetHREnable(boolean enabled)
    {
        if (mMainServiceConnection != null) {
            mMainServiceConnection.EnableHRM(enabled);
        }
    }
	
	// Implement these
	
	/**
	 * Called when the main service has connected.
	 */
	abstract protected void onMainServiceConnected();
	
	/**
	 * Called when the main service has disconnected.
	 */
	abstract protected void onMainServiceDisconnected();

	// Sensor connections

	/**
	 * @return A list of ConnectionParams of discovered sensors, empty if the service connection is missing.
	 */
	public Collection<ConnectionParams> getDiscoveredConnectionParams() {
		// Returns a new empty list instead of null, so callers can iterate without a null check.
		return mMainServiceConnection != null ? mMainServiceConnection.getDiscoveredConnectionParams() : new ArrayList<ConnectionParams>();
	}

	/**
	 * @param connectionParams 
	 * @return the cached SensorConnection for the connectionParams or null if none found.
	 */
	public SensorConnection getSensorConnection(final ConnectionParams connectionParams) {
		// Lookup only, returning what the service connection already has for these params, or
		// null.
		return mMainServiceConnection != null ? mMainServiceConnection.getSensorConnection(connectionParams) : null;
	}

	/**
	 * Ask the MainService for a SensorConnection for connectionParams.
	 * 
	 * @param connectionParams 
	 * @return the SensorConnection for the connectionParams, or null if there is none yet.
	 */
	public SensorConnection requestSensorConnection(final ConnectionParams connectionParams) {
		return mMainServiceConnection != null ? mMainServiceConnection.requestSensorConnection(connectionParams) : null;
	}

	/**
	 * Disconnect from all SensorConnections.
	 */
	public void disconnectAll() {
		// No-op when the connection is absent.
		if (mMainServiceConnection != null) {
			mMainServiceConnection.disconnectAll();
		}
	}

	/**
	 * Extract the relevant SensorConnection from intent.
	 * 
	 * @param intent 
	 * @return The relevant SensorConnection according to the intent or null.
	 */
	private SensorConnection getSensorConnectionFromIntent(final Intent intent) {
		// Remains null unless both the params parse and the lookup succeeds, and each failure path
		// logs its own error.
		SensorConnection sensorConnection = null;

		// search for the relevant SensorConnection

		final ConnectionParams connectionParams = ConnectionParams.fromString(intent.getStringExtra("ConnectionParams"));

		if (connectionParams != null) {

			// Resolves through getSensorConnection above, so it also yields null while the service
			// connection is absent.
			sensorConnection = getSensorConnection(connectionParams);

			if (sensorConnection == null) {

				L.e("getSensorConnection", "failed to find SensorConnection for", connectionParams);

			}
		} else {
			L.e("getSensorConnection", "failed to extract ConnectionParams");		
		} 

		return sensorConnection;
	}

	/**
	 * Convenience method to call upgradeFirmware  of firmwareFile.
	 *
	 * @param firmwareFile
	 */
	public void upgradeFirmware(final SensorConnection sensorConnection2Upgrade, final String firmwareFile)
	{
		// Forwards the connection and file path. Progress, completion and failure come back as the
		// firmware broadcasts handled in onCreate.
		if (mMainServiceConnection != null) {
			mMainServiceConnection.upgradeFirmware(sensorConnection2Upgrade, firmwareFile);
		}
	}
	/**
	 * Start the spindown test for sensorConnection.
	 * @param sensorConnection 
	 * @return FALSE if the spindown could not be started.
	 */
	protected boolean startSpindown(final SensorConnection sensorConnection) {
		// Results are delivered later through INTENT_ON_SPINDOWN_RESULT and onSpinDownResult, not
		// through this return value.
		return mMainServiceConnection != null ? 
				mMainServiceConnection.startSpindown(sensorConnection) : 
					false;
	}	
	
	/**
	 * Overload with no params, passed straight to the connection's own no-argument lookup.
	 */
	public SensorConnection getSensorConnection() {
		return mMainServiceConnection != null ? 
				mMainServiceConnection.getSensorConnection() : 
					null;
	}

	protected Collection<SensorConnection> getSensorConnections() {
		// Like getDiscoveredConnectionParams, gives an empty list when there is no connection.
		return mMainServiceConnection != null ? mMainServiceConnection.getSensorConnections() : new ArrayList<SensorConnection>();
	}

	/**
	 * To persist a string.
	 * 
	 * @param key A key identifying the setting.
	 * @param value The value to set.
	 */
	protected void saveString(final String key, final String value) {
		// Activity.getPreferences uses a file named after the activity's class, so each subclass
		// has its own store. commit writes synchronously before returning.
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPreferences.edit();			
		editor.putString(key, value);						
		editor.commit();
	}

	/**
	 * To load a persisted string.
	 * 
	 * @param key A key identifying the setting.
	 * @param defaultValue The value to return if the key is not found.
	 * @return The loaded value or defaultValue. 
	 */
	protected String loadString(final String key, final String defaultValue) {
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		// Reads from the same per-activity file that saveString writes.
		return sharedPreferences.getString(key, defaultValue);
	}

	/**
	 * A sensor connection’s state has changed.
	 */
	abstract protected void onSensorConnectionStateChanged(final SensorConnection sensorConnection);
	
	/**
	 * An attached sensor requires firmware to be upgraded for current activity.
	 */
	abstract protected void onFirmwareUpdateRequired(final SensorConnection sensorConnection);
	
	/**
	 * The firmware upgrade progress changed.
	 */	
	abstract protected void onFirmwareDownloadProgressChanged(final SensorConnection sensorConnection);

	/**
	 * The sensor’s firmware flashing progress changed.
	 */	
	abstract protected void onFirmwareFlashProgressChanged(final SensorConnection sensorConnection);

	/**
	 * firmware flashing progress changed completely.
	 */	
	abstract protected void onFirmwareFlashDone();

	/**
	 * The firmware upgrade has failed.
	 */	
	abstract protected void onFirmwareUpgradeFailed(final SensorConnection sensorConnection);	
	
	
	/**
	 * type is 1, 2 or 3 for device name, serial number or software version, matching the Type_Info
	 * values.
	 */
	abstract protected void onDeviceInfo(int type, String string);
	
	abstract protected void onReceiveDeviceInfo();
	
	/**
	 * Called with no data for INTENT_ON_ACCEPT; onConReject below does the same for
	 * INTENT_ON_REJECT.
	 */
	abstract protected void onConAccept();
	
	abstract protected void onConReject();
	
	/**
	 * Values arrive straight from Bundle getters, so any absent field is 0.
	 */
	abstract protected void onUserProfile(final float height, final float weight, final int sex,int year,int month,int day);
	
	abstract protected void onGoal(final int step,final int distance, final int calroies,final float sleep);
	
	/**
	 * Called with no data when INTENT_FOUND_ECHO is received.
	 */
	abstract protected void onFoundEcho();
	
		
	/**
	 * count is the MaxCount extra, 0 if absent.
	 */
	abstract protected void onGetAlarm(final ArrayList<EchoFitAlarms.Alarm> list,int count);
	
	/**
	 * Called with no data for INTENT_ON_CON_END.
	 */
	abstract protected void onConLoadComplete();
	
	/**
	 * Receives the DateFormat, TimeFormat, StartDay and WatchFace extras in that order, each 0 if
	 * missing.
	 */
	abstract protected void onOptionReceive(int dateFormat,int time,int day,int watch);
	
	/**
	 * Receives the "dis_unit" flag.
	 */
	abstract protected void onDisUnit(boolean withkm);
	
	/**
	 * Receives the "Invert" extra from INTENT_ON_INVERT.
	 */
	abstract protected void onColorReceived(boolean invert);
	
	/**
	 * Receives the "Prefer" flag from INTENT_ON_MOBILE.
	 */
	abstract protected void onMobilePrefer(boolean prefer);
    
    abstract protected void onFoundHRM();
	
	
	/**
	 * Passes the upgrade handle back to the service connection; nothing happens when the
	 * connection is absent.
	 */
	public void cancelFirmwareUpgrade(final FirmwareUpgrade firmwareUpgrade) {
		if (mMainServiceConnection != null) {
			mMainServiceConnection.cancelFirmwareUpgrade(firmwareUpgrade);
		}
	}	
	
	
}
