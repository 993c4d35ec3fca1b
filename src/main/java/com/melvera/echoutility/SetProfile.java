/*
 * Shows a profile screen for editing gender, date of birth, height and weight. onCreate reads
 * every setting from the launching intent and fills the labels, with height and weight shown in
 * the saved units. Tapping a row opens a dialog. Confirming it updates the field and the label,
 * then passes all six profile values to SetUserProfile. The height and weight dialogs reuse the
 * numPicker fields, and the gender dialog shares the map field with RadioAdapter. onBackPressed
 * puts every value back into an intent for FunctionsActivity, so settings this screen never
 * touches still travel back along with the edited profile.
 */
package com.melvera.echoutility;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrevio.connector.capabilities.EchoFitAlarms;
import com.ralrevio.connector.conn.connections.SensorConnection;

import java.util.ArrayList;
import java.util.HashMap;

public class SetProfile extends SeviceActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener{
	private static final String TAG = "Profile";
	/**
	 * The display and goal settings below, mInvert and the device strings are only read from the
	 * intent and passed back in onBackPressed; nothing here changes them.
	 */
	private int mDateFormat=0;
	private int mTimeFormat=0;
	private int mWeekStartDay=0;
	private int mWatchStyle=0;
	private int m_gstep=0;
	private int m_gdistance=0;
	private int m_gcalroies=0;
	private float m_gsleep=0;
	private boolean mInvert=false;
	/**
	 * Height is kept in metres: onCreate multiplies it by 100 to show centimetres, and the cm
	 * picker divides by 100 when storing.
	 */
	private float m_height;
	/**
	 * Weight is kept in kilograms; the pound display and picker convert from it with the 2.205
	 * factor.
	 */
	private float m_weight;
	private boolean m_prefer=false;
	/**
	 * Holds the "dis_unit" extra; onDisUnit overwrites it, and onBackPressed passes it back.
	 */
	private boolean w_unit1=false;
	/**
	 * Gender code: the dialog stores 0 for male and 1 for female, and the labels treat any nonzero
	 * value as female.
	 */
	private int m_gender;
	private int m_year;
	/**
	 * Month is zero-based, as DatePicker returns it; the DOB label adds 1 before showing it.
	 */
	private int m_month;
	private int m_day;
	private String  m_DeviceName;
	private String  m_SerialNo;
	private String  m_SoftVer;
	private ListView listView;
	private ArrayList<EchoFitAlarms.Alarm> mAlarm=new ArrayList<EchoFitAlarms.Alarm>();
	private int AlarmCount;
	private int ident=0;
	/**
	 * The height and weight dialogs both assign these fields. Button handlers read them when
	 * tapped, so they act on the pickers of the most recently opened dialog.
	 */
	private NumberPicker numPicker1;
	private NumberPicker numPicker2;
	private NumberPicker numPicker3;
	/**
	 * Height unit: 1 means cm and 0 means ft-in, which also matches the unit picker's index, where
	 * "ft-in" is 0 and "cm" is 1.
	 */
	private int h_unit=1;  //initialize to cm
	/**
	 * Weight unit: 1 means kg and 0 means lb, matching the unit picker's displayed values "lb" and
	 * "kg".
	 */
	private int w_unit=1;    //initialize to kg
    /**
     * Row order matches the gender codes: position 0 is Male and position 1 is Female.
     */
    private String [] list = {"Male", "Female"};
    /**
     * Marks the checked gender row by its position key; the value 100 is only a marker, since
     * RadioAdapter checks key presence. The map is cleared before each put, so it holds at most
     * one key.
     */
    private HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
 
