/*
 * Lets the user pick a date of birth and passes it, with the profile, goal, display, device and
 * alarm values received in the launching Intent, to the SetHeight screen. Callbacks from the base
 * activity overwrite these same fields as the device reports them, so the values held when the
 * button is pressed are the ones sent on. The activity also runs a firmware-update prompt.
 * onFirmwareUpdateRequired shows a confirm panel unless the versions already match or the user
 * cancelled. OK starts the upgrade after 2 s, and flash-progress callbacks move the progress bar;
 * once a successful result is reported, the screen hides the panel, disconnects and finishes 5 s
 * later.
 */
package com.melvera.echoutility;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.EchoFitAlarms;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.connections.SensorConnection;

import java.util.ArrayList;

public class SetBirthday extends SeviceActivity {
	  private static final String TAG = "SetBirthday";
	    private DatePicker datePicker;
		
	 		/**
	 		 * Profile values, filled from the Intent in onCreate and overwritten by onUserProfile.
	 		 */
	 		private float m_height ;
		    private float m_weight ;
		    private int m_gender ;
		    /**
		     * The date fields are both fed to and read back from the DatePicker, so m_month uses
		     * the picker's zero-based month (0 = January).
		     */
		    private int m_year;
		    private int m_month;
		    private int m_day ;
		    /**
		     * Goal values, filled from the Intent and replaced by onGoal.
		     */
		    private int m_gstep ;
		    private int m_gcalroies ;
		    private int m_gdistance ;
		    private float m_gsleep ;
		    /**
		     * Device name, serial number and software version; onDeviceInfo replaces them by
		     * command code, and mSof is compared with the recommended firmware revision.
		     */
		    private String mDev ;
		    private String mSer ;
		    private String mSof ;
		    private boolean w_unit = false;
		    /**
		     * Alarm list and its count, sent on together as "Alarm" and "Acount".
		     */
		    private ArrayList<EchoFitAlarms.Alarm> mAlarm;
		    private int AlarmCount ;
		    private int m_DateFormat ;
		    private int m_TimeFormat ;
		    private int m_StartDay ;
		    private int m_WatchFace ; 
		    private boolean m_Invert ;
		    
		   
		   
		    /**
		     * Firmware number and description, only carried from the incoming Intent to the
		     * outgoing one.
		     */
		    private String FirmNo;
		    private String FirmDe;
		    private boolean LoadUp = false;
		    private boolean m_prefer = false;
		  
			
		/**
		 * Controls whether onFirmwareUpdateRequired shows the confirm panel. It starts true,
		 * Cancel or a matching version clears it, and OK sets it again.
		 */
		private boolean mGoUpdate = true;
		
		/**
	     * Other UI components
	     */

	    private ProgressBar mProgUpdating = null;
	    private Button mBtnCancel = null;
	    private Button mBtnOk = null;
	    private View mFirmwareUpdating = null;
	    private View mFirmwareConfirm = null;
		
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
		
	    	super.onCreate(savedInstanceState);
	    	// Each key read here is written back under the same name by the DOB button, so the
	    	// values make the round trip; renaming one side alone loses that value.
	    	Intent intent = getIntent();
	    	m_DateFormat = intent.getIntExtra("DateFormat", 0) ;
	    	m_TimeFormat = intent.getIntExtra("TimeFormat", 0) ;
	    	m_StartDay = intent.getIntExtra("StartDay", 0) ;
	    	m_WatchFace = intent.getIntExtra("WatchFace", 0) ;
	    	m_Invert = intent.getBooleanExtra("Invert", false) ;
	    	
