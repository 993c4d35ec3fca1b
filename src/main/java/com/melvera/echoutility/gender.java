/*
 * Runs a screen where the user picks a gender from a two-row radio list, then opens the birthday
 * screen with that choice and every value it was started with. Device settings, profile, goals and
 * alarms arrive as intent extras and may be replaced by the service callbacks below before they
 * are passed on. The activity also offers a firmware upgrade: when the service reports that this
 * connection needs an update and the version differs, a confirm panel appears. OK starts the
 * upgrade, and flash progress drives a progress bar until a successful result hides the panel,
 * disconnects and closes the screen.
 */
package com.melvera.echoutility;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.EchoFitAlarms;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.connections.SensorConnection;

import java.util.ArrayList;
import java.util.HashMap;

public class gender extends SeviceActivity {
	private static final String TAG = "gender";
	private ArrayList<EchoFitAlarms.Alarm> mAlarm;
	private int AlarmCount;
	private String mDev;
	private String mSer;
	private String mSof;
	private String FirmNo;
	private String FirmDe;
	private boolean w_unit=false;
	private boolean mGoUpdate=true;
	private boolean m_prefer=false;
	private View mFirmwareUpdating=null;
    private View mFirmwareConfirm=null;
	private boolean LoadUp=false;
	private ProgressBar mProgUpdating=null;
	private Button mBtnCancel=null;
	private Button mBtnOk=null;
	private ListView listView; 
	private String[] list = { "Male", "Female" }; 
	/**
	 * Holds the checked row of the list: the key is the row position and the value 100 is only a
	 * marker, since getView tests just for the key's presence. onCreate and each item click leave
	 * exactly one key in it.
	 */
	private HashMap<Integer, Integer> map = new HashMap<Integer, Integer>(); 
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


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it =  getIntent(); 
		// Each extra read here is written back under the same key by the btngender listener, so
		// the next screen gets the same state. Missing extras fall back to the defaults given:
		// year 1900, otherwise 0, false or null.
		m_DateFormat=it.getIntExtra("DateFormat", 0);
		m_TimeFormat=it.getIntExtra("TimeFormat", 0);
		m_StartDay=it.getIntExtra("StartDay", 0);
		m_WatchFace=it.getIntExtra("WatchFace", 0);
		m_Invert=it.getBooleanExtra("Invert", false);
		m_height=it.getFloatExtra("pHeight", 0);
		m_weight=it.getFloatExtra("pWeight", 0);
		m_gender=it.getIntExtra("pGender", 0);
		m_year=it.getIntExtra("pYear", 1900);
		m_month=it.getIntExtra("pMonth", 0);
		m_day=it.getIntExtra("pDay", 0);
		m_gstep=it.getIntExtra("gStep", 0);
		m_gdistance=it.getIntExtra("gDistance", 0);
		m_gcalroies=it.getIntExtra("gCalroies", 0);
		m_gsleep=it.getFloatExtra("gSleep", 0);
		mDev=it.getStringExtra("DeviceN");
		mSer=it.getStringExtra("SerialN");
		mSof=it.getStringExtra("SoftV");
		FirmNo=it.getStringExtra("FirmNo");
		FirmDe=it.getStringExtra("FirmDes");	
		w_unit=it.getBooleanExtra("dis_unit", false);
		m_prefer=it.getBooleanExtra("prefer", false);	
		// Unchecked cast of the serialized alarm list; it is null when no "Alarm" extra was sent.
		mAlarm = (ArrayList<EchoFitAlarms.Alarm>) it.getSerializableExtra("Alarm");
		AlarmCount=it.getIntExtra("Acount", 0);
		LoadUp=it.getBooleanExtra("LoadUp", false);	
		
