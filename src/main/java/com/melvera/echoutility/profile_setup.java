/*
 * An Android setup screen that takes the user's profile, goals, device options, device info and
 * alarms from its launching Intent. Callbacks overridden from SeviceActivity can overwrite any of
 * these values before the user moves on. Skip pushes the profile and goal to the device and
 * forwards every value to FunctionsActivity, while Go forwards the same values to gender. The
 * screen also runs a firmware upgrade: onFirmwareUpdateRequired fills in and shows a confirm
 * panel, OK starts the upgrade after a delay, and flash progress drives a progress bar until a
 * successful result closes the activity.
 */
package com.melvera.echoutility;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.EchoFitAlarms;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.connections.SensorConnection;

import java.util.ArrayList;

public class profile_setup extends SeviceActivity {
	private static final String TAG = "profile_setup";	
	/**
	 * Device option values default to 0 when the Intent lacks them, and onOptionReceive replaces
	 * them later.
	 */
	private int m_DateFormat;
	private int m_TimeFormat;
	private int m_StartDay;
	private int m_WatchFace;
	private boolean m_Invert;
	private float m_height;
	private float m_weight;
	private int m_gender;
	/**
	 * The birth date defaults to 1/1/1970 when the extras are absent, and onUserProfile replaces
	 * it.
	 */
	private int m_year;
	private int m_month;
	private int m_day;
	private int m_gstep;
	private int m_gcalroies;
	private int m_gdistance;
	private float m_gsleep;
	/**
	 * These strings are null when their extras are absent. onDeviceInfo fills them later, and
	 * onFirmwareUpdateRequired compares mSof against the recommended revision.
	 */
	private String mDev;
	private String mSer;
	private String mSof;
	private String FirmNo;
	private String FirmDe;
	private boolean w_unit;
	private ArrayList<EchoFitAlarms.Alarm> mAlarm;
	private int AlarmCount;
	/**
	 * mGoUpdate starts true, so the first update-required callback shows the prompt. Cancel and a
	 * matching version clear it, which keeps later callbacks silent, and OK sets it back to true.
	 */
	private boolean mGoUpdate=true;
	private boolean m_prefer=false;
	private View mFirmwareUpdating = null;
	private View mFirmwareConfirm = null;
	private boolean LoadUp=false;
	private ProgressBar mProgUpdating = null;
	private Button mBtnCancel =null;
	private Button mBtnOk =null;
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent it=getIntent();
		m_DateFormat=it.getIntExtra("DateFormat", 0);
		m_TimeFormat=it.getIntExtra("TimeFormat", 0);
		m_StartDay=it.getIntExtra("StartDay", 0);
		m_WatchFace=it.getIntExtra("WatchFace", 0);
		m_Invert=it.getBooleanExtra("Invert", false);
		m_height=it.getFloatExtra("pHeight",(float) 0.0);
		m_weight=it.getFloatExtra("pWeight",(float) 0.0);
		m_gender=it.getIntExtra("pGender",0);
		m_year=it.getIntExtra("pYear",1970);
		m_month=it.getIntExtra("pMonth",1);
		m_day=it.getIntExtra("pDay",1);
		m_gstep=it.getIntExtra("gStep",0);
		m_gdistance=it.getIntExtra("gDistance",0);
		m_gcalroies=it.getIntExtra("gCalroies",0);
		m_gsleep=it.getFloatExtra("gSleep",(float) 0.0);
		mDev=it.getStringExtra("DeviceN");
		mSer=it.getStringExtra("SerialN");
		mSof=it.getStringExtra("SoftV");
		FirmNo=it.getStringExtra("FirmNo");
		FirmDe=it.getStringExtra("FirmDes");	
		w_unit=it.getBooleanExtra("dis_unit", false);
		m_prefer=it.getBooleanExtra("prefer", false);
		// The cast is unchecked, and the list is null if the launching Intent had no "Alarm"
		// extra.
		mAlarm=(ArrayList<EchoFitAlarms.Alarm>) it.getSerializableExtra("Alarm");
		AlarmCount=it.getIntExtra("Acount", 0);
		LoadUp=it.getBooleanExtra("LoadUp", false);
        setContentView(R.layout.profile_setup);
		mFirmwareUpdating=findViewById(R.id.firmware_updating);
        mFirmwareConfirm=findViewById(R.id.firmware_confirm);
        mProgUpdating=(ProgressBar)findViewById(R.id.progUpdating);
		Button buttonSkip=(Button)findViewById(R.id.btnProSkip);
		buttonSkip.setOnClickListener(new View.OnClickListener() 
		{                              
			public void onClick(View v) 
			{ 
				Intent intent= new Intent(profile_setup.this,FunctionsActivity.class);
				// Only the Skip path sends the profile and goal to the device; Go forwards the
				// same values without sending them.
				SetUserProfile(m_height, m_weight, m_gender, m_year, m_month, m_day);
				SetUserGoal(m_gstep, m_gdistance, m_gcalroies, m_gsleep);
				// Both buttons put the same set of keys that onCreate reads, spelled as they
				// stand, for example "gCalroies" and "Acount". A renamed key on either side makes
				// the receiving screen fall back to its default.
				intent.putExtra("DateFormat", m_DateFormat);
				intent.putExtra("TimeFormat", m_TimeFormat);
				intent.putExtra("StartDay", m_StartDay);
				intent.putExtra("WatchFace", m_WatchFace);
				intent.putExtra("Invert", m_Invert);
				intent.putExtra("DeviceN", mDev);
				intent.putExtra("SerialN", mSer);
				intent.putExtra("SoftV", mSof);
				intent.putExtra("LoadUp", LoadUp);
				intent.putExtra("FirmNo", FirmNo);
				intent.putExtra("FirmDes", FirmDe);
				intent.putExtra("pHeight",m_height );
				intent.putExtra("pWeight", m_weight);
				intent.putExtra("pGender", m_gender);
				intent.putExtra("pYear",m_year );
				intent.putExtra("pMonth", m_month);
				intent.putExtra("pDay", m_day);
				intent.putExtra("gStep", m_gstep);
				intent.putExtra("gCalroies", m_gcalroies);
				intent.putExtra("gDistance", m_gdistance);
				intent.putExtra("gSleep", m_gsleep);
				intent.putExtra("dis_unit", w_unit);
				intent.putExtra("prefer", m_prefer);
				intent.putExtra("Alarm", mAlarm);
				intent.putExtra("Acount", AlarmCount);
				startActivity(intent);
			} 
		});
		
