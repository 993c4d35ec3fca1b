/*
 * Runs the app's start screen: it starts Bluetooth discovery for an Echo device or a heart-rate
 * monitor, animates a connecting indicator, shows configuration-load progress, and passes the
 * gathered device data to the next screen. Connection events arrive through the callbacks
 * overridden from SeviceActivity, and each callback fills some of this activity's fields. Tapping
 * the device item starts the shared mPoller. onConAccept sets FEcho, which switches the poller
 * from the dot animation to progress updates, and onConLoadComplete stops it. Rejection, timeout,
 * resume and back each hide both pages, disconnect and stop discovery.
 */
package com.melvera.echoutility;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.EchoFitAlarms;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.capabilities.Rflkt.LoadConfigResult;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDateFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayTimeFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle;
import com.ralrevio.connector.util.threading.Poller;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends SeviceActivity, which delivers the connection callbacks overridden below, and handles
 * taps on the three start-screen items itself.
 */
public class MainActivity extends SeviceActivity implements View.OnClickListener
{
	private static final Logger L = new Logger(MainActivity.class);
	private static final String TAG = "Echo_MainActivity";
	/**
	 * Phase flag read by mPoller. It is false while searching, set true by onConAccept once the
	 * device accepts, and cleared again by onConLoadComplete.
	 */
	private boolean FEcho=false;
	private boolean NotificationEn=false;
	/**
	 * Set in initView so that the first onResume after creation runs the teardown. That onResume
	 * then clears it, and onConReject also clears it.
	 */
	private boolean initLoad = false;
	private boolean timeout2Flag=false;
	// Animates the connecting dots until the Echo is found; gives up after 120 polls
	private final Poller mPoller = new Poller(500)
	{
        @Override
        protected void onPoll() 
        {
        	// Before onConAccept, each poll animates the dots and counts toward the timeout. After
        	// it, the count stops advancing and each poll only refreshes the progress bar.
        	if(!FEcho)
        	{
        		ImageView mDot1 = (ImageView)findViewById(R.id.dot1);
        		ImageView mDot2 = (ImageView)findViewById(R.id.dot2);
        		ImageView mDot3 = (ImageView)findViewById(R.id.dot3);
        		ImageView mDot4 = (ImageView)findViewById(R.id.dot4);
        		ImageView mDot5 = (ImageView)findViewById(R.id.dot5);

        		// Each step hides the dot shown by the previous poll and shows the next one. For
        		// example, mPollCount 7 gives 7%5=2, which hides dot2 and shows dot3. Count 5
        		// wraps back to dot1 and hides dot5.
        		if (mPollCount%5==0)
        		{
        			mDot1.setVisibility(View.VISIBLE);
        			mDot5.setVisibility(View.INVISIBLE);
        		}
        		else if(mPollCount%5==1)
        		{
        			mDot1.setVisibility(View.INVISIBLE);
        			mDot2.setVisibility(View.VISIBLE);
        		}
        		else if(mPollCount%5==2)
        		{
        			mDot2.setVisibility(View.INVISIBLE);
        			mDot3.setVisibility(View.VISIBLE);
        		}
        		else if(mPollCount%5==3)
        		{
        			mDot3.setVisibility(View.INVISIBLE);
        			mDot4.setVisibility(View.VISIBLE);
        		}
        		else if(mPollCount%5==4)
        		{
        			mDot4.setVisibility(View.INVISIBLE);
        			mDot5.setVisibility(View.VISIBLE);
        		}
        		mPollCount++;
        		// At 500 ms per poll, 120 polls is about 60 seconds. The test is for equality, so
        		// the dialog shows once per search. The counter is cleared when a search starts and
        		// by the dialog's positive button.
        		if (mPollCount==120)
        		{
        			PresentTimeout();
        		}
        	}
        	else
        	{
        		updateLoadingConfigPercent();
        	}
        }
	};
	private View mConnectingPage = null;
	private View mConfigPage = null;
	private TextView mTxtConnectStatus = null;
	private ProgressBar mProgSyncing = null;
	/**
	 * Set by onFirmwareUpdateRequired and cleared there when the recommended firmware string
	 * equals the reported software version. It is sent as the "LoadUp" extra.
	 */
	private boolean IsloadUp=false;
	/**
	 * Shared by the dot animation and the 120-poll timeout check in mPoller.
	 */
	private int mPollCount = 0;
	private String mDeviceN;
	private String mSerialN;
	private String mSoftV;
	private String mFirmwareNo;
	private String mFirmwareDe;
	/**
	 * Display-option codes written by SetupAllDisplatParam and sent to the next screen as integer
	 * extras.
	 */
	private int m_DateFormat;
	private int m_TimeFormat;
	private int m_StartDay;
	private int m_WatchFace;
	private boolean m_Invert;
	private float m_height;
	private float m_weight;
	private int m_gender;
	private int m_year;
	private int m_month;
	private int m_day;
	private int m_gstep;
	private int m_gcalroies;
	private int m_gdistance;
	private float m_gsleep;
	/**
	 * Alarm list and count as last delivered by onGetAlarm. The stored list is sent as the "Alarm"
	 * extra.
	 */
	private ArrayList<EchoFitAlarms.Alarm> mAlarm;
	private int AlarmCount;
	private boolean w_unit;
	private boolean m_prefer=false;
	/**
	 * Inflates the layout and wires the views, then drops any connection or discovery so the
	 * screen starts without an active search.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
    	initView();
    	disconnectAll();
		stopDiscovery();
    }
	@Override
	public void onResume()
	{
		super.onResume();
		// On the first resume after onCreate, initLoad is true, so the teardown runs once and the
		// flag is cleared.
		if(initLoad)
		{
			mPoller.stop();
			disconnectAll();
			stopDiscovery();
			mConnectingPage.setVisibility(View.GONE);
			mConfigPage.setVisibility(View.GONE);
			initLoad = false;
		}
		else
		{
			// Later resumes tear down only when neither page is showing, which is the state left
			// after a hand-off to another screen. A visible page means a search or load is still
			// in progress, and it is left running.
			if(mConnectingPage.getVisibility()!=View.VISIBLE && mConfigPage.getVisibility()!=View.VISIBLE)
			{
				mPoller.stop();
				disconnectAll();
				stopDiscovery();
				mConnectingPage.setVisibility(View.GONE);
				mConfigPage.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Drops the connection and stops discovery before the superclass teardown.
	 */
	@Override
	public void onDestroy() 
	{
		Log.w(TAG,"Here is Destory");
		disconnectAll();
		stopDiscovery();
		super.onDestroy();
	}
	/**
	 * Hides both pages, drops the connection and discovery, sends the task to the back and then
	 * ends the process. The back key therefore exits the whole app instead of only finishing this
	 * activity.
	 */
	@Override
	public void onBackPressed()
	{
		if(mConnectingPage.getVisibility()==View.VISIBLE)
		{
			mConnectingPage.setVisibility(View.GONE);
			mConfigPage.setVisibility(View.GONE);
			disconnectAll();
			stopDiscovery();
			moveTaskToBack(true);
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
		else
		{
			mConnectingPage.setVisibility(View.GONE);
			mConfigPage.setVisibility(View.GONE);
			disconnectAll();
			stopDiscovery();
			moveTaskToBack(true);
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}
	/**
	 * Reads the top activity of the most recent running task. NotificationEn becomes true only
	 * when that activity's package matches one specific launcher package, and false otherwise.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		ActivityManager am=(ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		Log.w(TAG,"CURRENT Activity ::"+ taskInfo.get(0).topActivity.getClassName());
		ComponentName componentInfo = taskInfo.get(0).topActivity;
		if (componentInfo.getPackageName().contentEquals("com.htc.launcher"))
		{
			Log.w(TAG,"Enable connection");
			NotificationEn=true;
		}
		else
		{
			NotificationEn=false;
		}
		Log.w(TAG,"CURRENT Activity ::"+ componentInfo.getPackageName());
	}
	private void initView() 
	{
		
		// Tints the parent of the window's title view blue, but only when a title view exists.
		View ViewTitle = getWindow().findViewById(android.R.id.title);
		if(ViewTitle != null) 
		{
			ViewParent p = ViewTitle.getParent();
			if(p != null && p instanceof View)
			{
				((View)p).setBackgroundColor(Color.BLUE);
			}
		}
		View itemEchoDevice = findViewById(R.id.itemEchoDevice);
		itemEchoDevice.setOnClickListener(this);
		mConnectingPage = findViewById(R.id.pageConnecting);
		mConfigPage = findViewById(R.id.ConfigLoading);

		View hr_conn = findViewById(R.id.HR_CONN);
		hr_conn.setOnClickListener(this);
		
		View get_started = findViewById(R.id.Get_Started);
		get_started.setOnClickListener(this);
		
		// Marks the first load so that the next onResume performs the initial teardown.
		initLoad = true;
		mTxtConnectStatus = (TextView)findViewById(R.id.txtConnectStatus);
		mProgSyncing = (ProgressBar)findViewById(R.id.progressBar1);
		// If Bluetooth is off, asks the system to enable it, using request code 1.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!mBluetoothAdapter.isEnabled()) 
		{
			Intent mIntentOpenBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(mIntentOpenBT, 1);
		}
	}
	/**
	 * Shows the search-timeout dialog with a custom layout and a single positive button. Choosing
	 * that button hides both pages, stops discovery and the poller, resets the poll count, and
	 * opens the system Bluetooth settings screen.
	 */
	private void PresentTimeout()
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which) 
		    {
		        switch (which)
		        {
		        // Only a positive button is added to this dialog, so the negative and neutral
		        // cases do nothing.
		        case DialogInterface.BUTTON_NEGATIVE:
		            break;
		        case DialogInterface.BUTTON_NEUTRAL:
		        	break;
		        case DialogInterface.BUTTON_POSITIVE:
		        	if(!timeout2Flag)
		        	{
		        		timeout2Flag=false;
		        		mConnectingPage.setVisibility(View.GONE);
		        		mConfigPage.setVisibility(View.GONE);
		        		disconnectAll();
		        		stopDiscovery();
		        		mPoller.stop();
		        		mPollCount=0;
						Intent intentOpenBluetoothSettings = new Intent();
						intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
						startActivity(intentOpenBluetoothSettings);
		        	}
		            break;
		        }
		    }
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 LayoutInflater inflater = getLayoutInflater();
		builder.setTitle(R.string.ID_TEXT_DISCON_TIMEOUT_Title)
				.setView(inflater.inflate(R.layout.alertdisconect, null))
		        .setPositiveButton(R.string.ID_TEXT_DISCON_TIME1_YES_DESCRIPTION, dialogClickListener)
		        .show();
	}
	/**
	 * Builds a two-button Bluetooth prompt. The "Allow" label sits on the negative button, whose
	 * platform constant is -2, so the check below fires on Allow and requests Bluetooth only if it
	 * is still off. "Deny", on the positive button, only logs.
	 */
	private void ShowAlertDialogAnd3Button()
	{
	    AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
	    MyAlertDialog.setTitle("BlueTooth Enable");
	    MyAlertDialog.setMessage("Would you like to Turn on the BlueTooth?");

	    DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener()
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which)
	        {
	        	 L.i("which="+which);
	        	 if(which==-2)
	        	 {
        			 BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        			 if (!mBluetoothAdapter.isEnabled()) 
        			 {
        				 Intent mIntentOpenBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        				 startActivityForResult(mIntentOpenBT, 1);
        			 }
	        	 }
	        }
	    };
	    MyAlertDialog.setPositiveButton("Deny", OkClick);
	    MyAlertDialog.setNegativeButton("Allow", OkClick);
	    MyAlertDialog.show();
	}
	/**
	 * Wraps its work in runOnUiThread because it changes views and starts an activity.
	 */
	private void enterWFDisplaySettings() 
	{
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() 
            {
            	// Opens FunctionsActivity2 unless both isBoiseYN and isNewServiceYN are true. In
            	// that case nothing happens here and the config page stays visible. The extras
            	// match those of onUserProfile except that "dis_unit" is not sent.
            	if(!isBoiseYN() || !isNewServiceYN())
            	{
            		// As in onUserProfile, both pages are hidden before leaving, so returning here
            		// shows neither page and onResume resets the connection.
            		mProgSyncing.setVisibility(View.GONE);
            		mConfigPage.setVisibility(View.GONE);
            		Intent intent = new Intent(MainActivity.this, FunctionsActivity2.class);
            		intent.putExtra("DateFormat",m_DateFormat);
            		intent.putExtra("TimeFormat",m_TimeFormat);
            		intent.putExtra("StartDay",m_StartDay);
            		intent.putExtra("WatchFace",m_WatchFace);
            		intent.putExtra("Invert",m_Invert);
            		intent.putExtra("DeviceN",mDeviceN);
            		intent.putExtra("SerialN",mSerialN);
            		intent.putExtra("SoftV",mSoftV);
            		intent.putExtra("LoadUp",IsloadUp);
            		intent.putExtra("FirmNo",mFirmwareNo);
            		intent.putExtra("FirmDes",mFirmwareDe);
            		intent.putExtra("pHeight",m_height);
            		intent.putExtra("pWeight",m_weight);
            		intent.putExtra("pGender",m_gender);
            		intent.putExtra("pYear",m_year);
            		intent.putExtra("pMonth",m_month);
            		intent.putExtra("pDay",m_day);
            		intent.putExtra("gStep",m_gstep);
            		intent.putExtra("gCalroies",m_gcalroies);
            		intent.putExtra("gDistance",m_gdistance);
            		intent.putExtra("gSleep",m_gsleep);
            		intent.putExtra("Alarm",mAlarm);
            		intent.putExtra("Acount",AlarmCount);
            		intent.putExtra("prefer",m_prefer);
            		startActivity(intent);
            	}
            }
        });
        
	}
	/**
	 * Sets the status text through runOnUiThread, so callers on any thread can use it.
	 */
	private void updateConnectStatus(final String status) 
	{
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() 
            {
            	mTxtConnectStatus.setText(status);
            }
        });
	}
	/**
	 * Called on every poll once FEcho is true, which is every 500 ms until onConLoadComplete stops
	 * the poller.
	 */
	private void updateLoadingConfigPercent() 
	{
		runOnUiThread(new Runnable()
		{
            @Override
            public void run() 
            {
            	final SensorConnection sensorConnection = getSensorConnection();

            	// With no connection, or with a connection that has no Rflkt capability, nothing
            	// changes and the bar keeps its last state.
            	if (sensorConnection != null)  
            	{
	        		boolean IsConnected = sensorConnection.isConnected();
	        		final Rflkt Echo = (Rflkt) sensorConnection
                            .getCurrentCapability(CapabilityType.Rflkt);
	        		if (Echo != null) 
	        		{
	        			// A capability that exists but is disconnected hides the bar. While
	        			// loading, the bar shows the capability's percentage.
	        			if (IsConnected) 
	        			{
	        				if (Echo.isLoading()) 
	        				{
	        					mProgSyncing.setVisibility(View.VISIBLE);
	        					mProgSyncing.setProgress(Echo.getLoadProgressPercent());
	        				} 
	        				else 
	        				{
	        					// Once loading has stopped, SUCCESS pins the bar at 100, any other
	        					// result hides it, and a null result leaves the bar untouched.
	        					final LoadConfigResult result = Echo.getLastLoadConfigResult();
	        					
	        					if (result != null) 
	        					{
	        						if (result == LoadConfigResult.SUCCESS) 
	        						{
	        							mProgSyncing.setVisibility(View.VISIBLE);
	        							mProgSyncing.setProgress(100);
	        						} 
	        						else 
	        						{
	        							mProgSyncing.setVisibility(View.INVISIBLE);
	        						}
	        					} 
	        				}
	        			}
	        			else
	        			{
	        				mProgSyncing.setVisibility(View.INVISIBLE);
	        			}
	        		}
            	}
            }
        });
	}
	@Override
	public void onClick(View v) 
	{
	    switch (v.getId()) 
	    {
	        case R.id.itemEchoDevice:
	        		// Resets the count before starting, so the 120-poll timeout measures from this
	        		// tap.
	        		mPollCount=0;
	        		mPoller.start();
	        		// Discovery is restarted with SetHREnable(false) only when none is running;
	        		// the HR_CONN item passes true instead. The connecting page is shown in both
	        		// cases.
	        		if(!isDiscovering())
	        		{
	        			SetHREnable(false);
	        			disconnectAll();
	        			startDiscovery();
	        		}
	        		mConnectingPage.setVisibility(View.VISIBLE);
	            break;
	        case R.id.HR_CONN:
    				Log.d(TAG,"HR_CONN");
	        		// Opens HRMonitor even when a discovery was already running; in that case the
	        		// HR flag is left as it was.
	        		if(!isDiscovering())
	        		{
	        			SetHREnable(true);
	        			disconnectAll();
	        			startDiscovery();
	        		}
        			Intent intent = new Intent(this, HRMonitor.class);
        			startActivity(intent);
        			break;
	        case R.id.Get_Started:
	        		Log.d(TAG,"Get_Started");
	        		Intent intent1 = new Intent(this, getstarted.class);
	        		startActivity(intent1);
	        		break;
	        default:
	            break;
	    }
	}
	@Override
	protected void onFirmwareDownloadProgressChanged(SensorConnection sensorConnection) {}

	@Override
	protected void onFirmwareFlashProgressChanged(SensorConnection sensorConnection) {}
	
	@Override
	protected void onFirmwareFlashDone() {}

	/**
	 * Sets IsloadUp first. When the event is for the current connection, it builds mFirmwareNo as
	 * "4." plus the recommended revision, so revision 12 gives "4.12". If onDeviceInfo(3, ...)
	 * reported "4.12", the flag is cleared. mSoftV must be set before this runs, because equals is
	 * called on it.
	 */
	@Override
	protected void onFirmwareUpdateRequired(SensorConnection sensorConnection)
	{
		IsloadUp=true;
		SensorConnection mySensorConnection = getSensorConnection();
		if (sensorConnection.equals(mySensorConnection)) 
		{
			FirmwareUpgrade upgrade = (FirmwareUpgrade) sensorConnection.getCurrentCapability(CapabilityType.FirmwareUpgrade);
			mFirmwareNo = "4."+upgrade.getRecommendedFirmwareRevision();
			mFirmwareDe = upgrade.getFirmwareDescription(upgrade.getRecommendedFirmwareRevision());
		}
		if(mSoftV.equals(mFirmwareNo))
		{
			IsloadUp=false;
		}

	}
	@Override
	protected void onFirmwareUpgradeFailed(SensorConnection sensorConnection) {}
	
	@Override
	protected void onSensorConnectionStateChanged(SensorConnection sensorConnection) 
	{
		// The state is read, but every case is empty, so state changes have no effect on this
		// screen.
		final SensorConnectionState state = sensorConnection.getConnectionState();
		
		switch (state)  
		{
        case DISCONNECTED:
        	break;
        case CONNECTING:
        	break;
        case CONNECTED:
        	break;
        case DISCONNECTING:
            break;
    	}
	}
	@Override
	protected void onMainServiceConnected() {}

	@Override
	protected void onMainServiceDisconnected() {}

	@Override
	protected void onReceiveDeviceInfo() {}

	@Override
	protected void onFoundEcho() 
	{
		L.i("Found Echo");
    }
	/**
	 * Maps the device enums to the integer codes sent as extras. For example, DD_MM_YYYY gives 2,
	 * DD_MM_YYYY_2 gives 3, MM_DD_YYYY gives 1 and any other format gives 0. TWELVE_HOUR gives 0
	 * and any other time format gives 1. ANALOG gives 0, DIGITAL 1 and any other style 2.
	 */
	public void SetupAllDisplatParam(DisplayDateFormat DD,DisplayTimeFormat DT,DisplayWatchFaceStyle DW,DisplayDayOfWeek DY,boolean Invert)
	{
		if (DD==DisplayDateFormat.DD_MM_YYYY)
	    {
	    	m_DateFormat=2;
	    }
	    else if(DD==DisplayDateFormat.DD_MM_YYYY_2)
	    {
	    	m_DateFormat=3;
	    }
	    else if(DD==DisplayDateFormat.MM_DD_YYYY)
	    {
	    	m_DateFormat=1;
	    }
	    else
	    {
	    	m_DateFormat=0;
	    }
	    
		if(DT==DisplayTimeFormat.TWELVE_HOUR)
		{
			m_TimeFormat=0;
		}
		else
		{
			m_TimeFormat=1;
		}
		
		// A day other than Sunday or Monday leaves m_StartDay at its previous value, which is 0 if
		// it was never set.
		if(DY==DisplayDayOfWeek.SUNDAY)
		{
			m_StartDay=0;
		}
		else if(DY==DisplayDayOfWeek.MONDAY)
		{
			m_StartDay=1;
		}

		if(DW==DisplayWatchFaceStyle.ANALOG)
		{
			m_WatchFace=0;
		}
		else if(DW==DisplayWatchFaceStyle.DIGITAL)
		{
			m_WatchFace=1;
		}
		else
		{
			m_WatchFace=2;
		}
		
		if(!Invert)
		{
			m_Invert=false;
		}
		else
		{
			m_Invert=true;
		}
		L.i("WatchFace="+m_WatchFace);
	}
	
	@Override
	protected void onOptionReceive(int p1, int p2, int p3, int p4) 
	{
		
    }
	@Override
	protected void onColorReceived(boolean m5)
	{
	}
	@Override
	protected void onConLoadComplete() 
	{
		L.i("Call for Load complete!!");
    	// Stops the poller first so progress updates end before the screen changes.
    	mPoller.stop();
    	final SensorConnection sensorConnection = getSensorConnection();
    	
    	if (sensorConnection != null) 
        {
    		boolean IsConnected = sensorConnection.isConnected();
    		
    		final Rflkt rflkt = (Rflkt) sensorConnection.getCurrentCapability(CapabilityType.Rflkt);
    		
    		if(rflkt != null)
    		{
    			if(IsConnected)
    			{
    				// Sends requests for the display options and colour inversion, then reads the
    				// capability's getters straight away. The values passed on are whatever the
    				// capability holds at that moment.
    				rflkt.sendGetDisplayOptions();
    				rflkt.sendGetColorInverted();
    				DisplayDateFormat df = rflkt.getDateFormat();
	                DisplayTimeFormat tf = rflkt.getTimeFormat();
	                DisplayDayOfWeek dow = rflkt.getStartDayOfWeek();
	                DisplayWatchFaceStyle wfs = rflkt.getWatchfaceStyle();
	                boolean m5 = rflkt.isColorInverted();
	                L.i("m5="+m5);
	                SetupAllDisplatParam(df, tf, wfs, dow, m5);
    			}
    		}
        }
    	// Clears FEcho so that a later start of the poller animates the dots again instead of
    	// polling progress.
    	FEcho=false;
		enterWFDisplaySettings();
	}
	@Override
	protected void onDeviceInfo(int selIndex, String Index) 
	{
		// Index 1 carries the device name, 2 the serial number and 3 the software version. Any
		// other index is ignored.
		if(selIndex==1)
		{
			mDeviceN=Index;
		}
		else if(selIndex==2)
		{
			mSerialN=Index;
		}
		else if(selIndex==3)
		{
			mSoftV=Index;
		}
	}
	@Override
	protected void onConAccept() 
	{
		// Swaps the logo when isBoiseYN is true. The method then replaces the connecting page with
		// the config page and sets FEcho, so later polls update the progress bar instead of the
		// dots.
		if(isBoiseYN())
		{
			ImageView imgLogo2 = (ImageView)findViewById(R.id.logopng);
			imgLogo2.setImageResource(R.drawable.echofitlogo);
		}
		mConnectingPage.setVisibility(View.GONE);
		mConfigPage.setVisibility(View.VISIBLE);
		FEcho=true;
	}
	@Override
	protected void onConReject() 
	{
		// Tears down the same way as the timeout path. Clearing initLoad leaves the next onResume
		// to decide from page visibility, and both pages are hidden here.
		mPoller.stop();
		disconnectAll();
		stopDiscovery();
		mConnectingPage.setVisibility(View.GONE);
		mConfigPage.setVisibility(View.GONE);
		initLoad = false;
	}
	@Override
	protected void onUserProfile(float height, float weight, int gender,int year, int month, int day)
	{
		// Stores the profile and hides the progress bar and config page. It then opens
		// profile_setup when isSetupWiz is true and FunctionsActivity otherwise, and both get the
		// same extras. Values that no callback has delivered yet go out as field defaults (0,
		// false or null).
		m_height=height;
		m_weight=weight;
		m_gender=gender;
		m_year=year;
		m_month=month;
		m_day=day;
		mProgSyncing.setVisibility(View.GONE);
		mConfigPage.setVisibility(View.GONE);
		if(isSetupWiz())
    	{
			Intent intent = new Intent(this, profile_setup.class);
    		intent.putExtra("DateFormat",m_DateFormat);
    		intent.putExtra("TimeFormat",m_TimeFormat);
    		intent.putExtra("StartDay",m_StartDay);
    		intent.putExtra("WatchFace",m_WatchFace);
    		intent.putExtra("Invert",m_Invert);
    		intent.putExtra("DeviceN",mDeviceN);
    		intent.putExtra("SerialN",mSerialN);
    		intent.putExtra("SoftV",mSoftV);
    		intent.putExtra("LoadUp",IsloadUp);
    		intent.putExtra("FirmNo",mFirmwareNo);
    		intent.putExtra("FirmDes",mFirmwareDe);
    		intent.putExtra("pHeight",m_height);
    		intent.putExtra("pWeight",m_weight);
    		intent.putExtra("pGender",m_gender);
    		intent.putExtra("pYear",m_year);
    		intent.putExtra("pMonth",m_month);
    		intent.putExtra("pDay",m_day);
    		intent.putExtra("gStep",m_gstep);
    		intent.putExtra("gCalroies",m_gcalroies);
    		intent.putExtra("gDistance",m_gdistance);
    		intent.putExtra("gSleep",m_gsleep);
    		intent.putExtra("Alarm",mAlarm);
    		intent.putExtra("Acount",AlarmCount);
    		intent.putExtra("dis_unit",w_unit);
    		intent.putExtra("prefer",m_prefer);
    		startActivity(intent);
    	}
    	else
    	{
    		Intent intent = new Intent(this, FunctionsActivity.class);
    		intent.putExtra("DateFormat",m_DateFormat);
    		intent.putExtra("TimeFormat",m_TimeFormat);
    		intent.putExtra("StartDay",m_StartDay);
    		intent.putExtra("WatchFace",m_WatchFace);
    		intent.putExtra("Invert",m_Invert);
    		intent.putExtra("DeviceN",mDeviceN);
    		intent.putExtra("SerialN",mSerialN);
    		intent.putExtra("SoftV",mSoftV);
    		intent.putExtra("LoadUp",IsloadUp);
    		intent.putExtra("FirmNo",mFirmwareNo);
    		intent.putExtra("FirmDes",mFirmwareDe);
    		intent.putExtra("pHeight",m_height);
    		intent.putExtra("pWeight",m_weight);
    		intent.putExtra("pGender",m_gender);
    		intent.putExtra("pYear",m_year);
    		intent.putExtra("pMonth",m_month);
    		intent.putExtra("pDay",m_day);
    		intent.putExtra("gStep",m_gstep);
    		intent.putExtra("gCalroies",m_gcalroies);
    		intent.putExtra("gDistance",m_gdistance);
    		intent.putExtra("gSleep",m_gsleep);
    		intent.putExtra("Alarm",mAlarm);
    		intent.putExtra("Acount",AlarmCount);
    		intent.putExtra("dis_unit",w_unit);
    		intent.putExtra("prefer",m_prefer);
    		startActivity(intent);
    	}
	}
	@Override
	protected void onGoal(int step, int distance, int calroies, float sleep) 
	{
		// Only stores the goals. They leave this screen as extras when onUserProfile or
		// enterWFDisplaySettings launches the next activity.
		m_gstep=step;
		m_gdistance=distance;
		m_gcalroies=calroies;
		m_gsleep=sleep;
	}
	@Override
	protected void onGetAlarm(ArrayList<EchoFitAlarms.Alarm> a,int ac) 
	{
      	// Stores the list and count exactly as received; the count is not derived from the list's
      	// size.
      	mAlarm=a;
      	AlarmCount=ac;
	}
	@Override
	protected void onDisUnit(boolean unit)
	{
		// Sent on only by onUserProfile, as "dis_unit"; enterWFDisplaySettings does not include
		// it.
		w_unit=unit;
	}
	@Override
	protected void onMobilePrefer(boolean prefer)
	{
		m_prefer=prefer;
	}
	@Override
	protected void onFoundHRM()
	{
		
	}
}
