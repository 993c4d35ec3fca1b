/*
 * Lets the user pick a body weight in pounds or kilograms, writes it to the device's user profile,
 * and then opens SetDailyGoal2. onCreate copies the profile, goals, display options, device
 * details and alarms from the launching Intent into fields. Callbacks from the SeviceActivity base
 * class may overwrite those fields while the screen is open. When the button is pressed, the
 * chosen weight is converted to kg and sent with SetUserProfile. Every field is then forwarded
 * under the same extra key it was read from, so the key strings must stay identical on both
 * screens.
 */
package com.melvera.echoutility;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.ralrevio.connector.capabilities.EchoFitAlarms;
import com.ralrevio.connector.conn.connections.SensorConnection;

import java.util.ArrayList;

public class SetWeight extends SeviceActivity {
	private float m_height;
	private float m_weight;
	private int m_gender;
	private int m_year;
	private int m_month;
	private int m_day;
	private int h_unit;
	/**
	 * Whole-pound weight computed once in onCreate; the lb branch of the unit listener restores
	 * it, so later profile updates never change it.
	 */
	private int temp_w;
	/**
	 * 0 means lb and 1 means kg, mirroring numPicker3; it starts at 0 because that picker starts
	 * on "lb".
	 */
	private int w_unit;
	private boolean LoadUp = false;
	/**
	 * Distance-unit flag from "dis_unit", kept separate from the weight unit in w_unit; it is only
	 * stored and forwarded.
	 */
	private boolean w_unit1 = false;
	private boolean m_prefer = false;
	private int m_gstep;
	private int m_gdistance;
	private int m_gcalroies;
	private float m_gsleep;
	private int m_DateFormat;
	private int m_TimeFormat;
	private int m_StartDay;
	private int m_WatchFace;
	
	public NumberPicker numPicker1;
	public NumberPicker numPicker2;
	public NumberPicker numPicker3;
	private static final String TAG = "SetWeight";  
	private String mDev;
	private String mSer;
	private String mSof;
	private boolean m_Invert;	
	private ArrayList<EchoFitAlarms.Alarm> mAlarm;
	private int AlarmCount;
	private String FirmNo;
	private String FirmDe;
	
