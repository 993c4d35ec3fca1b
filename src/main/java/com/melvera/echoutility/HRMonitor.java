/*
 * Shows the live heart rate from the connected sensor. Once the base activity reports onFoundHRM,
 * the poller starts, and each poll reads the Heartrate capability into the HRNum text view. Back
 * stops the poller, disconnects, turns heart rate off with SetHREnable and finishes; onDestroy
 * also stops the poller. The other base callbacks do nothing here.
 */
package com.melvera.echoutility;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.EchoFitAlarms;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.util.threading.Poller;

import java.util.ArrayList;

public class HRMonitor extends SeviceActivity {
    private static final Logger L = new Logger(HRMonitor.class);
    private static final String TAG1 = "HR";
    
    // Polls the heart rate once per second and shows it
    private Poller mPoller = new Poller(1000) {

        @Override
        protected void onPoll() {
        	SensorConnection sensorConnection = getSensorConnection();
            // A poll with no connection, a dropped link or no Heartrate capability changes
            // nothing, so the last shown value stays on screen.
            if (sensorConnection != null) {
                boolean connected = sensorConnection.isConnected();
                if (connected) {
                	Heartrate heartrate = (Heartrate) sensorConnection.getCurrentCapability(Capability.CapabilityType.Heartrate);
            	    TextView txv = (TextView)findViewById(R.id.HRNum);
                	if(heartrate!=null) {
                		// The bpm value returned by getHeartrateData is shown as text through
                		// String.valueOf.
                		txv.setText(String.valueOf(heartrate.getHeartrateData().getHeartrateBpm()));
                	}
                }
            }           
        }
       
       
    };
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hr);
        L.i("Create and Discovery!");
    }
    
    @Override
    public void onResume() {
  	  super.onResume();
    }
   
    
    @Override
    public void onDestroy(){
    	// Polling is stopped before the base class tears the activity down.
    	mPoller.stop();
    	super.onDestroy();
    }
    
    public void onPause(){
    	super.onPause();
    }
    
    @Override
    public void onBackPressed() {
    	// Polling stops before the connections are disconnected, and heart rate is switched off
    	// before finish.
    	mPoller.stop();
    	disconnectAll();
        SetHREnable(false);
    	finish();
    }
   
    private void refreshView() {
    	  SensorConnection sensorConnection = getSensorConnection();
    	  
          boolean connected = sensorConnection.isConnected();
          Log.d(TAG1, "refreshView()-start");
    	  Heartrate heartrate = (Heartrate) sensorConnection.getCurrentCapability(Capability.CapabilityType.Heartrate);
          boolean heartrateExpected = sensorConnection.getExpectedCapabilities().contains(Capability.CapabilityType.Heartrate);
        
          if(!heartrateExpected&&heartrate==null) {
          }else{
          Log.d(TAG1, "heartrateExpected&heartrate !=NULL");
          if (connected&&heartrate!=null) {
          	Log.d(TAG1, "connected&heartrate !=NULL");
          	TextView txv = (TextView)findViewById(R.id.HRNum);
          	txv.setText(String.valueOf(heartrate.getHeartrateData().getHeartrate()));
          }
          }
      
}

	@Override
	protected void onFirmwareUpgradeFailed(SensorConnection sensorConnection) {
		
	}

	@Override
	protected void onFirmwareFlashProgressChanged(
			SensorConnection sensorConnection) {
		
	}

	@Override
	protected void onConLoadComplete() {
		
	}

	@Override
	protected void onFirmwareDownloadProgressChanged(
			SensorConnection sensorConnection) {
		
	}

	@Override
	protected void onFirmwareUpdateRequired(SensorConnection sensorConnection) {
		
	}

	@Override
	protected void onSensorConnectionStateChanged(
			SensorConnection sensorConnection) {
		
	}

	@Override
	protected void onMainServiceDisconnected() {
		
	}

	@Override
	protected void onMainServiceConnected() {
		
	}

	@Override
	protected void onReceiveDeviceInfo() {
		
	}

	@Override
	protected void onFoundHRM() {
		// This is the only place polling starts, when the base class reports a heart-rate monitor;
		// onDestroy and onBackPressed stop it.
		mPoller.start();
		
	}

	@Override
	protected void onFoundEcho() {
		
	}

	@Override
	protected void onOptionReceive(int arg0, int arg1, int arg2, int arg3) {
		
	}

	@Override
	protected void onColorReceived(boolean arg0) {
		
	}

	@Override
	protected void onFirmwareFlashDone() {
		
	}

	@Override
	protected void onDeviceInfo(int index, String content) {
		
	}

	@Override
	protected void onUserProfile(float height, float weight, int sex,
			int year, int month, int day) {
		
	}

	@Override
	protected void onGoal(int step, int distance, int calroies, float sleep) {
		
	}

	@Override
	protected void onGetAlarm(ArrayList<EchoFitAlarms.Alarm> p, int count) {
		
	}

	@Override
	protected void onDisUnit(boolean p) {
		
	}

	@Override
	protected void onMobilePrefer(boolean arg0) {
		
	}

	@Override
	protected void onConAccept() {
		
	}

	@Override
	protected void onConReject() {
		
	}
}