	private DatePickerDialog.OnDateSetListener DatePickerListener= new DatePickerDialog.OnDateSetListener(){
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth){
			
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Intent it=getIntent();		
		mDateFormat=it.getIntExtra("DateFormat", 0);
		mTimeFormat=it.getIntExtra("TimeFormat", 0);
		mWeekStartDay=it.getIntExtra("StartDay", 0);
		mWatchStyle=it.getIntExtra("WatchFace", 0);
		mInvert=it.getBooleanExtra("Invert", false);
		m_height=it.getFloatExtra("pHeight", 0);
		m_weight=it.getFloatExtra("pWeight", 0);
		m_gender=it.getIntExtra("pGender", 0);
		// A missing year falls back to 1900, while month and day fall back to 0.
		m_year=it.getIntExtra("pYear", 1900);
		m_month=it.getIntExtra("pMonth", 0);
		m_day=it.getIntExtra("pDay", 0);
		m_gstep=it.getIntExtra("gStep", 0);
		m_gdistance=it.getIntExtra("gDistance", 0);
		m_gcalroies=it.getIntExtra("gCalroies", 0);
		m_gsleep=it.getFloatExtra("gSleep", 0);
		m_DeviceName=it.getStringExtra("DeviceN");
		m_SerialNo=it.getStringExtra("SerialN");
		m_SoftVer=it.getStringExtra("SoftV");
		h_unit=it.getIntExtra("hei_unit", 1);
		m_prefer=it.getBooleanExtra("prefer", false);
		w_unit=it.getIntExtra("wei_unit", 1);
		w_unit1=it.getBooleanExtra("dis_unit", false);
		// The extra is cast without checks. A missing "Alarm" extra leaves the list null, and it
		// is passed back as is in onBackPressed.
		mAlarm=(ArrayList<EchoFitAlarms.Alarm>)it.getSerializableExtra("Alarm");
		AlarmCount=it.getIntExtra("Acount", 0);
		setContentView(R.layout.profile);			
		View gender=findViewById(R.id.click_gender);
		TextView genderT=(TextView)findViewById(R.id.genderText);
		if(this.m_gender==0){
			genderT.setText(getResources().getString(R.string.ID_TEXT_MALE));
		}else{
			genderT.setText(getResources().getString(R.string.ID_TEXT_FEMALE));
		}
		gender.setOnClickListener(this);
		View DOB=findViewById(R.id.click_DOB);
		DOB.setOnClickListener(this);
		TextView DOBView=(TextView)findViewById(R.id.txtDOB);
		// Zero-based month to calendar month: a stored 0 is shown as 1.
		int temp_mo=m_month+1;
		DOBView.setText(m_year+"/"+temp_mo+"/"+m_day);
		View height=findViewById(R.id.click_height);
		height.setOnClickListener(this);
		TextView heightView=(TextView)findViewById(R.id.txtheight);
		// Example: 1.75 m shows "175.0 cm". In ft-in, (175 + 0.5) / 2.54 = 69.09 truncates to 69
		// inches, which splits into 69 / 12 = 5 ft and 69 % 12 = 9 in.
		if(h_unit==1){  //cm is active
			heightView.setText(m_height*100+" cm");
		}else{
			int temp1=(int)((m_height*100+0.5)/2.54);
			int temp2=temp1/12;
			int temp3=temp1%12;
			heightView.setText(temp2+"ft"+temp3+"in");
		}
		View weight=findViewById(R.id.click_weight);
		weight.setOnClickListener(this);
		TextView weightView=(TextView)findViewById(R.id.txtweight);
		if(w_unit==1){  //kg is active;
			// The raw float is concatenated, so 70 kg appears as "70.0kg".
			weightView.setText(m_weight+"kg");
		}else{
			// Rounded to the nearest pound. For example, 70 kg gives 70 * 2.205 = 154.35, shown as 154lb.
			int temp4=(int)(m_weight*2.205+0.5);
			weightView.setText(temp4+"lb");
		}
	}
	
	/**
	 * Of the service callbacks from here to onConReject, only onDisUnit and onMobilePrefer change
	 * state; the rest do nothing on this screen.
	 */
	@Override
	protected void onFirmwareDownloadProgressChanged(SensorConnection sensorConnection) {

	}

	@Override
	protected void onFirmwareFlashDone() {

	}

	@Override
	protected void onFirmwareFlashProgressChanged(SensorConnection sensorConnection) {

	}

	@Override
	protected void onFirmwareUpdateRequired(SensorConnection sensorConnection) {

	}

