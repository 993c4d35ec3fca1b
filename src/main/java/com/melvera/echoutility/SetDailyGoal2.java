/*
 * Shows four daily goals (step count, distance in metres, calories and sleep hours) and lets the
 * user edit each one in a dialog. onCreate copies every setting from the starting Intent into
 * fields: goals, user profile, watch options, device details and alarms. A tap on a goal row
 * reaches onClick, which opens a dialog; on Done it checks the input, updates the field and its
 * label, and calls SetUserGoal. The protected hook methods near the end overwrite the same fields.
 * The Finish button sends the goals once more and starts FunctionsActivity with every field under
 * the keys onCreate read, so the state travels on.
 */
package com.melvera.echoutility;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralrevio.connector.capabilities.EchoFitAlarms;
import com.ralrevio.connector.conn.connections.SensorConnection;

import java.util.ArrayList;

/**
 * Implements View.OnClickListener so one onClick serves the four goal rows registered in onCreate;
 * the hook methods inherited from SeviceActivity are given bodies here that only store values in
 * fields.
 */
public class SetDailyGoal2 extends SeviceActivity implements View.OnClickListener
{
	private static final String TAG = "Daily goal";
	/**
	 * Profile values are never edited on this screen; they are only carried from the incoming
	 * Intent, or from onUserProfile, to the outgoing one.
	 */
	private float m_height, m_weight;
	private int m_gender;
	private int m_year,m_month, m_day;
	/**
	 * The distance goal is in metres; the sleep goal is hours with one decimal place, as the sleep
	 * pickers build and split it.
	 */
	private int m_gstep, m_gdistance, m_gcalroies;
	private float  m_gsleep;
	private int m_DateFormat;
	private int m_TimeFormat;
	private int m_StartDay;
	private int m_WatchFace;
	private boolean  m_Invert;
	//flag of the unit of the distance goal
	private int w_unit;
	/**
	 * Boolean form of the distance unit (true for km), read from and written to the "dis_unit"
	 * extra and passed to SetDisUnit; w_unit is the picker index derived from it.
	 */
	private boolean  w_unit1=false;
	private String  mDev,mSer,mSof;
	private String  FirmNo,FirmDe;
	private boolean  LoadUp=false;
	/**
	 * Raw list of alarms taken from the Intent or onGetAlarm; it is not read here, only passed on
	 * with AlarmCount.
	 */
	private ArrayList mAlarm;
	private int       AlarmCount;
	private boolean  m_prefer=false;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daily);		
		// Missing extras fall back to defaults: for example 10000 steps, 100 m of distance (shown
		// as "0.1 km"), 2000 calories and 8 hours of sleep.
		Intent it  = this.getIntent();
		m_DateFormat     = it.getIntExtra("DateFormat",0);
		m_TimeFormat     = it.getIntExtra("TimeFormat",0);
		m_StartDay       = it.getIntExtra("StartDay",0);
		m_WatchFace      = it.getIntExtra("WatchFace",0);
		m_Invert         = it.getBooleanExtra("Invert",false);
		m_height         = it.getFloatExtra("pHeight",0);
		m_weight         = it.getFloatExtra("pWeight",0);
		m_gender         = it.getIntExtra("pGender",0);
		m_year           = it.getIntExtra("pYear",1900);
		m_month          = it.getIntExtra("pMonth",0);
		m_day            = it.getIntExtra("pDay",0);
		m_gstep          = it.getIntExtra("gStep",10000);
		m_gdistance      = it.getIntExtra("gDistance",100);
		m_gcalroies      = it.getIntExtra("gCalroies",2000);
		m_gsleep      = it.getFloatExtra("gSleep",8);

		mDev             = it.getStringExtra("DeviceN");
		mSer             = it.getStringExtra("SerialN");
		mSof             = it.getStringExtra("SoftV");
		// The Intent may hold no "Alarm" extra, in which case the field stays null and null is
		// passed on unchanged.
		mAlarm           =(ArrayList)it.getSerializableExtra("Alarm");
		m_prefer         = it.getBooleanExtra("prefer",false);

		AlarmCount       = it.getIntExtra("Acount",0); 	
		FirmNo           = it.getStringExtra("FirmNo");
		FirmDe           = it.getStringExtra("FirmDes");		
	    w_unit1          =it.getBooleanExtra("dis_unit",false);
	    LoadUp           = it.getBooleanExtra("LoadUp",false);
		// Maps the boolean unit to the unit picker's index: 0 shows "mi" and 1 shows "km".
		if(w_unit1==true) w_unit=1;
		else              w_unit=0;
		
		View step_goal    = findViewById(R.id.click_steps_goal);
		step_goal.setOnClickListener(this);
		
		TextView stepT    = (TextView)findViewById(R.id.txtSTEP_GOAL);
		stepT.setText(m_gstep+" ");
		
		View dist_goal    = findViewById(R.id.click_Distance_goal);
		dist_goal.setOnClickListener(this);
		
		TextView distanceT= (TextView)findViewById(R.id.txtDISTANCE_GOAL);
		// The starting label is always in km, whatever the unit flag says; only the distance
		// dialog writes a label in miles.
		distanceT.setText((m_gdistance/1000f) +" km");
		
		View cal_goal    = findViewById(R.id.click_calories_goal);
		cal_goal.setOnClickListener(this);
		
		TextView calroiesT= (TextView)findViewById(R.id.txtCalroies);
		calroiesT.setText(m_gcalroies+" ");
		
		View sleep_goal    = findViewById(R.id.click_sleep_goal);
		sleep_goal.setOnClickListener(this);
		
		TextView sleepT= (TextView)findViewById(R.id.txtSleep);
		sleepT.setText(m_gsleep+" hrs");
		
	
		// The Finish button leaves for FunctionsActivity; it does not call finish(), so this
		// activity stays on the back stack.
		Button t=(Button)findViewById(R.id.dailyG);
		t.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Sends the current goals again before leaving, so values that arrived through
				// onGoal after the last dialog are sent as well.
				SetUserGoal(m_gstep,m_gdistance,m_gcalroies,m_gsleep);
				// Each key matches a key that onCreate reads, so FunctionsActivity gets back the
				// same state, including any goals changed here.
				Intent intent = new Intent(SetDailyGoal2.this,FunctionsActivity.class);
				intent.putExtra("DateFormat",m_DateFormat);
				intent.putExtra("TimeFormat",m_TimeFormat);
				intent.putExtra("StartDay",m_StartDay);
				intent.putExtra("WatchFace",m_WatchFace);
				intent.putExtra("Invert",m_Invert);
				intent.putExtra("DeviceN",mDev);
				intent.putExtra("SerialN",mSer);
				intent.putExtra("SoftV",mSof);
				intent.putExtra("LoadUp",LoadUp);
				intent.putExtra("FirmNo",FirmNo);
				intent.putExtra("FirmDes",FirmDe);
				intent.putExtra("pHeight",m_height);
			    intent.putExtra("pWeight",m_weight);
			    intent.putExtra("pGender",m_gender);
			    intent.putExtra("pYear",m_year);
			    intent.putExtra("pMonth",m_month);
			    intent.putExtra("pDay",m_day);	
			    intent.putExtra("gStep",m_gstep);
			    intent.putExtra("prefer",m_prefer);
			    intent.putExtra("gCalroies",m_gcalroies);
			    intent.putExtra("gDistance",m_gdistance);
			    intent.putExtra("gSleep",m_gsleep);
			    intent.putExtra("dis_unit",w_unit1);
				intent.putExtra("Alarm",mAlarm);
				intent.putExtra("Acount",AlarmCount);							
				startActivity(intent);	
			}	
		});
		
		
	}	
	public void onClick (View v)
	{
		int temp_dif,temp_dki;
		int temp_hr,temp_min;
		// Each case inflates a new dialog layout on every tap, so nothing carries over between
		// dialogs except the goal fields.
		int view_id=v.getId();
        switch(view_id)
        {
        	case R.id.click_steps_goal:
        	Log.d(TAG,"step goal");	
        	LayoutInflater inflater = LayoutInflater.from(this);
     		final View view = inflater.inflate(R.layout.dialog_step_goal, null);
     		final EditText step1 =(EditText)view.findViewById(R.id.EditStep1);
     		AlertDialog.Builder builder = new AlertDialog.Builder(this);
     		builder.setView(view);
     		step1.setText(Integer.valueOf(m_gstep).toString());
         	// The same listener serves Done and Cancel; only the positive button changes anything,
         	// and Cancel just closes the dialog.
         	DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener()
         	{
         		public void onClick(DialogInterface dialog, int which) 
         		{
         			Log.d(TAG, "which="+which);
         			if(which == DialogInterface.BUTTON1)// positive button
         			{
     					String m = step1.getText().toString();
     					int m1;
     					// Text that cannot be parsed, such as an empty field, becomes -1 so the
     					// range check rejects it.
     					try { m1=Integer.valueOf(m); } catch (NumberFormatException e) { m1=-1; }
     					// Only 0 to 65535 is accepted; for example "70000" parses but fails here,
     					// so an error dialog appears and the goal stays as it was.
     					if((m1>=0)&&(m1<=65535))
     					{
     						m_gstep=Integer.valueOf(m);
         					TextView stepT1   = (TextView)findViewById(R.id.txtSTEP_GOAL);
         					stepT1.setText(m);
         					// The new goal is sent at once rather than only when Finish is
         					// pressed.
         					SetUserGoal(m_gstep,m_gdistance,m_gcalroies,m_gsleep);
    	 					Log.d(TAG, "Ready to go1");
     					}
					    else 
					    {
					    	AlertDialog.Builder  MyAlertDialog= new AlertDialog.Builder(SetDailyGoal2.this);
					        MyAlertDialog.setTitle("Error");
					        MyAlertDialog.setMessage("The step value should in the scope between 0 to 65535 ");
					    	DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener()
					    	{
					    		public void onClick(DialogInterface dialog, int which) {}
					    	};
					        MyAlertDialog.setNeutralButton("OK", OkClick);
					        MyAlertDialog.show();
					    } 
         			}
         		}
         	};
         	builder.setPositiveButton(R.string.ID_TEXT_DONE, OkClick);
         	builder.setNegativeButton(R.string.ID_TEXT_CANCEL, OkClick);
         	builder.setView(view);
         	AlertDialog  dialog = builder.create();
     	 	dialog.show();
     		break;

           case R.id.click_Distance_goal:
        	Log.d(TAG,"distance goal");
            LayoutInflater inflater1 = LayoutInflater.from(this);
         	final View view1 = inflater1.inflate(R.layout.dialog_distance_goal, null);
         	AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
         	final NumberPicker numPicker1 = (NumberPicker)view1.findViewById(R.id.numberPicker_km1);
     		// Goals are kept in metres and are rounded to the nearest tenth of a mile (1609 m) or
     		// kilometre, then split into whole and tenths, so 16090 m is shown as 10 and .0.
     		temp_dif=Math.round(m_gdistance*10/1609f)/10;
     		// For km the goal is rounded to tenths: 12345 m gives 123, shown as 12 and .3.
     		temp_dki=Math.round(m_gdistance/100f)/10;
     		// The whole-number picker runs 0 to 99 for miles and 0 to 159 for km.
     		if(w_unit==0)
         	{
         		numPicker1.setMaxValue(99);
         		numPicker1.setMinValue(0);
         		numPicker1.setValue(temp_dif);
         	}
         	else
         	{
         		numPicker1.setMaxValue(159);
         		numPicker1.setMinValue(0);
         		numPicker1.setValue(temp_dki);
         	}
            final NumberPicker numPicker2 = (NumberPicker)view1.findViewById(R.id.numberPicker_km2);
            numPicker2.setMinValue(0);
            numPicker2.setMaxValue(9);
     		if(w_unit==0)
         	{
            // The tenths digit comes from the same rounded value: 5000 m gives 31 tenths of a
            // mile, shown as 3 and .1.
            numPicker2.setValue(Math.round(m_gdistance*10/1609f)%10);
         	}
     		else numPicker2.setValue(Math.round(m_gdistance/100f)%10);
     		 numPicker1.setOnScrollListener(new NumberPicker.OnScrollListener(){
     	    	    @Override
     	    	    public void onScrollStateChange(NumberPicker view, int scrollState){
     	    	    	// in km the goal tops out at 159.3
     	    	    	if(w_unit==1) 
     	    	    	{
     	    	    		// The cap changes only when a km scroll comes to rest on 159, which
     	    	    		// limits the tenths picker to .3.
     	    	    		if(scrollState==NumberPicker.OnScrollListener.SCROLL_STATE_IDLE)
     	    	    		{
     	    	    			if(numPicker1.getValue()==159) numPicker2.setMaxValue(3);
     	    	    			else numPicker2.setMaxValue(9);
     	    	    		}
     	    	    	}
     	    	    }  
     	    	});
            
            // The labels line up with values 0 to 9, so a picker value of 3 is shown as ".3".
            numPicker2.setDisplayedValues(new String[] { ".0", ".1", ".2", ".3", ".4", ".5", ".6", ".7",".8", ".9"});
            
     		final NumberPicker numPicker3 = (NumberPicker)view1.findViewById(R.id.numberPicker_unit1);
     		numPicker3.setMinValue(0);
     		numPicker3.setMaxValue(1);
     		// The unit picker's index uses the same coding as w_unit (0 for mi, 1 for km).
     		numPicker3.setValue(w_unit);
     		numPicker3.setDisplayedValues(new String[] { "mi","km"});
     		DialogInterface.OnClickListener OkClick2 = new DialogInterface.OnClickListener() 
     		{
         		public void onClick(DialogInterface dialog, int which)
         		{
         			Log.d(TAG, "which="+which+"unit="+w_unit);
         			// The unit is taken from the picker at the moment any button is pressed.
         			w_unit=numPicker3.getValue();
         			if(which == DialogInterface.BUTTON1)// positive button
         			{
	             		if(w_unit==1)
	             		{
	             			// Km picker values become metres: 12 and .3 give 12000 + 300 = 12300.
	             			m_gdistance=numPicker1.getValue()*1000+numPicker2.getValue()*100;
	             			TextView weightView1   = (TextView)findViewById(R.id.txtDISTANCE_GOAL);
	             			weightView1.setText((m_gdistance/1000f)+ " km");
	             			w_unit1=true;
	             		}
	             		else 
	             		{
	             			// miles to metres: 1609 per mile, 161 per tenth
	             			m_gdistance=numPicker1.getValue()*1609+numPicker2.getValue()*161;
	             			TextView weightView1   = (TextView)findViewById(R.id.txtDISTANCE_GOAL);
	             			// The label shows the picked miles, not the stored metres: 3 and .1
	             			// store 4827 + 161 = 4988 m, and reopening the dialog rounds
	             			// 49880/1609 = 31.0 back to 3.1.
	             			weightView1.setText((numPicker1.getValue()+numPicker2.getValue()/10.0f)+" mi");
	             			w_unit1=false;
	             		}
	             		Log.d(TAG, "m_gD="+m_gdistance);
	             		SetUserGoal(m_gstep,m_gdistance,m_gcalroies,m_gsleep);
		             	// w_unit1 has just been set to match the picked unit, so SetDisUnit gets
		             	// the same unit that the distance label shows.
		             	SetDisUnit(w_unit1);
		             	Log.d(TAG, "Ready to go3356");
                	 }
         		}
         	};
     		// Switching units rebuilds both pickers from m_gdistance, the last saved goal, not
     		// from unsaved picker values: 5000 m shows 5 and .0 in km, or 3 and .1 in mi.
     		numPicker3.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		    {
				@Override
				public void onValueChange(NumberPicker picker, int m,int n) 
				{
		     		int temp_dif=Math.round(m_gdistance*10/1609f)/10;
		     		int temp_dki=Math.round(m_gdistance/100f)/10;
					if (n==1)
     				{
						w_unit=1;
     					numPicker1.setMaxValue(159);
     					numPicker1.setMinValue(0);
     					numPicker1.setValue(temp_dki);
     					numPicker2.setValue(Math.round(m_gdistance/100f)%10);
     					
     				}
     				else
     				{
     					w_unit=0;
     					numPicker1.setMaxValue(99);
 						numPicker1.setMinValue(0);
 						numPicker1.setValue(temp_dif);
 						numPicker2.setValue(Math.round(m_gdistance*10/1609f)%10);
     				}
    			
				}			
			});
     	    builder1.setPositiveButton(R.string.ID_TEXT_DONE,OkClick2);
     		builder1.setNegativeButton(R.string.ID_TEXT_CANCEL,OkClick2);
     		builder1.setView(view1);
     		builder1.create().show();
     		break;
       case R.id.click_calories_goal:
        	Log.d(TAG,"Calories goal");	
        	LayoutInflater inflater11 = LayoutInflater.from(this);
     		final View view2 = inflater11.inflate(R.layout.dialog_calories_goal, null);
     		final EditText calroies1 =(EditText)view2.findViewById(R.id.EditClories);
     		calroies1.setText(Integer.valueOf(m_gcalroies).toString());
     		AlertDialog.Builder builder11 = new AlertDialog.Builder(this);
         	DialogInterface.OnClickListener OkClick1 = new DialogInterface.OnClickListener()
         	{
         		public void onClick(DialogInterface dialog, int which) 
         		{
         			Log.d(TAG, "which="+which);
         			if(which == DialogInterface.BUTTON1)// positive button
         			{
     					String m = calroies1.getText().toString();
     					
     					int cal;
     					try { cal=Integer.valueOf(m); } catch (NumberFormatException e) { cal=-1; }
     					// Calories are accepted only from 0 to 9999; anything else, or text that
     					// will not parse, opens an error dialog and leaves the goal unchanged.
     					if((cal>=0)&&(cal<=9999))
     					{
     						m_gcalroies=Integer.valueOf(m);
     						TextView calroiesT1   = (TextView)findViewById(R.id.txtCalroies);
         					calroiesT1.setText(m);
         					SetUserGoal(m_gstep,m_gdistance,m_gcalroies,m_gsleep);
    	 					Log.d(TAG, "m_gcalroies="+m_gcalroies);
    	 					
     					} 
     					else 
     					{
     						AlertDialog.Builder  MyAlertDialog= new AlertDialog.Builder(SetDailyGoal2.this);
     						MyAlertDialog.setTitle("Error");
     						MyAlertDialog.setMessage("The Calories value should in the scope between 0 to 9999 ");
     						DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener()
     						{
     							public void onClick(DialogInterface dialog, int which) {}
     						};
     						MyAlertDialog.setNeutralButton("OK", OkClick);
     						MyAlertDialog.show();
     					}
         				
         			}
         		}
         	};
         	builder11.setPositiveButton(R.string.ID_TEXT_DONE, OkClick1);
         	builder11.setNegativeButton(R.string.ID_TEXT_CANCEL, OkClick1);
         	builder11.setView(view2);
         	builder11.create().show();
     		break;
       case R.id.click_sleep_goal:
            Log.d(TAG,"sleep goal");	
            // Hours are split into whole hours and tenths: 7.5 becomes 75, so 7 hours and .5.
            temp_hr=Math.round(m_gsleep*10)/10;
            temp_min=Math.round(m_gsleep*10)%10;
            
            LayoutInflater inflater12 = LayoutInflater.from(this);
         	final View view3 = inflater12.inflate(R.layout.dialog_sleep_goal, null);
         	AlertDialog.Builder builder12 = new AlertDialog.Builder(this);
         	final NumberPicker numPicker4 = (NumberPicker)view3.findViewById(R.id.numberPicker_sleep1);
         	// Hours run from 0 to 24; the listener below stops 24 from taking a tenth.
         	numPicker4.setMaxValue(24);
 			numPicker4.setMinValue(0);
 			numPicker4.setValue(temp_hr);   
 			
 			final NumberPicker numPicker5 = (NumberPicker)view3.findViewById(R.id.numberPicker_sleep2);
 			numPicker5.setMinValue(0);
 			numPicker5.setMaxValue(9);
           	numPicker5.setValue(temp_min);
 	     	numPicker5.setDisplayedValues(new String[] { ".0", ".1", ".2", ".3", ".4", ".5", ".6", ".7",".8", ".9"});
 	     	
 	     	// A picker with a single entry that only shows the "hr" unit label.
 	     	final NumberPicker numPicker6 = (NumberPicker)view3.findViewById(R.id.numberPicker_hr);
 	     	numPicker6.setMinValue(0);
           	numPicker6.setDisplayedValues(new String[] { "hr"});
           	
 	     	numPicker4.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){

                @Override

                public void onValueChange(NumberPicker numberPicker, int i, int value ) {

                	// 24 hours allows no fraction
                	Log.d(TAG,"hahaha");
               	// Choosing 24 limits the tenths to .0; any other hour allows .0 to .9 again.
               	if(value==24)	numPicker5.setMaxValue(0);
               	else          numPicker5.setMaxValue(9);

                }

            });
           	
           	
     		DialogInterface.OnClickListener OkClick3 = new DialogInterface.OnClickListener() 
     		{
         		public void onClick(DialogInterface dialog, int which)
         		{
         			Log.d(TAG, "which="+which);
         			if(which == DialogInterface.BUTTON1)// positive button
         			{
	             			// The two pickers are joined back into one value: 7 and .5 give 7.5
	             			// hours.
	             			m_gsleep=(numPicker4.getValue()+numPicker5.getValue()/10.0f);
	             			TextView SleepT1   = (TextView)findViewById(R.id.txtSleep);
	             			SleepT1.setText(""+m_gsleep+ " hr");
	             		SetUserGoal(m_gstep,m_gdistance,m_gcalroies,m_gsleep);
	             		Log.d(TAG, "Ready to go334");
                	 }
         		}
         	};
         	builder12.setPositiveButton(R.string.ID_TEXT_DONE, OkClick3);
         	builder12.setNegativeButton(R.string.ID_TEXT_CANCEL, OkClick3);
         	builder12.setView(view3);
         	builder12.create().show();
     		break;
        }
	}
	/**
	 * Empty hooks such as this one and onFoundEcho keep no state on this screen.
	 */
	protected void onConLoadComplete()
	{
		
	}
	protected void onFoundEcho()
	{
		
	}
	protected void onFoundHRM()
	{
		
	}
    /**
     * Stores the profile only so that it can be sent on to FunctionsActivity; nothing on screen
     * shows it.
     */
    protected void onUserProfile(float height, float weight, int male, int year,
            int month, int day)
	{
		m_height=height;
		m_weight=weight;
		m_gender=male;
		m_year=year;
		m_month=month;
		m_day=day;
	}
	/**
	 * Only the fields change here and the labels set in onCreate are not refreshed, but the next
	 * dialog and the Finish button use the new values.
	 */
	protected void onGoal(int step, int distance, int calroies, float sleep)
	{
		m_gstep=step;m_gdistance=distance;m_gcalroies=calroies;m_gsleep=sleep;
		Log.d(TAG,"step="+m_gstep);
	}
	protected void onConAccept()
	{
		
	}
	protected void onConReject()
	{
		
	}
	/**
	 * The watch options are stored only to be sent on through the Finish Intent.
	 */
	protected void onOptionReceive(int DateFormat, int TimeFormat, int StartDay,int WatchFace)
	{
		Log.d(TAG, "Receive the Option!");
		m_DateFormat=DateFormat;
		m_TimeFormat=TimeFormat;	
		m_StartDay=StartDay;
		m_WatchFace=WatchFace;		
	}
	/**
	 * Major selects which text is stored: 1 is the name, 2 the serial number and 3 the software
	 * version. Any other value is ignored.
	 */
	protected void onDeviceInfo(int Major,String Minor)
	{
		 if(Major==1)// Device Name
	     {
			 mDev=Minor;
			 Log.d(TAG, "DeviceName="+mDev);
	     }
	     else if(Major==2)// Serial number
	     {
	    	 mSer=Minor;
	    	 Log.d(TAG, "SerialNo="+mSer);
	     }
	     else if(Major==3)//Software version
	     {
	    	mSof=Minor;
	    	Log.d(TAG, "SoftVer="+mSof);
	     }
	}
	protected void onReceiveDeviceInfo()
	{
		
	}
	/**
	 * The colour flag is stored only to be sent on as the "Invert" extra.
	 */
	protected void onColorReceived(boolean invert)
	{
		m_Invert=invert;
	}
	/**
	 * The service, sensor and firmware hooks below do nothing on this screen.
	 */
	protected void onMainServiceConnected()
	{
		
	}
	protected void onMainServiceDisconnected()
	{
		
	}
	protected void onSensorConnectionStateChanged(SensorConnection sensorConnection)
	{
		
	}
	protected void onFirmwareUpgradeFailed(SensorConnection sensorConnection)
	{
		
	}
	protected void onFirmwareUpdateRequired(SensorConnection sensorConnection)
	{
		
	}
	protected void onFirmwareDownloadProgressChanged(SensorConnection sensorConnection) 
	{
		
	}
	protected void onFirmwareFlashProgressChanged(SensorConnection sensorConnection) 
	{
		
	}
	protected void onFirmwareFlashDone()
	{
		
	}
	/**
	 * Replaces the alarm list and its count, which are sent on unchanged through the Finish
	 * Intent.
	 */
	protected void onGetAlarm(ArrayList<EchoFitAlarms.Alarm> alarms,int count)
	{
		mAlarm=alarms;
		AlarmCount=count;
	}
	/**
	 * Changes only the boolean unit; w_unit, and so the unit the distance dialog opens in, stays
	 * as set in onCreate or by the last dialog.
	 */
	protected void onDisUnit(boolean disUnit)
	{
		w_unit1 = disUnit;
	}
	/**
	 * The preference is stored only to be sent on as the "prefer" extra.
	 */
	protected void onMobilePrefer(boolean prefer)
	{
		m_prefer =prefer;
	}
}