	    	m_height = intent.getFloatExtra("pHeight", 0) ; 			
	    	m_weight = intent.getFloatExtra("pWeight", 0) ;
	    	m_gender = intent.getIntExtra("pGender", 0) ;
	    	m_year = intent.getIntExtra("pYear", 1900) ;
	    	m_month = intent.getIntExtra("pMonth", 0) ;
	    	m_day = intent.getIntExtra("pDay", 0) ;
		    m_gstep = intent.getIntExtra("gStep", 0) ;
		    m_gdistance = intent.getIntExtra("gDistance", 0) ;
		    m_gcalroies = intent.getIntExtra("gCalroies", 0) ;
		    m_gsleep = intent.getFloatExtra("gSleep", 0) ;
		    mDev = intent.getStringExtra("DeviceN");
		    mSer = intent.getStringExtra("SerialN");
		    mSof = intent.getStringExtra("SoftV");
		    FirmNo = intent.getStringExtra("FirmNo");
		    FirmDe = intent.getStringExtra("FirmDes");
		    w_unit = intent.getBooleanExtra("dis_unit", false) ;
		    m_prefer = intent.getBooleanExtra("prefer", false) ;
		    // getSerializableExtra returns null when "Alarm" is absent, and that null is then sent
		    // on unchanged.
		    mAlarm = (ArrayList<EchoFitAlarms.Alarm>) intent.getSerializableExtra("Alarm");
		    AlarmCount =   intent.getIntExtra("Acount", 0) ;
		    LoadUp = intent.getBooleanExtra("LoadUp", false) ;
		   
	    	
	        // The layout has to be set before any findViewById call below, or those lookups return
	        // null.
	        setContentView(R.layout.birthday);
	    	mFirmwareUpdating = findViewById(R.id.firmware_updating);
			mFirmwareConfirm = findViewById(R.id.firmware_confirm);
			
