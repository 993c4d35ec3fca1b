/*
 * A SeviceActivity that is also its own click listener, with every callback body empty.
 * Connection, firmware, device-info, profile, goal, option and alarm events dispatched by
 * SeviceActivity reach these overrides and are dropped. Clicks routed to onClick are dropped the
 * same way, so this screen changes no state in response to any of them.
 */
package com.melvera.echoutility;

import android.view.View;

import com.ralrevio.connector.capabilities.EchoFitAlarms;
import com.ralrevio.connector.conn.connections.SensorConnection;

import java.util.ArrayList;

public class EntryActivity extends SeviceActivity implements View.OnClickListener
{

	/**
	 * Empty, so clicks delivered to this listener do nothing.
	 */
	@Override
	public void onClick(View view) {}

	@Override
	protected void onFirmwareUpgradeFailed(SensorConnection sensorConnection) {}

	@Override
	protected void onFirmwareFlashProgressChanged(SensorConnection sensorConnection) {}

	@Override
	protected void onFirmwareDownloadProgressChanged(SensorConnection sensorConnection) {}

	@Override
	protected void onFirmwareUpdateRequired(SensorConnection sensorConnection) {}

	@Override
	protected void onSensorConnectionStateChanged(SensorConnection sensorConnection) {}

	@Override
	protected void onMainServiceDisconnected() {}

	@Override
	protected void onMainServiceConnected() {}

	@Override
	protected void onReceiveDeviceInfo()
	{
		 
	}

	@Override
	protected void onFoundEcho() 
	{
		 
	}

	@Override
	protected void onConLoadComplete() {
		 
	}

	@Override
	protected void onFirmwareFlashDone() {
		 
	}

	@Override
	protected void onOptionReceive(int accelerometer ,
									int disunit,
									int colorIndex ,
									int unitSystem) 
	{
		 
	}

	@Override
	protected void onDeviceInfo(int infoType, String infoValue)
	{
		 
	}

	@Override
	protected void onColorReceived(boolean mColorReceived)
	{
		 
	}

	@Override
	protected void onFoundHRM() 
	{
		 
	}

	@Override
	protected void onUserProfile(float userHeight,
								 float userWeight,
								 int sex,
								 int birthdayyear,
								 int birthdaymonth,
								 int birthdayday)
	{
		 
	}

	@Override
	protected void onGoal(int stepgoal,
						  int disgoal,
						  int coloriegoal,
						  float sleephgoal)  
	{
		 
	}

	/**
	 * The alarm list and count delivered here are not stored or shown.
	 */
	@Override
	protected void onGetAlarm( ArrayList<EchoFitAlarms.Alarm> mAlarm, int AlarmCount)
	{
		 
	}
	
	@Override
	protected void onDisUnit(boolean disunit) 
	{
		 
	}

	@Override
	protected void onMobilePrefer(boolean mobilePrefer) 
	{
		 
	}
	 
	@Override
	protected void onConAccept()
	{
		 
	}
	
	@Override
	protected void onConReject()
	{
		 
	}
}