	@Override
	protected void onFoundEcho() {
		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it = getIntent();
		m_DateFormat = it.getIntExtra("DateFormat", 0); 
        m_TimeFormat = it.getIntExtra("TimeFormat", 0); 
        m_StartDay = it.getIntExtra("StartDay", 0); 
        m_WatchFace = it.getIntExtra("WatchFace", 0); 
        m_Invert = it.getBooleanExtra("Invert", false);
		m_height = it.getFloatExtra("pHeight", (float)0.0);	
		m_weight = it.getFloatExtra("pWeight", (float)0.0);
		m_gender = it.getIntExtra("pGender", 0);	
		m_year = it.getIntExtra("pYear", 1900);
		m_month = it.getIntExtra("pMonth", 0);
		m_day = it.getIntExtra("pDay", 0);
		m_gstep = it.getIntExtra("gStep", 0);
		m_gdistance = it.getIntExtra("gDistance", 0);
		m_gcalroies = it.getIntExtra("gCalroies", 0);
		m_gsleep = it.getFloatExtra("gSleep", (float)0.0);
		mDev = it.getStringExtra("DeviceN");
        mSer = it.getStringExtra("SerialN");
        mSof = it.getStringExtra("SoftV");
        FirmNo = it.getStringExtra("FirmNo");
        FirmDe = it.getStringExtra("FirmDes");
        m_prefer = it.getBooleanExtra("prefer", false);
        w_unit1 = it.getBooleanExtra("dis_unit", false);
        // Unchecked cast of the serialized alarm list; it is null when the extra is absent, and it
        // is forwarded unchanged.
        mAlarm = (ArrayList<EchoFitAlarms.Alarm>)it.getSerializableExtra("Alarm");
		AlarmCount = it.getIntExtra("Acount" , 0);
		LoadUp=it.getBooleanExtra("LoadUp",false);
		setContentView(R.layout.weight_kg);
		// weight is stored in kg; the picker starts in lb, rounded to the nearest pound
		temp_w = (int)(2.205*m_weight+0.5);		
		numPicker1 = (NumberPicker) findViewById(R.id.numberPicker_kg1);
		numPicker1.setMaxValue(999);
		numPicker1.setMinValue(22);
		// For example, 70 kg gives 2.205*70 + 0.5 = 154.85, which truncates to 154 lb.
		numPicker1.setValue(temp_w);
		
		numPicker2 = (NumberPicker) findViewById(R.id.numberPicker_kg2);
		numPicker2.setMinValue(0);
		numPicker2.setMaxValue(9);
		numPicker2.setDisplayedValues(new String[] {".0",".1",".2",".3",".4",".5",".6",".7",".8",".9"});
		// Pounds are picked as whole numbers only, so the tenths picker is hidden until kg is
		// selected.
		numPicker2.setVisibility(View.INVISIBLE);
		
		numPicker3 = (NumberPicker) findViewById(R.id.numberPicker_W_unit2);
		numPicker3.setMinValue(0);
		numPicker3.setMaxValue(1);
		numPicker3.setDisplayedValues(new String[] {"lb","kg"});
		numPicker3.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
			@Override
			public void onValueChange(NumberPicker view, int oldValue, int newValue) {
				int temp_wg = 0;
				// Truncated first decimal digit of the stored kg weight; for example, 70.5 gives
				// 0.5*10 = 5, which becomes ".5" on numPicker2.
				temp_wg = (int)((m_weight-(int)m_weight)*10);
				if(newValue == 1){
					// The 10 to 454 kg range roughly matches the 22 to 999 lb range (22/2.205 ≈
					// 10, 999/2.205 ≈ 453).
					numPicker1.setMaxValue(454);
					numPicker1.setMinValue(10);					
					// Reads m_weight, which onUserProfile may have changed since onCreate, whereas
					// the lb branch shows the fixed temp_w.
					numPicker1.setValue((int)m_weight);
					numPicker2.setValue(temp_wg);
					numPicker2.setVisibility(View.VISIBLE);
					w_unit = 1;
				}
				else {	
					numPicker1.setMaxValue(999);
					numPicker1.setMinValue(22);
					numPicker1.setValue(temp_w);
					numPicker2.setVisibility(View.INVISIBLE);
					w_unit = 0;
				}
			}
		});
		Button btnweight = (Button)findViewById(R.id.btnweight);
		btnweight.setOnClickListener(new View.OnClickListener(){

			
			@Override
			public void onClick(View v) {
				// w_unit follows the last unit chosen; in kg mode the tenths picker adds its
				// digit, so 70 and 5 give 70.5.
				if (w_unit == 1) 
				{
					m_weight = numPicker1.getValue() + numPicker2.getValue() / 10.0F;
				}
				else
				{
					// Uses the inverse of the 2.205 factor applied when showing the weight in lb.
					m_weight = (float)(numPicker1.getValue() / 2.205);
				}
				// The weight is always in kg at this point; for example, 154 lb becomes 154/2.205
				// ≈ 69.84 kg, and that value is both sent and forwarded as "pWeight".
				SetUserProfile(m_height, m_weight, m_gender, m_year, m_month, m_day);
	        	// The extras carry the current field values, including any that device callbacks
	        	// replaced after onCreate.
	        	Intent intent = new Intent(SetWeight.this,
	        			SetDailyGoal2.class);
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
            	intent.putExtra("FirmDes",FirmDe);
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
        		intent.putExtra("prefer", m_prefer);
        		intent.putExtra("Alarm", mAlarm);
        		intent.putExtra("dis_unit", w_unit1);
        		intent.putExtra("Acount", AlarmCount);
        		startActivity(intent);
				
			}
			
		});
		
	}
	
	@Override
    protected void onConAccept()	
	{
		
	}
	
	@Override
    protected void onConLoadComplete()	
	{
		
	}
	
	@Override
    protected void onConReject()		
	{

	}
	
	/**
	 * Indexes other than 1 to 3 are ignored; the stored strings are forwarded as "DeviceN",
	 * "SerialN" and "SoftV".
	 */
	@Override
	protected void onDeviceInfo(int index, String content) {
		// 1 = device name, 2 = serial number, 3 = software version
		if (index == 1) {        			
			mDev = content;
			Log.d(TAG, "DeviceName="+mDev);
			
			
		} else if (index == 2) {
			mSer = content;
			Log.d(TAG, "SerialNo="+mSer);
			
		} else if (index == 3) {
			mSof = content;
			Log.d(TAG, "SoftVer="+mSof);
		}
	}
	
	@Override
	protected void onReceiveDeviceInfo() {
		
	}
	/**
	 * The received value replaces the "Invert" flag that is forwarded to the next screen.
	 */
	@Override
	protected void onColorReceived(boolean color){
		m_Invert = color;
	}
	@Override
	protected void onFoundHRM(){
		
	}
	@Override
	protected void onMainServiceConnected(){
		
	}
	@Override
	protected void onMainServiceDisconnected(){
		
	}

	@Override
	protected void onSensorConnectionStateChanged(SensorConnection sensorConnection) {
		
	}
	
	/**
	 * Replaces every profile field. Of these, only the kg branch of the unit picker rereads
	 * m_weight, and the button press overwrites it with the picked value before sending.
	 */
	@Override
	protected void onUserProfile(float height, float weight, int gender, int year, int month, int day){
		m_height = height;
		m_weight = weight;
		m_gender = gender;	
		m_year = year;
		m_month = month;
		m_day = day;
	}
	/**
	 * The goal values are only stored and forwarded; only the step count is logged.
	 */
	@Override
	protected void onGoal(int step, int distance, int celories, float sleeptime){
		m_gstep = step;
		m_gdistance = distance;
		m_gcalroies = celories;
		m_gsleep = sleeptime;
		Log.d(TAG, "step="+m_gstep);
	}
	
	/**
	 * Replaces the four display options that are forwarded under "DateFormat", "TimeFormat",
	 * "StartDay" and "WatchFace".
	 */
	@Override
	protected void onOptionReceive(int date, int time, int startDay, int watchFace){
		Log.d(TAG, "Receive the Option!");
		m_DateFormat = date; 
        m_TimeFormat = time; 
        m_StartDay = startDay; 
        m_WatchFace = watchFace;
	}
	@Override
    protected void onFirmwareUpdateRequired(SensorConnection paramSensorConnection){
    }
	@Override
    protected void onFirmwareUpgradeFailed(SensorConnection paramSensorConnection){
    }
	@Override
    protected void onFirmwareFlashDone(){
    }
	@Override
    protected void onFirmwareDownloadProgressChanged(SensorConnection paramSensorConnection){
    }
	@Override
    protected void onFirmwareFlashProgressChanged(SensorConnection paramSensorConnection){
    }
	/**
	 * The list and its count are replaced together so that "Alarm" and "Acount" stay consistent
	 * when forwarded.
	 */
	@Override
	protected void onGetAlarm(ArrayList<EchoFitAlarms.Alarm> alarms, int count){
        mAlarm = alarms;
        AlarmCount = count;
  	}
	/**
	 * Sets the distance-unit flag w_unit1, not the weight unit w_unit used by the button.
	 */
	@Override
	protected void onDisUnit(boolean unit)
	{
		w_unit1 = unit;
	}
	/**
	 * Stores the preference that is forwarded as "prefer".
	 */
	@Override
	protected void onMobilePrefer(boolean p)
	{
		m_prefer = p;
	}	
}
