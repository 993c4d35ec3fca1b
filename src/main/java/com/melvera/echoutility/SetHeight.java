/*
 * Collects the user's height during a setup sequence. It reads settings, profile, goals, device
 * details and alarms from the launching Intent and shows the height in feet and inches or in
 * centimetres on three NumberPickers. When the button is pressed it converts the chosen height
 * back to metres and passes every value on to SetWeight. Between creation and the button press,
 * the overridden base-class hooks can replace the held fields, so the newest values are the ones
 * passed on.
 */
package com.melvera.echoutility;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.ProgressBar;

import com.ralrevio.connector.capabilities.EchoFitAlarms;
import com.ralrevio.connector.conn.connections.SensorConnection;

import java.util.ArrayList;

/**
 * Keeps each incoming value in a field so the button handler can copy it into the next Intent
 * unchanged, apart from the height.
 */
public class SetHeight extends SeviceActivity {

	private static final String TAG = "SetHeight";
	private int m_DateFormat = 0;
	private int m_TimeFormat = 0;
	private int m_StartDay = 0;				
	private int m_WatchFace = 0;
	private boolean m_Invert = false;
	/**
	 * Height in metres: onCreate multiplies it by 3.281 to get feet, and the button handler
	 * divides centimetres by 100 to store it.
	 */
	private float m_height = (float) 0.0; 
	private float m_weight = (float) 0.0;
	private int m_gender = 0;
	private int m_year;
	private int m_month = 0;
	private int m_day=0;
	private int m_gstep=0;
	private int m_gdistance=0;
	private int m_gcalroies=0;
	private float m_gsleep=(float) 0.0;
	private String mDev;
	private String mSer;
	private String mSof;
	/**
	 * Mirrors numPicker3, with 0 for feet and inches and 1 for centimetres. The scroll listener
	 * limits the inches picker only while this is 0.
	 */
	private int w_unit = 0;   
    public NumberPicker numPicker1;
	public NumberPicker numPicker2;
	public NumberPicker numPicker3;
 	/**
 	 * Distance-unit flag that this screen never reads. It is only passed on and can be replaced by
 	 * onDisUnit.
 	 */
 	private boolean w_unit1=false;
 	private String FirmNo;
 	private String FirmDe; 
  	private boolean LoadUp =false;
	/**
	 * Whole-feet part of m_heifloat, truncated by the cast and used as numPicker1's value in feet
	 * mode.
	 */
	private int temp_h;
	private float m_heifloat = (float) 0.0;
	private ArrayList<EchoFitAlarms.Alarm> mAlarm;
	private int AlarmCount;
	
	private ProgressBar     mProgUpdating = null;
	private Button mBtnCancel = null;
	private Button mBtnOk = null;
	private View    mFirmwareUpdating   = null;
	private View    mFirmwareConfirm    = null;
	private boolean mGoUpdate = true; 
	
	private boolean m_prefer=false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent it = getIntent();
		
		// user preference mobile option
		m_DateFormat = it.getIntExtra("DateFormat", 0);
		m_TimeFormat = it.getIntExtra("TimeFormat", 0);
		m_StartDay = it.getIntExtra("StartDay", 0);
		m_WatchFace = it.getIntExtra("WatchFace", 0);
		m_Invert = it.getBooleanExtra("Invert", false);
		
		//user profile 
		m_height = it.getFloatExtra("pHeight" , 0);
		m_weight = it.getFloatExtra("pWeight" , 0);
		m_gender = it.getIntExtra("pGender", 0);
		// Falls back to 1900 when the extra is missing, while the other date parts fall back to 0.
		m_year = it.getIntExtra("pYear", 1900);
		m_month = it.getIntExtra("pMonth", 0);
		m_day = it.getIntExtra("pDay", 0);
		 
		//user goal 
		m_gstep= it.getIntExtra("gStep", 0);
		m_gdistance = it.getIntExtra("gDistance", 0);
		m_gcalroies= it.getIntExtra("gCalroies", 0);
		m_gsleep= it.getFloatExtra("gSleep", (float)0);
		
		//user Device
		mDev =it.getStringExtra("DeviceN");
		mSer = it.getStringExtra("SerialN");
		mSof = it.getStringExtra("SoftV");	
			
		//F/W Version
		FirmNo = it.getStringExtra("FirmNo");
		FirmDe= it.getStringExtra("FirmDes");
		
		//Unit
		w_unit1 = it.getBooleanExtra("dis_unit",false);
		
		// Unchecked cast; the result is null when no "Alarm" extra was sent, and it is forwarded
		// as is.
		mAlarm = (ArrayList<EchoFitAlarms.Alarm>) it.getSerializableExtra("Alarm");
 		