			mProgUpdating = (ProgressBar) findViewById(R.id.progUpdating);
			mBtnCancel=(Button)findViewById(R.id.btnCancel);
			// Cancel hides the prompt and clears mGoUpdate, so later update-required callbacks do
			// not reopen it.
			mBtnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mFirmwareConfirm.setVisibility(View.GONE);
					mGoUpdate=false;
				}
			});
			mBtnOk=(Button)findViewById(R.id.btnOk);
			mBtnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mFirmwareConfirm.setVisibility(View.GONE);
					mFirmwareUpdating.setVisibility(View.VISIBLE);
					// As on profile_setup: sleep on disconnect off, then the recommended revision 2 s later.
					Rflkt rflkt = (Rflkt) getSensorConnection().getCurrentCapability(Capability.CapabilityType.Rflkt);
					if (rflkt!=null)
						rflkt.sendSetSleepOnDisconnect(false);
					// The Handler is created in a click handler, so the delayed upgrade runs on
					// the main thread 2000 ms after OK.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							SensorConnection sensorConnection=getSensorConnection();
							FirmwareUpgrade firmwareUpgrade = (FirmwareUpgrade) sensorConnection
									.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
							upgradeFirmware(sensorConnection, firmwareUpgrade.getRecommendedFirmwareRevision());
						}
					}, 2000);
					// This runs at once, before the delayed upgrade starts, so a further
					// update-required callback during those 2 s can show the prompt again.
					mGoUpdate=true;
				}
			});
			
	       
	        datePicker = (DatePicker) findViewById(R.id.datePicker1);
	        datePicker.setCalendarViewShown(false);
	        // Seeds the picker with the incoming date; the listener copies every change back into
	        // the fields that the DOB button sends.
	        datePicker.init(m_year,m_month,m_day, new DatePicker.OnDateChangedListener() {
	            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	  	        
	            	m_year = year;
	            	m_month = monthOfYear;
	            	m_day = dayOfMonth;
	                
	            }
	        });

	       
	        
	        // Builds the next-step Intent from the current field values, including any that
	        // callbacks updated after onCreate.
	        Button btnDOB = (Button) findViewById(R.id.btnDOB);
	        btnDOB.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SetBirthday.this, SetHeight.class);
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
			    	 intent.putExtra("pHeight", m_height);
			    	 intent.putExtra("pWeight", m_weight);
			    	 intent.putExtra("pGender", m_gender);
			    	 intent.putExtra("pYear", m_year);
			    	 intent.putExtra("pMonth", m_month);
			    	 intent.putExtra("pDay", m_day);
			    	 intent.putExtra("gStep",m_gstep);
			    	 intent.putExtra("gCalroies", m_gcalroies) ;
			    	 intent.putExtra("gDistance", m_gdistance);
			    	 intent.putExtra("gSleep", m_gsleep);
			    	 
			    	 intent.putExtra("Alarm", mAlarm);
			    	 intent.putExtra("dis_unit", w_unit);
			    	 intent.putExtra("Acount", AlarmCount);
			    	 intent.putExtra("prefer", m_prefer);
					startActivity(intent);
				}	
			});
	        }
	    
	   
	    
	    /**
	     * runOnUiThread runs the block at once on the UI thread, or posts it there from another
	     * thread, so the callback may come from any thread.
	     */
	    private void showFirmwareConfirm() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mFirmwareConfirm != null){
						mFirmwareConfirm.setVisibility(View.VISIBLE);
					}else{
						Log.d(TAG,"onDeviceInfoUpdate null pointer");
					}
				}
			});
	    }
	    
	    /**
	     * Marshals the flash percentage onto the UI thread; ProgressBar.setProgress clamps values
	     * outside 0..max.
	     */
	    private void updateFirmwareProgress(final int progress) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgUpdating.setProgress(progress);
				}
			});
	    }
	    
	    /**
	     * Does nothing here; the panel stays as it is on failure.
	     */
	    @Override
		protected void onFirmwareUpgradeFailed(SensorConnection sensorConnection) {
			
		}
	    
	    @Override
		protected void onFirmwareFlashProgressChanged(SensorConnection sensorConnection) 
	    {
			
			SensorConnection mySensorConnection = getSensorConnection();
			// Ignores progress from any connection other than this activity's own.
			if (sensorConnection.equals(mySensorConnection)) {
					
				final FirmwareUpgrade cap = (FirmwareUpgrade) sensorConnection.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
				final int downloadProgress = cap.getFirmwareFlashProgess();
				final FirmwareUpgrade.FirmwareUpgradeResult lastResult = cap.getLastFirmwareResult();
				
				updateFirmwareProgress(downloadProgress);
				
				
				// Teardown starts only on a success result; a null or failed result just updates
				// the bar.
				if ((lastResult != null) && lastResult.success()){
					
					Handler handler = new Handler();
				    // Waits 5000 ms so the finished progress stays visible before the panel is
				    // hidden, all sensors are disconnected and the activity closes.
				    handler.postDelayed(new Runnable() {
				   
				      public void run() {
				    	  
				    	  findViewById(R.id.firmware_updating).setVisibility(View.GONE);
				    	  disconnectAll();
						  finish();
				      }
				    }, 5000); 
				}
			}else{
				Log.d(TAG,"onFirmwareDownloadProgressChanged unexpected SensorConnection");
			}
	    	
	    	
	    }

		/**
		 * The following overrides do nothing on this screen.
		 */
		@Override
		protected void onConLoadComplete() {
			
		}

		@Override
		protected void onFirmwareFlashDone() {
			
		}

		@Override
		protected void onFirmwareDownloadProgressChanged(SensorConnection sensorConnection) {
			
		}

		@Override
		protected void onFirmwareUpdateRequired(SensorConnection sensorConnection) {
			Log.d(TAG,"Firmware need upgrade!!");
			
			
			
			SensorConnection mySensorConnection = getSensorConnection();
			// Prompts only for this activity's own connection.
			if (sensorConnection.equals(mySensorConnection)) {
				
				final FirmwareUpgrade cap = (FirmwareUpgrade) sensorConnection.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
				// Matching versions ("4." plus the recommended revision) clear mGoUpdate, as Cancel
				// does; only OK sets it again.
				if (mSof.equals("4." + cap.getRecommendedFirmwareRevision())) mGoUpdate = false;
				// Example: with a recommended revision of 12 and mSof "4.11", the title reads
				// "v4.12 include:" and the panel opens; with mSof "4.12", mGoUpdate was cleared
				// above and nothing is shown.
				if (mGoUpdate){
					TextView txtTitle = (TextView) findViewById(R.id.txtfirmwareNo);
					txtTitle.setText("v4." + cap.getRecommendedFirmwareRevision() + " include:");
					TextView txtDes = (TextView) findViewById(R.id.txtFirmDescription);
					txtDes.setText(cap.getFirmwareDescription(cap.getRecommendedFirmwareRevision()));
					showFirmwareConfirm();
				}

				
			}
		}

		@Override
		protected void onSensorConnectionStateChanged(SensorConnection sensorConnection) {
			
		}

		@Override
		protected void onMainServiceDisconnected() {
			
		}

		@Override
		protected void onMainServiceConnected() {
			
		}

		@Override  
	    protected void onFoundHRM() {
	        
			
		}  



		/**
		 * Replaces the profile, date included, but the picker is not reinitialised; a date
		 * reported here is sent on unless the user moves the picker afterwards.
		 */
		@Override
		protected void onUserProfile(float height, float weight, int sex, int year, int month, int day) {
			m_height = height ;
			m_weight = weight;
			m_gender = sex;
			m_year = year;
			m_month = month;
			m_day = day;
			
			
		}


		@Override
		protected void onGoal(int step, int distance, int calroies, float sleep) {
			// Replaces all four goals; only the step count is logged.
			m_gstep = step;
			m_gdistance = distance;
			m_gcalroies = calroies;
			m_gsleep = sleep;
			
			 Log.d(TAG,"step=" + m_gstep);
		}

		@Override
		protected void onOptionReceive(int dateformat, int timeformat, int startday, int watchface) {
			 Log.d(TAG,"Receive the Option!");
			 m_DateFormat = dateformat;
			 m_TimeFormat = timeformat;
			 m_StartDay = startday;
			 m_WatchFace = watchface;
			 
		}

		@Override
		protected void onDeviceInfo(int cmd, String content) {
			 // Codes 1, 2 and 3 set device name, serial number and software version; any other
			 // code is ignored.
			 if (cmd == 1){
				 mDev = content;
				 Log.d(TAG,"DeviceName=" + mDev);
			 }
			 else if (cmd == 2){
				 mSer = content;
				 Log.d(TAG,"SerialNo=" + mSer);
			 }
				 
			 else if (cmd == 3){
				 mSof = content;
				 Log.d(TAG,"SoftVer=" + mSof);
			 }
		}
		
		@Override
		protected void onReceiveDeviceInfo() {
			
		}

		@Override
		protected void onColorReceived(boolean invert) {
			// Stored and forwarded as "Invert".
			m_Invert = invert;
			
		}

		@Override
		protected void onFoundEcho() {
			
			
		}

		@Override
		protected void onGetAlarm(ArrayList<EchoFitAlarms.Alarm> alarms, int count) {
			// Keeps the list reference and count as reported, without checking them against each
			// other.
			mAlarm = alarms;
			AlarmCount = count;
		}

		@Override
		protected void onDisUnit(boolean disUnit) {
			// Stored and forwarded as "dis_unit".
			w_unit = disUnit;
			
		}

		@Override
		protected void onMobilePrefer(boolean prefer) {
			// Stored and forwarded as "prefer".
			m_prefer = prefer;
			
		}



		/**
		 * Does nothing here.
		 */
		@Override
		protected void onConAccept() {
			
			
		}



		/**
		 * Does nothing here.
		 */
		@Override
		protected void onConReject() {
			
			
		}




		
	
}