		// Any gender value other than 0 preselects row 1. For example, pGender 0 checks "Male" and
		// pGender 1 checks "Female"; m_gender itself is stored unchanged.
		if(m_gender==0)
			map.put(0, 100);
		else
			map.put(1, 100);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.gender);   
        mFirmwareUpdating = findViewById(R.id.firmware_updating);
        mFirmwareConfirm = findViewById(R.id.firmware_confirm);
        mProgUpdating = (ProgressBar) findViewById(R.id.progUpdating);
        mBtnCancel=(Button)findViewById(R.id.btnCancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		mFirmwareConfirm.setVisibility(View.GONE);
        		// A false flag stops later onFirmwareUpdateRequired calls from showing the confirm
        		// panel again.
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
        		// The upgrade is still scheduled when no Rflkt capability is present; only the
        		// sleep setting is skipped.
        		if (rflkt!=null)
        			rflkt.sendSetSleepOnDisconnect(false);
        		new Handler().postDelayed(new Runnable() {
        			public void run() {
        				SensorConnection sensorConnection=getSensorConnection();
        				FirmwareUpgrade firmwareUpgrade = (FirmwareUpgrade) sensorConnection
        						.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
        				// The recommended revision is read when the delayed task runs, not when OK
        				// is clicked.
        				upgradeFirmware(sensorConnection, firmwareUpgrade.getRecommendedFirmwareRevision());
        			}
        		}, 2000);
        		// Re-arms the flag so that a later update-required notice can show the confirm
        		// panel again.
        		mGoUpdate=true;
        	}
        });
		listView = (ListView) findViewById(R.id.listView1); 
		//UI:Go to Set Birthday
		Button btngender = (Button) findViewById(R.id.btngender);
		btngender.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Forwards the current field values. The service callbacks below and list clicks
				// (m_gender) may have changed them since onCreate.
				Intent intent = new Intent(gender.this,SetBirthday.class);	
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
				intent.putExtra("gStep", m_gstep);
				intent.putExtra("gCalroies", m_gcalroies);
				intent.putExtra("gDistance", m_gdistance);
				intent.putExtra("gSleep", m_gsleep);
				intent.putExtra("Alarm",mAlarm);
				intent.putExtra("Acount", AlarmCount);
				intent.putExtra("dis_unit", w_unit);
				intent.putExtra("prefer", m_prefer);
				startActivity(intent);		
				}
		});	
		 
        final RadioAdapter adapter = new RadioAdapter(this); 
        listView.setAdapter(adapter); 
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) { 
				// Clearing before putting keeps a single selection. For example, tapping position
				// 1 leaves {1=100} and m_gender 1, and notifyDataSetChanged makes getView redraw
				// both radio buttons.
				map.clear(); 
				m_gender=position;
				map.put(position, 100); 
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * onResume, onDestroy and onPause only pass through to the superclass.
	 */
	public void onResume()
	{
		super.onResume();
	}
	
	public void onDestroy()
    {
        super.onDestroy();
    }
	
	public void onPause()
    {
        super.onPause();
    } 
	
	public void GoBack()
    {

    } 
	
	/**
	 * Posts to the UI thread because view visibility must be changed there. If the layout has no
	 * confirm view, it only logs.
	 */
	private void showFirmwareConfirm()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (mFirmwareConfirm!=null)
                	mFirmwareConfirm.setVisibility(View.VISIBLE);
                else
                	Log.d(TAG,"onDeviceInfoUpdate null pointer");
            }
        });
     
    }
	
	/**
	 * The progress value goes straight to the bar on the UI thread.
	 */
	private void updateFirmwareProgress(final int progress)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
            	mProgUpdating.setProgress(progress);
            } 
        });
    }
	
	@Override
    protected void onFirmwareUpgradeFailed(SensorConnection sensorConnection)// Failed
    {
        
    }
	
	@Override
    protected void onFirmwareFlashProgressChanged(SensorConnection sensorConnection)// progress changed
    {
		SensorConnection mySensorConnection = getSensorConnection();

		// Progress reports from any other connection are only logged.
		if ( sensorConnection.equals(mySensorConnection))// Only handle our own connection
        {
			final FirmwareUpgrade firmwareUpgrade = 
			    	(FirmwareUpgrade) sensorConnection.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);	
			// Reads both the flash progress and the last result from the FirmwareUpgrade
			// capability of the reporting connection.
			final int downloadProgress = firmwareUpgrade.getFirmwareFlashProgess();
			final FirmwareUpgrade.FirmwareUpgradeResult lastResult = firmwareUpgrade.getLastFirmwareResult();
			updateFirmwareProgress(downloadProgress);
			//loadSuccess,upgrade finished
			if ((lastResult != null) && lastResult.success())
            {
				Handler h = new Handler();
				h.postDelayed(new Runnable()
		          {
					  public void run()
					  {				  
						  findViewById(R.id.firmware_updating).setVisibility(View.GONE); 
						  disconnectAll();
						  finish();
					  }
				  }, 5000);
            }
        } else
        {
        	Log.d(TAG,"onFirmwareDownloadProgressChanged unexpected SensorConnection");
        }
    }
	
	@Override
    protected void onConLoadComplete() 
    {
    	
    }
	
	@Override
    protected void onFirmwareFlashDone()// Complete
    {
    	
    }
	
	@Override
    protected void onFirmwareDownloadProgressChanged(SensorConnection sensorConnection)// downloading
    {
		
    }
	
	@Override
    protected void onFirmwareUpdateRequired(SensorConnection sensorConnection) 
    {
    	Log.d(TAG,"Firmware need upgrade!!");
    	SensorConnection mySensorConnection = getSensorConnection();

		if ( sensorConnection.equals(mySensorConnection))// Only handle our own connection
        { 
			FirmwareUpgrade firmwareUpgrade = 
			    	(FirmwareUpgrade) sensorConnection.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);	
			// Prefixes "4." to the recommended revision so it can be compared with mSof. mSof
			// comes from the "SoftV" extra or from onDeviceInfo index 3. For example, revision 12
			// gives "4.12", and the title below shows "v4.12 include:".
			String str="4."+firmwareUpgrade.getRecommendedFirmwareRevision();
			// Matching versions clear mGoUpdate, as Cancel does; only OK sets it again.
			if(mSof.equals(str))
				mGoUpdate=false;
			if(mGoUpdate){
				 	//Show the No. of firmware update
			        TextView txtTitle = (TextView)findViewById(R.id.txtfirmwareNo);		  
			        txtTitle.setText("v4."+firmwareUpgrade.getRecommendedFirmwareRevision()+" include:");  		        
			        //show the description that firmware updating
			        TextView txtDes = (TextView) findViewById(R.id.txtFirmDescription);		   			
			        txtDes.setText(firmwareUpgrade.getFirmwareDescription(
			        		        				firmwareUpgrade.getRecommendedFirmwareRevision()));
		        
			        //show firmware update button
			        showFirmwareConfirm();
			}	
        }
    }
    
    @Override
    protected void onSensorConnectionStateChanged(SensorConnection sensorConnection) 
    {
    	
    }
    
    @Override
    protected void onMainServiceDisconnected() 
    {
    	
    }
    
    @Override
    protected void onMainServiceConnected() 
    {
            	
    }
    
    @Override
    protected void onFoundHRM()
    {
    	
    }
    
    /**
     * Overwrites the profile fields so the values forwarded to the birthday screen come from the
     * device. The list's checked row (map) is not updated here.
     */
    @Override
    protected void onUserProfile(float Height, float Weight, int Gender, int Year, int Month, int Day)
    {
    	
    	m_height=Height;
    	m_weight=Weight;
    	m_gender=Gender;
    	m_year=Year;
    	m_month=Month;
    	m_day=Day;
    	
    }
    
    @Override
    protected void onGoal(int Step, int Distance, int Calroies, float Sleep)
    {
    	
    	// Goal values replace the ones from the intent and are forwarded later under "gStep",
    	// "gDistance", "gCalroies" and "gSleep".
    	m_gstep=Step;
    	m_gdistance=Distance;
    	m_gcalroies=Calroies;
    	m_gsleep=Sleep;
    	Log.d(TAG,"step="+m_gstep);
        
    }
    
    @Override
    protected void onOptionReceive(int DateFormat, int TimeFormat, int StartDay, int WatchFace)
    {
    	Log.d(TAG,"Receive the Option!");
    	// These option values replace the intent extras and are forwarded on the next button
    	// press.
    	m_DateFormat=DateFormat;
    	m_TimeFormat=TimeFormat;
    	m_StartDay=StartDay;
    	m_WatchFace=WatchFace;
    }
    
    @Override
    protected void onDeviceInfo(int index, String content) 
    {
    	// 1: device name, 2: serial number, 3: software version
    	if(index==1)
    	{
    		mDev=content;
    		Log.d(TAG,"DeviceName="+mDev);
    	}	
    	else if(index==2)
    	{
    		mSer=content;
    		Log.d(TAG,"SerialNo="+mSer);
    	}
    	else if(index==3)
    	{
    		mSof=content;
    		Log.d(TAG,"SoftVer="+mSof);
    	}
    }
    
    @Override
    protected void onReceiveDeviceInfo()
    {
    	
    }
    
    @Override
    protected void onColorReceived(boolean invert) 
    {
    	// Stored only so that it is forwarded as the "Invert" extra.
    	m_Invert=invert;
    }
    
    @Override
    protected void onFoundEcho()
    {
    	
    } 
    
    @Override
    protected void onGetAlarm(ArrayList<EchoFitAlarms.Alarm> alarms, int count)
    {
    	
    	// The list reference and count are kept as given and forwarded as "Alarm" and "Acount".
    	mAlarm=alarms;
		AlarmCount=count;
    }
    
    @Override
    protected void onDisUnit(boolean disUnit)
    {
    	// Forwarded as "dis_unit".
    	w_unit=disUnit;
    }
    
    @Override
    protected void onMobilePrefer(boolean prefer)
    {
    	// Forwarded as "prefer".
    	m_prefer=prefer;
    }
    
    @Override
    protected void onConAccept()
    {
    	
    }
    
    @Override
    protected void onConReject()
    {
    	
    }
    
    /**
     * Supplies one row per entry of list, reusing row views through RadioHolder. Each row's
     * checked state comes from map, so changes to map show only after notifyDataSetChanged.
     */
    class RadioAdapter extends BaseAdapter { 
		private Context context; 

		public RadioAdapter(Context context) { 
			this.context = context; 
		} 

		@Override
		public int getCount() { 
			return list.length; 
		} 

		@Override
		public Object getItem(int position) { 
			return list[position]; 
		} 

		@Override
		public long getItemId(int position) { 
			// The row position is used as the id, which matches the position passed to
			// onItemClick.
			return position; 
		} 

		@Override
		public View getView(int position, View convertView, ViewGroup parent) { 
			RadioHolder holder = null; 
			// A new row is inflated only when there is no recycled view; its holder is stored as
			// the tag so a recycled view skips the lookups.
			if (convertView == null) { 
				convertView = LayoutInflater.from(context).inflate( 
						R.layout.radio, null); 
				holder = new RadioHolder(convertView); 
				convertView.setTag(holder); 
			} else { 
				holder = (RadioHolder) convertView.getTag(); 
			} 
			// The radio button is checked exactly when map has a key for this position. It is set
			// on every call because a recycled view keeps its old state.
			holder.radio.setChecked(map.get(position) == null ? false : true); 
			holder.item.setText(list[position]); 
			return convertView; 
		} 
	}

	/**
	 * Caches the text and radio views of one row so getView need not look them up again.
	 */
	class RadioHolder { 
		private TextView item; 
		private RadioButton radio; 

		public RadioHolder(View view) { 
			item = (TextView) view.findViewById(R.id.item_text); 
			radio = (RadioButton) view.findViewById(R.id.item_radio); 
		} 
	}
}