	@Override
	protected void onFirmwareUpgradeFailed(SensorConnection sensorConnection) {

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
	protected void onConLoadComplete() {

	}

	@Override
	protected void onFoundHRM() {

	}

	@Override
	protected void onUserProfile(float height, float weight, int sex, int year,
			int month, int day) {

	}
	
	@Override
	protected void onGoal(int step, int distance, int calroies, float sleep) {

	}

	/**
	 * Stored so the latest distance-unit flag goes back with onBackPressed.
	 */
	@Override
	protected void onDisUnit(boolean disUnit){
		w_unit1=disUnit;
	}
	
	@Override
	protected void onMobilePrefer(boolean prefer){
		m_prefer=prefer;
	}

	@Override
	protected void onOptionReceive(int optionId, int value1, int value2,
			int value3) {
		
	}
	
	@Override
	protected void onDeviceInfo(int index, String content) {
		
	}
	
	@Override
	protected void onReceiveDeviceInfo() {
		
	}
	@Override
	protected void onColorReceived(boolean enabled){
		
	}
	
	@Override
	protected void onGetAlarm(ArrayList<EchoFitAlarms.Alarm> alarms,int count){
		
	}
	
	@Override
	protected void onFoundEcho() {
	}

	@Override
	protected void onConAccept() {
	}

	@Override
	protected void onConReject() {
	}

	/**
	 * Replaces the default back action. It starts FunctionsActivity with the same keys onCreate
	 * read, so edited profile values and unchanged settings both travel back, then finishes this
	 * activity.
	 */
	public void onBackPressed(){	
		Intent intent=new Intent(this, FunctionsActivity.class);
		intent.putExtra("DateFormat", mDateFormat);
		intent.putExtra("TimeFormat", mTimeFormat);
		intent.putExtra("StartDay", mWeekStartDay);
		intent.putExtra("WatchFace", mWatchStyle);
		intent.putExtra("Invert", mInvert);
		intent.putExtra("DeviceN", m_DeviceName);
        intent.putExtra("SerialN",m_SerialNo);
        intent.putExtra("SoftV",m_SoftVer);
        intent.putExtra("pHeight", m_height);
        intent.putExtra("pWeight", m_weight);
        intent.putExtra("pGender", m_gender);
        intent.putExtra("pYear",m_year);
        intent.putExtra("pMonth",m_month);
        intent.putExtra("pDay", m_day);
        intent.putExtra("gStep", m_gstep);
        intent.putExtra("gDistance",m_gdistance);
        intent.putExtra("gCalroies",m_gcalroies);
        intent.putExtra("gSleep", m_gsleep);
        intent.putExtra("dis_unit",w_unit1);
        intent.putExtra("hei_unit", h_unit);
        intent.putExtra("wei_unit", w_unit);
        intent.putExtra("prefer",m_prefer);
        intent.putExtra("Alarm", mAlarm);
        intent.putExtra("Acount",AlarmCount);
		startActivity(intent);
		finish();
	}
	public void onClick(View v){
		int view_id=v.getId();
		switch(view_id){
		// The map is seeded with the current gender before the adapter draws, so the dialog opens
		// with that row checked.
		case R.id.click_gender:
		{
			Log.d(TAG,"click gender");
			map.clear();
			if(m_gender==0){
				map.put(0, 100);
			}else{
				map.put(1, 100);
			}
	        LayoutInflater inflater = LayoutInflater.from(this);
		    final View view = inflater.inflate(R.layout.dialog_gender, null);
		    listView = (ListView)view.findViewById(R.id.listView1);
		    final RadioAdapter adapter = new RadioAdapter(this);
		    listView.setAdapter(adapter);
		    
		    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		            		map.clear();
		                    // Only Done applies the tapped gender and sends the profile.
		                    map.put(position, 100);
		                    // Redraws the rows so each radio button's checked state follows the
		                    // updated map.
		                    adapter.notifyDataSetChanged();
		                }
		    });  
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
        	// One listener serves both buttons, but only the positive button acts. Cancel leaves
        	// m_gender alone, and the map is rebuilt the next time the dialog opens.
        	DialogInterface.OnClickListener OkClick=new DialogInterface.OnClickListener(){
        		public void onClick(DialogInterface dialog, int which){
        			Log.d(TAG, "which="+which);
        			if(which == DialogInterface.BUTTON_POSITIVE){
        				// Female only when row 1 is the marked key; otherwise male.
        				m_gender=map.containsKey(1)?1:0;
        				TextView genderP=(TextView)findViewById(R.id.genderText);
        				if(m_gender==0){
        					genderP.setText(getResources().getString(R.string.ID_TEXT_MALE));
        				}else{
        					genderP.setText(getResources().getString(R.string.ID_TEXT_FEMALE));
        				}
        				SetUserProfile(m_height,m_weight,m_gender,m_year,m_month,m_day);
        				Log.d(TAG, "Ready to go");
        			}
        		}
        	};
        	builder.setPositiveButton(R.string.ID_TEXT_DONE, OkClick);
        	builder.setNegativeButton(R.string.ID_TEXT_CANCEL, OkClick);
        	builder.setView(view);
        	final AlertDialog dialog=builder.create();
    		dialog.show();
			break;
		}
		case R.id.click_DOB:{		
			Log.d(TAG,"click_DOB");
			

			// This listener only logs. The chosen date is read from the picker in the Save button
			// handler below.
			final DatePickerDialog picker=new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int month, int day) {
					Log.d("Picker", "PPPPP2!");
				}
			}, m_year, m_month, m_day);	
			picker.setCancelable(true);
			picker.setCanceledOnTouchOutside(true);
			picker.setButton(DialogInterface.BUTTON_POSITIVE, "Save", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					Log.d("Picker","Correct behavior!");
					ident=1;
					// The values are read straight from the dialog's DatePicker, so the year,
					// month and day match what is on screen when Save is tapped.
					DatePicker datePicker = picker.getDatePicker();
	                m_year=datePicker.getYear();
	                m_month=datePicker.getMonth(); 
	                m_day=datePicker.getDayOfMonth();  
	                TextView DOBView=(TextView)findViewById(R.id.txtDOB);
	                int temp_m=m_month+1;
	                DOBView.setText(m_year+"/"+temp_m+"/"+m_day);
	                // The full profile is sent with the new date and the current height, weight
	                // and gender.
	                SetUserProfile(m_height,m_weight,m_gender,m_year,m_month,m_day);
				}
			});           
			picker.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					ident=0;
					Log.d("Picker", "Cancel!");
				}				
			});
			picker.show();	
			break;
		}
		case R.id.click_height:
		{
			Log.d(TAG,"click height");
			// Metres to feet at 3.281 ft/m. Example: 1.75 m gives 5.742 ft, so temp_hei is 5 and
			// the inch picker starts at (int)(0.742 * 12) = 8.
			float temp_hef=3.281f*m_height;
			int temp_hei=(int)temp_hef;
	        LayoutInflater inflater = LayoutInflater.from(this);
		    final View view = inflater.inflate(R.layout.dialog_height_ft, null);
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
        	DialogInterface.OnClickListener OkClick=new DialogInterface.OnClickListener(){
        		public void onClick(DialogInterface dialog, int which){
        			Log.d(TAG, "which="+which);
        			if(which == DialogInterface.BUTTON_POSITIVE){
        				if(h_unit==1){  //cm is selected, values from number picker1 represent cm
        				    // The cm picker value becomes metres: 175 becomes 1.75.
        				    m_height=(float)numPicker1.getValue()/100;
        				    TextView heightView=(TextView)findViewById(R.id.txtheight);
        				    heightView.setText((int)(m_height*100)+" cm");
        				}else{
        				    // Feet and inches become metres: 5 ft 9 in is 69 in × 2.54 = 175.26
        				    // cm, stored as 1.7526.
        				    m_height=(float)(2.54*(numPicker1.getValue()*12+numPicker2.getValue())/100);
        				    Log.d(TAG,"height="+m_height);
        				    TextView heightView=(TextView)findViewById(R.id.txtheight);
        				    heightView.setText(numPicker1.getValue()+" ft"+numPicker2.getValue()+" in");
        				}
        				SetUserProfile(m_height,m_weight,m_gender,m_year,m_month,m_day);
        				Log.d(TAG, "Ready to go333");
        			}
        		}
        	};
        	
			//we create a dialogue specific for height in feet
        	//cm is the default unit picker selected
		    numPicker1=(NumberPicker)view.findViewById(R.id.numberPicker_ft1);
		    // In cm mode, one picker covers 100 to 303 cm. In ft-in mode, the first picker covers
		    // 3 to 9 ft and the second holds inches.
		    if(h_unit==1){ //specify if cm is selected
		    	numPicker1.setMaxValue(303);
		    	numPicker1.setMinValue(100);
		        numPicker1.setValue((int)(m_height*100));
		    }else{
		    	numPicker1.setMaxValue(9);
		    	numPicker1.setMinValue(3);
		    	numPicker1.setValue(temp_hei);
		    }
		    
		    numPicker2=(NumberPicker)view.findViewById(R.id.numberPicker_ft2);
		    if(h_unit==1){
		    	numPicker2.setMinValue(0);
		    	numPicker2.setMaxValue(11);
		    	numPicker2.setVisibility(View.INVISIBLE);
		    }else{
		    	// At 3 ft the inch picker starts at 4, so the smallest ft-in height offered is 3
		    	// ft 4 in.
		    	if(numPicker1.getValue()==3){
		    		Log.d(TAG,"her her");
		    		numPicker2.setMaxValue(11);
		    		numPicker2.setMinValue(4);
		    	}else{
		    		numPicker2.setMinValue(0);
					numPicker2.setMaxValue(11);
		    	}
		    	// Inches come from the fractional part of the feet value, truncated toward zero.
		    	numPicker2.setValue((int)((temp_hef-temp_hei)*12));
		    }
		    // When the feet wheel stops scrolling in ft-in mode, the inch range is set again, so
		    // the 3 ft minimum of 4 in applies after each scroll.
		    numPicker1.setOnScrollListener(new NumberPicker.OnScrollListener(){
				
				public void onScrollStateChange(NumberPicker view, int scrollState) {
					Log.d(TAG,"Right here");
					if(h_unit==0 && scrollState==NumberPicker.OnScrollListener.SCROLL_STATE_IDLE){
						if(numPicker1.getValue()==3){
				    		numPicker2.setMinValue(4);
							numPicker2.setMaxValue(11);
				    	}else{
				    		numPicker2.setMinValue(0);
							numPicker2.setMaxValue(11);
				    	}	
					}
				}
			});
		    
		    // The unit picker's index is the h_unit code itself, so setValue(h_unit) selects the
		    // saved unit.
		    numPicker3=(NumberPicker)view.findViewById(R.id.numberPicker_ftunit1);
		    numPicker3.setMinValue(0); 
		    numPicker3.setMaxValue(1);
		    numPicker3.setValue(h_unit);
		    numPicker3.setDisplayedValues(new String[] { "ft-in", "cm"});
		    // Switching units sets h_unit at once, even if the dialog is then cancelled. The
		    // pickers are refilled from the stored m_height, not from the value currently shown.
		    numPicker3.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				public void onValueChange(NumberPicker view, int oldValue, int newValue) {
		            if(newValue==1){
		            	Log.d(TAG,"Yes YES");
		            	h_unit=1;
		            	numPicker2.setVisibility(View.INVISIBLE);
		            	numPicker1.setMaxValue(303);
				    	numPicker1.setMinValue(100);
				        numPicker1.setValue((int)(m_height*100));
		            }
		            if(newValue==0){
		            	h_unit=0;
		            	float temp1_hef=3.281f*m_height;
		            	int temp1_hei=(int)temp1_hef;
		            	numPicker1.setMaxValue(9);
				    	numPicker1.setMinValue(3);
				    	numPicker1.setValue(temp1_hei);
				    	if(numPicker1.getValue()==3){
				    		numPicker2.setMinValue(4);
							numPicker2.setMaxValue(11);
				    	}else{
				    		numPicker2.setMinValue(0);
							numPicker2.setMaxValue(11);
				    	}		    	
				    	numPicker2.setValue((int)((temp1_hef-temp1_hei)*12));
				    	numPicker2.setVisibility(View.VISIBLE);
		            }
		        }
		    });
		    
		    numPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
				public void onValueChange(NumberPicker view, int oldValue, int newValue) {
				}
			});
        	builder.setPositiveButton(R.string.ID_TEXT_DONE, OkClick);
        	builder.setNegativeButton(R.string.ID_TEXT_CANCEL, OkClick);
        	builder.setView(view);
        	final AlertDialog dialog2=builder.create();
    		dialog2.show();
			break;
		}
		case R.id.click_weight:
		{	
			Log.d(TAG,"click_weight");
			// Pounds, as in onCreate. For example, 70 kg gives 154.35 lb, which becomes 154.
			float temp_wef=(float)(2.205*m_weight+0.5);
			int temp_wei=(int)temp_wef;
	        LayoutInflater inflater = LayoutInflater.from(this);
		    final View view = inflater.inflate(R.layout.dialog_weight_lb, null);
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
        	DialogInterface.OnClickListener OkClick=new DialogInterface.OnClickListener(){
        		public void onClick(DialogInterface dialog, int which){
        			Log.d(TAG, "which="+which);
        			if(which == DialogInterface.BUTTON_POSITIVE){
        				// In kg mode the whole-number picker value is stored directly, so any
        				// fractional kilograms are replaced.
        				if(w_unit==1){
        					m_weight=numPicker1.getValue();
        					TextView weightView=(TextView)findViewById(R.id.txtweight);
        					weightView.setText(m_weight+" kg");
        				}else{
        					// The inverse of the 2.205 factor, so 154 lb gives 69.84 kg and shows again as 154 lb.
        					m_weight=(float)(numPicker1.getValue()/2.205);
        					TextView weightView=(TextView)findViewById(R.id.txtweight);
        					weightView.setText(numPicker1.getValue()+" lb");
        				}
        				SetUserProfile(m_height,m_weight,m_gender,m_year,m_month,m_day);
        				Log.d(TAG, "Ready to go333");
        			}
        		}
        	};
        	
		    numPicker1=(NumberPicker)view.findViewById(R.id.numberPicker_lb1);
		    // Pounds range from 22 to 999 and kilograms from 10 to 454. The kg picker starts at
		    // the stored weight truncated, so 70.6 kg opens at 70.
		    if(w_unit==0){ 
		    	numPicker1.setMaxValue(999);
		    	numPicker1.setMinValue(22);
		        numPicker1.setValue(temp_wei);
		    }else{
		    	numPicker1.setMaxValue(454);
		    	numPicker1.setMinValue(10);
		    	numPicker1.setValue((int)(m_weight));
		    }			    
		    numPicker3=(NumberPicker)view.findViewById(R.id.numberPicker_lbunit1);
		    numPicker3.setMinValue(0); 
		    numPicker3.setMaxValue(1);
		    numPicker3.setValue(w_unit);
		    numPicker3.setDisplayedValues(new String[] { "lb", "kg"});
		    // As with height, switching units sets w_unit immediately and refills the picker from
		    // the stored m_weight. The pound value is recomputed with the same rounding.
		    numPicker3.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				public void onValueChange(NumberPicker view, int oldValue, int newValue) {
					float temp_wef1=(float)(2.205*m_weight+0.5);
					int temp_wei1=(int)temp_wef1;
		            if(newValue==1){
		            	w_unit=1;
		            	numPicker1.setMaxValue(454);
				    	numPicker1.setMinValue(10);
				        numPicker1.setValue((int)(m_weight));
		            }else{
		            	w_unit=0;
		            	numPicker1.setMaxValue(999);
				    	numPicker1.setMinValue(22);
				        numPicker1.setValue(temp_wei1);
		            }
		        }
		    });
        	builder.setPositiveButton(R.string.ID_TEXT_DONE, OkClick);
        	builder.setNegativeButton(R.string.ID_TEXT_CANCEL, OkClick);
        	builder.setView(view);
        	final AlertDialog dialog3=builder.create();
    		dialog3.show();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		
	}
	
	   /**
	    * Builds one row per entry in list. Each row's radio button is checked only when the outer
	    * map has a key for that position, so the click listener updates the map and then notifies
	    * the adapter.
	    */
	   class RadioAdapter extends BaseAdapter{

	        private Context context;

	        public RadioAdapter(Context context){
	            this.context = context;
	        }

	        public int getCount() {
	            return list.length;
	        }

	        public Object getItem(int position) {
	            return list[position];
	        }

	        public long getItemId(int position) {
	            return position;
	        }

	        public View getView(int position, View convertView, ViewGroup parent) {
	            RadioHolder holder;
	            // New rows are inflated once and keep their RadioHolder as a tag; recycled rows
	            // reuse that holder instead of looking up the child views again.
	            if(convertView == null){
	                convertView = LayoutInflater.from(context).inflate(R.layout.radio, null);
	                holder = new RadioHolder(convertView);
	                convertView.setTag(holder);
	                
	            }else{
	                holder = (RadioHolder)convertView.getTag();
	            }

	            // Checked exactly when the map has this row's position as a key.
	            holder.radio.setChecked(map.get(position) == null ? false : true);
	            holder.item.setText(list[position]);
	            return convertView;
	        }
	    }
	    /**
	     * Caches the text and radio views of one row, so getView sets them without a findViewById
	     * each time.
	     */
	    class RadioHolder{
	        private TextView item;
	        private RadioButton radio;
	        public RadioHolder(View view){
	            item = (TextView) view.findViewById(R.id.item_text);
	            radio = (RadioButton) view.findViewById(R.id.item_radio);
	        }
	    }
}