		m_prefer = it.getBooleanExtra("prefer",false);
			
		
		AlarmCount = it.getIntExtra("Acount", 0);
		
		LoadUp= it.getBooleanExtra("LoadUp",false);
		
		// metres to feet
		m_heifloat = (float)3.281 * m_height;
		temp_h = (int)m_heifloat;
		//height
		setContentView(R.layout.height_ft);
		
		mFirmwareUpdating   = findViewById(R.id.firmware_updating);
		mFirmwareConfirm    = findViewById(R.id.firmware_confirm);
		
		mProgUpdating     = (ProgressBar) findViewById(R.id.progUpdating);
		
		
		
		numPicker1 = (NumberPicker) findViewById(R.id.numberPicker_ft1);
		numPicker1.setMaxValue(9);
		numPicker1.setMinValue(3);
		// Feet picker spans 3 to 9; a stored height under about 0.91 m, such as the default 0,
		// gives a value below this range.
		numPicker1.setValue((temp_h));
		numPicker2 = (NumberPicker) findViewById(R.id.numberPicker_ft2);
		// At 3 feet the inches start at 4, making 3 ft 4 in the lowest selectable height. The
		// range is set here as well because the scroll listener only runs after the user scrolls.
		if(numPicker1.getValue()==3){
			Log.d(TAG,"her her");
			numPicker2.setMaxValue(11);
			numPicker2.setMinValue(4);
		}
		else{
			numPicker2.setMaxValue(11);
			numPicker2.setMinValue(0);
		}
		
		// Fractional feet times 12, truncated to whole inches.
		numPicker2.setValue((int)(12*(m_heifloat-temp_h)));
		numPicker1.setOnScrollListener(
				new NumberPicker.OnScrollListener(){
					@Override
					public void onScrollStateChange(NumberPicker view, int scrollState) {
						Log.d(TAG,"Right here");
						// Acts only once scrolling settles and only in feet mode. In centimetre
						// mode numPicker1 holds centimetres and numPicker2 is hidden.
						if(w_unit==0 && scrollState==SCROLL_STATE_IDLE){
							if (numPicker1.getValue()==3){
								numPicker2.setMinValue(4);
								numPicker2.setMaxValue(11);
							}
							else{
								numPicker2.setMinValue(0);
								numPicker2.setMaxValue(11);
							}
						}
					}
					
				}
		);
		
		//height unit
 		numPicker3 = (NumberPicker) findViewById(R.id.numberPicker_unit);
		numPicker3.setMinValue(0);
		numPicker3.setMaxValue(1);
		// Index 0 shows "ft-in" and index 1 shows "cm", matching the values that w_unit takes.
		String[] nums = new String[] { "ft-in", "cm" };
		numPicker3.setDisplayedValues(nums);