		Button buttonGo=(Button)findViewById(R.id.btnProGo);
		buttonGo.setOnClickListener(new View.OnClickListener() 
		{                              
			public void onClick(View v) 
			{ 
				Intent intent= new Intent(profile_setup.this,gender.class);
				intent.putExtra("DateFormat", m_DateFormat);
				intent.putExtra("TimeFormat", m_TimeFormat);
				intent.putExtra("StartDay", m_StartDay);
				intent.putExtra("WatchFace", m_WatchFace);
				intent.putExtra("Invert", m_Invert);
				intent.putExtra("DeviceN", mDev);
				intent.putExtra("SerialN", mSer);
				intent.putExtra("SoftV", mSof);
				intent.putExtra("LoadUp", LoadUp);
				intent.putExtra("FirmNo", FirmNo);
				intent.putExtra("FirmDes", FirmDe);
				intent.putExtra("pHeight",m_height );
				intent.putExtra("pWeight", m_weight);
				intent.putExtra("pGender", m_gender);
				intent.putExtra("pYear",m_year );
				intent.putExtra("pMonth", m_month);
				intent.putExtra("pDay", m_day);
				intent.putExtra("gStep", m_gstep);
				intent.putExtra("gCalroies", m_gcalroies);
				intent.putExtra("gDistance", m_gdistance);
				intent.putExtra("gSleep", m_gsleep);
				intent.putExtra("dis_unit", w_unit);
				intent.putExtra("prefer", m_prefer);
				intent.putExtra("Alarm", mAlarm);
				intent.putExtra("Acount", AlarmCount);
				startActivity(intent);
			} 
		});
		