		numPicker3.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// ft to cm
				if(newVal ==1){
					Log.d(TAG,"Yes YES");
					w_unit=1;
					numPicker2.setVisibility(View.INVISIBLE);
					// Centimetre range is 100 to 303, and the value comes from the stored
					// m_height, for example 1.75 m gives 175. Any unsaved picker choice is dropped
					// when switching units.
					numPicker1.setMaxValue(303);
					numPicker1.setMinValue(100);
					numPicker1.setValue((int)(m_height*100));
				}
				// cm to ft
				if(newVal ==0){
					w_unit=0;
					// Recomputes feet from the stored metres, not from the centimetre picker, so
					// the display returns to the last saved height.
					m_heifloat = (float)3.281 * m_height;
					temp_h = (int)m_heifloat;
					numPicker1.setMaxValue(9);
					numPicker1.setMinValue(3);
                    numPicker1.setValue(temp_h);
					numPicker2.setValue((int)(12*(m_heifloat-temp_h)));
					numPicker2.setVisibility(View.VISIBLE);
				}
				
			}
		});
		
		//Store heigh info
		Button btnheight  = (Button) findViewById(R.id.btnheight);
		btnheight.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// Reads the unit from the picker again at press time instead of relying on the
                	// listener's copy.
                	w_unit = numPicker3.getValue();
                	// Centimetres: 175 / 100 = 1.75 m. Feet and inches: 5 ft 8 in gives (30.48 × 5
                	// + 2.54 × 8) / 100 = (152.4 + 20.32) / 100 = 1.7272 m.
                	if(w_unit==1)
                		m_height= ((float) numPicker1.getValue())/100;
                	else
                		m_height= ((float) (30.48*numPicker1.getValue() + 2.54*numPicker2.getValue()))/100;
                    // Launch SetWeight activity
                    Intent intent = new Intent(SetHeight.this, SetWeight.class);
                    // Keys match the ones onCreate reads, so the next activity can read them in
                    // the same way.
                    intent.putExtra("DateFormat" , m_DateFormat);
                    intent.putExtra("TimeFormat" , m_TimeFormat);
                    intent.putExtra("StartDay" , m_StartDay);
                    intent.putExtra("WatchFace" , m_WatchFace);
                    intent.putExtra("Invert" , m_Invert);
                    intent.putExtra("DeviceN", mDev);
                    intent.putExtra("SerialN", mSer);
                    intent.putExtra("SoftV", mSof);    
                    intent.putExtra("LoadUp", LoadUp);    
                    intent.putExtra("FirmNo", FirmNo);    
                    intent.putExtra("FirmDes", FirmDe);   
                    
                    // The only value changed by this screen; the rest are the values received or
                    // last set by the hooks.
                    intent.putExtra("pHeight" , m_height); 
                    intent.putExtra("pWeight" , m_weight);
                    intent.putExtra("pGender", m_gender); 	// Store gender
                    intent.putExtra("pYear", m_year);		 // Store Year
                    intent.putExtra("pMonth", m_month);	// Store Month
                    intent.putExtra("pDay", m_day);		// Store Day
                    intent.putExtra("prefer", m_prefer);
                    intent.putExtra("gStep", m_gstep); 
                    intent.putExtra("gCalroies", m_gcalroies); 
                    intent.putExtra("gDistance", m_gdistance);
                    intent.putExtra("gSleep" , m_gsleep);
                    intent.putExtra("Alarm", mAlarm);
                    intent.putExtra("dis_unit" , w_unit1);
                    intent.putExtra("Acount" , AlarmCount);
                    
                    startActivity(intent); 
                }
        });
	}
	
	/**
	 * No-op overrides: this screen does not react to connection events.
	 */
	@Override
	protected void onMainServiceConnected() {}

	@Override
	protected void onConLoadComplete() {} 

	@Override
	protected void onConAccept() {} 
	
	@Override
	protected void onConReject() {} 
	
	@Override
	protected void onFoundHRM() {}	

	@Override
	protected void onFoundEcho() {}
	
	/**
	 * Keeps the invert setting current, so the button handler forwards the latest value instead of
	 * the Intent's.
	 */
	@Override
	protected void onColorReceived(boolean invert) {
		m_Invert = invert;
	} 
	
	@Override
	protected void onOptionReceive(int date, int time, int start, int cface) {
		Log.d(TAG,"Receive the Option!");
		m_DateFormat = date;
		m_TimeFormat = time;
		m_StartDay = start;				
		m_WatchFace = cface;
	}
	
	@Override
	protected void onUserProfile(float height, float weight, int gender, int year, int month, int day) {
		m_height = height;
		m_weight = weight;
		m_gender = gender;
		m_year = year;
		m_month = month;
		m_day = day;
	}
	
	@Override
	protected void onGoal(int step, int distance, int calroies,float Sleep) { 
		m_gstep = step;
		m_gdistance = distance;
		m_gcalroies = calroies;
		m_gsleep=Sleep;
		Log.d(TAG,"step="+m_gstep);
	}
	@Override
	protected void onReceiveDeviceInfo() {	
	}
	
	@Override
	protected void onDisUnit(boolean dis_unit) {
		w_unit1 = dis_unit;
	}

	@Override
	protected void onGetAlarm(ArrayList<EchoFitAlarms.Alarm> emAlarm,int Count) {
		mAlarm = emAlarm;
		AlarmCount = Count;
		
	}
	
	@Override
	protected void onDeviceInfo(int DeviceCount,String DeviceInfo) {
		
		if(DeviceCount==1){
			mDev = DeviceInfo;
			Log.d(TAG,"DeviceName="+mDev);
		}else if(DeviceCount==2){
			mSer = DeviceInfo;
			Log.d(TAG,"SerialNo="+mSer);
		}else if(DeviceCount==3){
			mSof = DeviceInfo;
			Log.d(TAG,"SoftVer="+mSof);
		}
	}
	
	@Override
	protected void onMobilePrefer(boolean prefer) {
		m_prefer=prefer;
	}
	
	@Override
	protected void onSensorConnectionStateChanged(SensorConnection connection) {}	

	@Override
	protected void onMainServiceDisconnected() {}
	
	/**
	 * Firmware hooks are also no-ops, and the firmware view fields found in onCreate are not
	 * changed by this screen.
	 */
	@Override
	protected void onFirmwareUpdateRequired(SensorConnection connection){}	
	@Override
	protected void onFirmwareDownloadProgressChanged(SensorConnection connection){}	
	@Override
	protected void onFirmwareFlashProgressChanged(SensorConnection connection){}
	@Override
	protected void onFirmwareFlashDone() {};	
	@Override
	protected void onFirmwareUpgradeFailed(SensorConnection connection) {};

}