		mBtnCancel=(Button)findViewById(R.id.btnCancel);
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing mGoUpdate stops onFirmwareUpdateRequired from showing the confirm panel
				// again.
				mFirmwareConfirm.setVisibility(View.GONE);
				mGoUpdate=false;
			}
		});
		
		mBtnOk=(Button)findViewById(R.id.btnOk);
		mBtnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mFirmwareConfirm.setVisibility(View.GONE);
		        mFirmwareUpdating.setVisibility(View.VISIBLE);
				SensorConnection sensorConnection=getSensorConnection();
				Rflkt rflkt = (Rflkt) sensorConnection
						.getCurrentCapability(Capability.CapabilityType.Rflkt);
				// Sleep-on-disconnect is turned off before the upgrade starts, but only if the
				// connection reports the Rflkt capability.
				if (rflkt!=null) {
					Log.d(TAG,"Send sleep on disconneciton to false");
					rflkt.sendSetSleepOnDisconnect(false);
				}
				// The Handler is created inside onClick, so the delayed work runs on the UI
				// thread's looper 2000 ms after the click. The capability and revision are looked
				// up inside run(), so they reflect the connection as it is at that moment.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() 
				{   
					public void run() 
					{
						SensorConnection sensorConnection=getSensorConnection();
						FirmwareUpgrade firmwareUpgrade = (FirmwareUpgrade) sensorConnection
								.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
						String currentFirmwareRevision = firmwareUpgrade.getRecommendedFirmwareRevision();
						upgradeFirmware(sensorConnection, currentFirmwareRevision);	
					}   
				}, 2000);
				// This is set right away on click, not after the delayed upgrade call.
				mGoUpdate=true;
			}
		});
    }
	private void showFirmwareConfirm() {
		// The change goes through runOnUiThread, so the view is updated on the UI thread whichever
		// thread calls this method.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mFirmwareConfirm!=null) {
					mFirmwareConfirm.setVisibility(View.VISIBLE);
				}
				else {
					Log.d(TAG,"onDeviceInfoUpdate null pointer");
				}
			}
		});
	}
    private void updateFirmwareProgress(final int progress) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The value goes straight to the bar, so how full it looks depends on the bar's
				// max in the layout.
				mProgUpdating.setProgress(progress);

			}
		});
	}

	@Override
	protected void onConAccept() {
		
	}

	@Override
	protected void onConReject() {
		
	}

	@Override
	protected void onUserProfile(float height, float weight, int sex,
			int year, int month, int day) {
		// The log shows the stored date before it is overwritten.
		Log.d(TAG,m_year+"/"+m_month+"/"+m_day);
		m_height = height;
		m_weight = weight;
		m_gender = sex;
		m_year = year;
		m_month = month;
		m_day = day;
	}

	@Override
	protected void onGoal(int step, int distance, int calroies, float sleep) {
		m_gstep = step;
		m_gdistance = distance;
		m_gcalroies = calroies;
		m_gsleep = sleep;
		Log.d(TAG,"step="+m_gstep);
	}

	@Override
	protected void onOptionReceive(int dateFormat, int timeFormat,
			int startDay, int watchFace) {
		Log.d(TAG,"Receive the Option!");
		m_DateFormat=dateFormat;
		m_TimeFormat=timeFormat;
		m_StartDay=startDay;
		m_WatchFace=watchFace;
	}

	@Override
	protected void onDeviceInfo(int index, String content) {
		
		// Index 1 is the device name, 2 the serial number and 3 the software version; any other
		// index is ignored.
		if (index==1) {
			mDev=content;
			Log.d(TAG,"DeviceName="+mDev);
		}
		else if (index==2) {
			mSer=content;		
			Log.d(TAG,"SerialNo="+mSer);
		}
		else if (index==3) {
			mSof=content;		
			Log.d(TAG,"SoftVer="+mSof);
		}
		
	}

	@Override
	protected void onReceiveDeviceInfo() {
		
	}

	@Override
	protected void onColorReceived(boolean invert) {
		m_Invert=invert;
		
	}

	@Override
	protected void onFoundEcho() {
		
	}

	@Override
	protected void onGetAlarm(ArrayList<EchoFitAlarms.Alarm> alarms, int count) {
		// The alarms are copied into a new list, so later changes to the caller's list do not
		// reach mAlarm. The count is stored as given and is not derived from alarms.size().
		mAlarm=new ArrayList<EchoFitAlarms.Alarm>();
		for (int i=0;i<alarms.size(); i++) {
			mAlarm.add(alarms.get(i));
	    }
		AlarmCount=count;
	}

	@Override
	protected void onDisUnit(boolean disUnit) {
		w_unit=disUnit;
		
	}

	@Override
	protected void onMobilePrefer(boolean prefer) {
		m_prefer=prefer;
		
	}

	@Override
	protected void onFoundHRM() {
		
	}

	@Override
	protected void onConLoadComplete() {
		
	}

	@Override
	protected void onMainServiceConnected() {
		
	}

	@Override
	protected void onMainServiceDisconnected() {
		
	}

	@Override
	protected void onSensorConnectionStateChanged(SensorConnection sensorConnection) {
		
	}

	@Override
	protected void onFirmwareUpdateRequired(SensorConnection sensorConnection) {
		Log.d(TAG,"Firmware need upgrade!!");
		SensorConnection mySensorConnection=getSensorConnection();
		// Only callbacks for this activity's current connection are handled.
		if (sensorConnection.equals(mySensorConnection)) {
			FirmwareUpgrade firmwareUpgrade = (FirmwareUpgrade) sensorConnection
					.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
			// For example, a recommended revision of "12" and an mSof of "4.12" clear mGoUpdate,
			// so no prompt appears now or on later calls.
			if (mSof.equals("4."+firmwareUpgrade.getRecommendedFirmwareRevision())) mGoUpdate=false;
			if (mGoUpdate==true) {
				TextView txtTitle = (TextView) findViewById(R.id.txtfirmwareNo);
				// The title puts "v4." in front of the revision, matching the "4." prefix used in
				// the comparison above.
				txtTitle.setText("v4."+firmwareUpgrade.getRecommendedFirmwareRevision()+" include:");
				TextView txtDes = (TextView) findViewById(R.id.txtFirmDescription);
				txtDes.setText(firmwareUpgrade.getFirmwareDescription(firmwareUpgrade.getRecommendedFirmwareRevision()));
				showFirmwareConfirm();
			}
		}
	}

	@Override
	protected void onFirmwareUpgradeFailed(SensorConnection sensorConnection) {
		
	}

	@Override
	protected void onFirmwareFlashDone() {
		
	}

	@Override                           
	protected void onFirmwareDownloadProgressChanged(SensorConnection sensorConnection) {
		
	}

	@Override                           
	protected void onFirmwareFlashProgressChanged(SensorConnection sensorConnection) {

		SensorConnection mySensorConnection=getSensorConnection();
		if (sensorConnection.equals(mySensorConnection)) {
			FirmwareUpgrade firmwareUpgrade = (FirmwareUpgrade) sensorConnection
					.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);

			// The variable holds flash progress, despite its name.
			int downloadProgress = firmwareUpgrade.getFirmwareFlashProgess();
			FirmwareUpgrade.FirmwareUpgradeResult lastResult = firmwareUpgrade
					.getLastFirmwareResult();

			updateFirmwareProgress(downloadProgress);
			// The bar is updated on every callback, but the screen only closes when a last result
			// exists and reports success. Without that, the updating panel stays visible.
			if (lastResult!=null && lastResult.success()) {
				final Handler handler=new Handler();
				Runnable r=new Runnable() {
	
					@Override
					public void run() {
						findViewById(R.id.firmware_updating).setVisibility(View.GONE);
						disconnectAll();
						finish();
					}
				};
				// After 5000 ms the run hides the updating panel, disconnects everything and
				// finishes the activity.
				handler.postDelayed(r, 5000);
			}
		}
		else {
			// Progress from another connection is only logged.
			Log.d(TAG,"onFirmwareDownloadProgressChanged unexpected SensorConnection");
		}
		
	}
	
}
