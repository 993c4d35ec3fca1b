/*
 * Shows the four daily goals (steps, distance, calories and sleep) handed over in the launching
 * Intent's extras, and lets the user change each one in its own dialog. onCreate copies every
 * extra into fields and fills the labels. onClick opens the dialog for the row that was tapped. A
 * confirmed value updates its field and label, then all four goals go to SetUserGoal together.
 * onBackPressed sends every field, edited or not, back to FunctionsActivity and ends this screen.
 * Of the device and service callbacks, only onDisUnit and onMobilePrefer change any state.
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

import java.math.BigDecimal;
import java.util.ArrayList;

public class SetDailyGoal extends SeviceActivity implements View.OnClickListener {

	private static final String TAG = "Daily goal";
	/**
	 * These values, the profile fields, device strings, units, prefer flag and alarm data are only
	 * read in onCreate and written back in onBackPressed; this screen never edits them.
	 */
	private int mDateFormat = 0,mTimeFormat = 0,mWeekStartDay = 0, mWatchStyle = 0;
	/**
	 * m_gdistance is treated as metres: it is shown as m_gdistance/1000 km and converted at 1609
	 * per mile when saved in miles.
	 */
	private int m_gstep = 0, m_gdistance = 0, m_gcalroies = 0;
	private float m_gsleep = 0;
	private boolean mInvert = false, m_prefer = false;
	private float m_height,m_weight;
	private int m_gender, m_year, m_month, m_day;
	private String m_DeviceName, m_SerialNo, m_SoftVer;
	private int h_unit = 0, w_unit2 = 0;
	/**
	 * Distance goal in miles, rounded to one decimal; it is recomputed from m_gdistance before
	 * each use.
	 */
	private float temp_dis2 =0;
	/**
	 * Stored distance unit flag, true for km; this is the value sent back on exit and passed to
	 * SetDisUnit.
	 */
	private boolean w_unit1 = false;
	private ArrayList<EchoFitAlarms.Alarm> mAlarm = new ArrayList<EchoFitAlarms.Alarm>();
	private int AlarmCount;
	/**
	 * Working copy of the unit used by the distance dialog and labels, kept as a picker index so
	 * it can feed numPicker3 directly.
	 */
	private int w_unit = 1;  //0 mi ,1 km

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daily);
		Intent it = this.getIntent();
		mDateFormat = it.getIntExtra("DateFormat", 0);
		mTimeFormat = it.getIntExtra("TimeFormat", 0);
		mWeekStartDay = it.getIntExtra("StartDay", 0);
		mWatchStyle = it.getIntExtra("WatchFace", 0);
		mInvert = it.getBooleanExtra("Invert", false);
		m_height = it.getFloatExtra("pHeight", 0);
		m_weight = it.getFloatExtra("pWeight", 0);
		m_gender = it.getIntExtra("pGender", 0);
		m_year = it.getIntExtra("pYear", 1900);
		m_month = it.getIntExtra("pMonth", 0);
		m_day = it.getIntExtra("pDay", 0);
		m_gstep = it.getIntExtra("gStep", 0);
		m_gdistance = it.getIntExtra("gDistance", 0);
		m_gcalroies = it.getIntExtra("gCalroies", 0);
		m_gsleep = it.getFloatExtra("gSleep", 0);
		m_DeviceName = it.getStringExtra("DeviceN");
		m_SerialNo = it.getStringExtra("SerialN");
		h_unit = it.getIntExtra("hei_unit", 0);
		w_unit2 = it.getIntExtra("wei_unit", 0);
		m_SoftVer = it.getStringExtra("SoftV");
		m_prefer = it.getBooleanExtra("prefer", false);
		// Unchecked cast; if the extra is absent this is null and is passed back unchanged in
		// onBackPressed.
		mAlarm = (ArrayList<EchoFitAlarms.Alarm>) it.getSerializableExtra("Alarm");
		w_unit1 = it.getBooleanExtra("dis_unit", false);
		AlarmCount = it.getIntExtra("Acount", 0);
		// Derive the int unit from the stored boolean so the label and the dialog start in the
		// saved unit.
		if(w_unit1)
			w_unit = 1;
		else
			w_unit = 0;
		
		View step_goal=findViewById(R.id.click_steps_goal);
		step_goal.setOnClickListener(this);
		final TextView stepT=(TextView)findViewById(R.id.txtSTEP_GOAL);
		stepT.setText(m_gstep + " ");

		View dist_goal=findViewById(R.id.click_Distance_goal);
		dist_goal.setOnClickListener(this);
		final TextView distanceT = (TextView) findViewById(R.id.txtDISTANCE_GOAL);
		// 0.00062 miles per metre, rounded half up to one decimal: 10000 m gives 6.2, shown as
		// "6.2mi", or "10.0 km" in km.
		temp_dis2 =	new BigDecimal(0.00062*m_gdistance).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
		if (w_unit == 1)
			distanceT.setText(m_gdistance/1000.0f + " km");
		else
			distanceT.setText(temp_dis2+"mi");
		
		
		View cal_goal=findViewById(R.id.click_calories_goal);
		cal_goal.setOnClickListener(this);
		final TextView calroiesT=(TextView)findViewById(R.id.txtCalroies);
		calroiesT.setText(m_gcalroies+ " ");

		View sleep_goal=findViewById(R.id.click_sleep_goal);
		sleep_goal.setOnClickListener(this);
		final TextView sleepT=(TextView)findViewById(R.id.txtSleep);
		sleepT.setText(m_gsleep+ " hrs");

		Button daily = (Button) findViewById(R.id.dailyG);
		// This screen saves each goal as its dialog is confirmed, so the dailyG button is hidden.
		daily.setVisibility(View.INVISIBLE);
	}

	public void onClick(View v) {
		int view_id = v.getId();
		switch (view_id) {
		case R.id.click_steps_goal:
			Log.d(TAG,"step goal");
			LayoutInflater inflater=LayoutInflater.from(this);
			View view=inflater.inflate(R.layout.dialog_step_goal, null);
			final EditText step1= (EditText)view.findViewById(R.id.EditStep1);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					SetDailyGoal.this);
			builder.setView(view);
			// Pre-fill the field with the current goal so an unchanged Done resends the same
			// value.
			step1.setText(Integer.valueOf(m_gstep).toString());
			
			// One listener serves both buttons; only the positive button does anything, and Cancel
			// just lets the dialog close.
			final DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG,"which="+which);
					if (which == DialogInterface.BUTTON_POSITIVE) {
						String m = step1.getText().toString();
						int step;
						try {
							step = Integer.valueOf(m);
						} catch (NumberFormatException e) {
							// not a number: falls through to the range error below
							step = -1;
						}
						// Accepted range is 0 to 65535: "70000" and non-numeric text such as "abc"
						// (mapped to -1) both show the error dialog and leave m_gstep unchanged.
						if(step>= 0 && step <= 65535){
							// Parsing m again cannot fail here, because the same text has already
							// parsed successfully.
							m_gstep = Integer.valueOf(m);
							final TextView stepT = (TextView) findViewById(R.id.txtSTEP_GOAL);
							stepT.setText(m);
							// SetUserGoal always receives all four goals, so the other three are
							// resent with their current values.
							SetUserGoal(m_gstep, m_gdistance, m_gcalroies,m_gsleep);
						}
						else 
						{
							final AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(SetDailyGoal.this);
							MyAlertDialog.setTitle("Error");
							MyAlertDialog.setMessage("The step value should in the scope between 0 to 65535 ");
	   						// The error dialog's OK listener is empty; pressing it only dismisses
	   						// the dialog.
	   						DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener(){
	   							  public void onClick(DialogInterface dialog, int which)
	   							  {
	   							  }
	   						 };
	   						 MyAlertDialog.setNeutralButton("OK", OkClick);
	   						 MyAlertDialog.show();
						}
							Log.d(TAG, "Ready to go1");
					}
					
				}
			};
			builder.setPositiveButton(R.string.ID_TEXT_DONE,OkClick);
			builder.setNegativeButton(R.string.ID_TEXT_CANCEL,OkClick);
			builder.setView(view);
			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		case R.id.click_Distance_goal:
			Log.d(TAG,"distance goal");
			inflater=LayoutInflater.from(this);
			view=inflater.inflate(R.layout.dialog_distance_goal, null);
			builder=new AlertDialog.Builder(this);
			
			final NumberPicker numPicker1=(NumberPicker)view.findViewById(R.id.numberPicker_km1);
			// Split the stored goal into a whole part and a tenths part for each unit. For 10000
			// m: miles 6.2 gives 6 and 0.2, and km 10.0 gives 10 and 0.0.
			temp_dis2 =	new BigDecimal(0.00062*m_gdistance).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
			final int temp_dif = (int)temp_dis2;
			final float temp_dkf = (m_gdistance/1000.0f);
			final int temp_dki = (m_gdistance/1000);
			final float temp_pm = new BigDecimal(temp_dis2 - temp_dif).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
			final float temp_pk = new BigDecimal(temp_dkf - temp_dki).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
			
			// The whole-number wheel runs 0 to 99 in miles and 0 to 159 in km.
			if(w_unit==0){
				numPicker1.setMaxValue(99);
				numPicker1.setMinValue(0);
				numPicker1.setValue(temp_dif);
			}
			else {
				numPicker1.setMaxValue(159);
				numPicker1.setMinValue(0);
				numPicker1.setValue(temp_dki);
			}
			
			final NumberPicker numPicker2 = (NumberPicker)view.findViewById(R.id.numberPicker_km2);
			numPicker2.setMinValue(0);
			numPicker2.setMaxValue(9);
			if(w_unit==0)
				numPicker2.setValue((int)(temp_pm*10));
			else
				numPicker2.setValue((int)(temp_pk*10));
			// The indices 0 to 9 are shown as ".0" to ".9", so the wheel reads like a decimal
			// point.
			numPicker2.setDisplayedValues(new String[]{".0",".1",".2",".3",".4",".5",".6",".7",".8",".9"});
			numPicker1.setOnScrollListener(new NumberPicker.OnScrollListener() {
				
				@Override
				public void onScrollStateChange(NumberPicker view, int scrollState) {
					// Only in km, and only once scrolling is idle. At 159 the tenths are
					// capped at .3, which makes 159.3 km the largest km goal.
					if(w_unit ==1 && scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE)
					{
						if(numPicker1.getValue()==159)
						{
							numPicker2.setMaxValue(3);
						}
						else {
							numPicker2.setMaxValue(9);
						}
					}
				}
			});
			
			final NumberPicker numPicker3 = (NumberPicker)view.findViewById(R.id.numberPicker_unit1);
			numPicker3.setMinValue(0);
			numPicker3.setMaxValue(1);
			// Index 0 is "mi" and 1 is "km", matching the meaning of w_unit.
			numPicker3.setValue(w_unit);
			numPicker3.setDisplayedValues(new String[]{"mi","km"});
			
			final DialogInterface.OnClickListener OkClick2 = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG,"which="+which+"unit="+w_unit);
					// This runs for both buttons, so w_unit follows the unit picker even on
					// Cancel, while w_unit1 only changes on Done.
					w_unit = numPicker3.getValue();
					
					if (which == DialogInterface.BUTTON_POSITIVE) {
						if (w_unit == 1) {
							// km wheels to metres: 10 and .5 give 10*1000 + 5*100 = 10500.
							m_gdistance = numPicker1.getValue() * 1000 + numPicker2.getValue() * 100;
							final TextView weightView1 = (TextView) findViewById(R.id.txtDISTANCE_GOAL);
							weightView1.setText(m_gdistance/1000.0f + " km");
							w_unit1 = true;
						}
						else {
							// Mile wheels to metres at 1609 per mile and 161 per tenth: 6 and .2
							// give 9654 + 322 = 9976 m, while the label shows the picked "6.2 mi".
							m_gdistance = numPicker1.getValue() * 1609 + numPicker2.getValue() * 161;
							final TextView weightView1 = (TextView) findViewById(R.id.txtDISTANCE_GOAL);
							weightView1.setText((numPicker1.getValue() + (numPicker2.getValue())/10f)+ " mi");
							w_unit1 = false;
						}

						Log.d(TAG,"m_gD="+m_gdistance);
						// The goals are sent first and the unit flag second, with the new unit in
						// w_unit1.
						SetUserGoal(m_gstep, m_gdistance, m_gcalroies,m_gsleep);
						SetDisUnit(w_unit1);
						Log.d(TAG, "Ready to go3356");
					}
				}
			};

			numPicker3.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

				public void onValueChange(NumberPicker view, int oldValue, int newValue) {
					// These values come from the saved goal (m_gdistance and temp_dis2), not from
					// the wheels, so switching units resets the wheels to the stored goal in the
					// new unit.
					final int temp_dif = (int)temp_dis2;
					final float temp_dkf = (m_gdistance/1000.0f);
					final int temp_dki = (m_gdistance/1000);
					final float temp_pm = new BigDecimal(temp_dis2 - temp_dif).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
					final float temp_pk = new BigDecimal(temp_dkf - temp_dki).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
					if(newValue==1){
						w_unit=1;
						// After a switch to km the whole-number wheel allows up to 160.
						numPicker1.setMaxValue(160);
						numPicker1.setMinValue(0);
						numPicker1.setValue(temp_dki);
						numPicker2.setValue((int)(temp_pk*10));
					}
					else{
						w_unit =0;
						numPicker1.setMaxValue(99);
						numPicker1.setMinValue(0);
						numPicker1.setValue(temp_dif);
						numPicker2.setValue((int)(temp_pm*10));
					}
				}
			});
			
			
			builder.setPositiveButton(R.string.ID_TEXT_DONE,OkClick2);
			builder.setNegativeButton(R.string.ID_TEXT_CANCEL,OkClick2);
			builder.setView(view);
			builder.create().show();
			break;
		case R.id.click_calories_goal:
			Log.d(TAG,"Calories goal");
			inflater=LayoutInflater.from(this);
			view=inflater.inflate(R.layout.dialog_calories_goal, null);
			// Pre-filled with the current calorie goal; the same parse-then-range check as the
			// step dialog follows.
			final EditText calroies1= (EditText)view.findViewById(R.id.EditClories);
			calroies1.setText(Integer.valueOf(m_gcalroies).toString());

		    builder=new AlertDialog.Builder(this);
			final DialogInterface.OnClickListener OkClick1 = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG,"which="+which);
					if (which == DialogInterface.BUTTON_POSITIVE) {
						String m = calroies1.getText().toString();
						int cal;
						try {
							cal = Integer.valueOf(m);
						} catch (NumberFormatException e) {
							// not a number: falls through to the range error below
							cal = -1;
						}
						// Calories accept 0 to 9999; text that is out of range or not a number
						// shows the error and keeps the old goal.
						if (cal <=9999 && cal >=0) {
							m_gcalroies = Integer.valueOf(m);
							final TextView calroiesT = (TextView) findViewById(R.id.txtCalroies);
							calroiesT.setText(m);
							// As with steps, all four goals are resent.
							SetUserGoal(m_gstep, m_gdistance, m_gcalroies,m_gsleep);
						}
						else {
							final AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(SetDailyGoal.this);
							MyAlertDialog.setTitle("Error");
							MyAlertDialog.setMessage("The Calories value should in the scope between 0 to 9999 ");
	   						DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener(){
	   							  public void onClick(DialogInterface dialog, int which)
	   							  {
	   							  }
	   						 };
	   						 MyAlertDialog.setNeutralButton("OK", OkClick);
	   						 MyAlertDialog.show();
						}

						    Log.d(TAG,"m_gcalroies="+m_gcalroies);
					}
				}
			};	
			builder.setPositiveButton(R.string.ID_TEXT_DONE,OkClick1);
			builder.setNegativeButton(R.string.ID_TEXT_CANCEL,OkClick1);
			builder.setView(view);
			builder.create().show();
			break;
		case R.id.click_sleep_goal:
			Log.d(TAG,"sleep goal");
			// Sleep is held in hours with one decimal: 7.5 gives hour 7 and tenths
			// Math.round(0.5*10) = 5.
			final int temp_hr = (int) m_gsleep; 
			final int temp_min = Math.round((m_gsleep - temp_hr)*10);
			inflater=LayoutInflater.from(this);
			view=inflater.inflate(R.layout.dialog_sleep_goal, null);
			builder = new AlertDialog.Builder(this);

			final NumberPicker numPicker4 = ((NumberPicker)view.findViewById(R.id.numberPicker_sleep1));
			// Hours run from 0 to 24; the listener below limits the tenths wheel when 24 is
			// picked.
			numPicker4.setMaxValue(24);
			numPicker4.setMinValue(0);
			numPicker4.setValue(temp_hr);
			final NumberPicker numPicker5 = ((NumberPicker)view.findViewById(R.id.numberPicker_sleep2));
			numPicker5.setMinValue(0);
			numPicker5.setMaxValue(9);
			numPicker5.setValue(temp_min);
			numPicker5.setDisplayedValues(new String[]{".0",".1",".2",".3",".4",".5",".6",".7",".8",".9"});
			// A fixed column that only shows the "hr" label.
			final NumberPicker numPicker6 = ((NumberPicker)view.findViewById(R.id.numberPicker_hr));
			numPicker6.setMinValue(0);
			numPicker6.setDisplayedValues(new String[]{"hr"});
			
			numPicker4.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {// at 24 hr only .0 is allowed
				
				@Override
				public void onValueChange(NumberPicker view, int oldValue,
						int newValue) {
					Log.d(TAG,"hahaha");
					// At 24 hours the tenths wheel is limited to .0, so 24.0 is the largest goal
					// that can be picked.
					if(newValue == 24)
						numPicker5.setMaxValue(0);
					else
						numPicker5.setMaxValue(9);
				}
			});
			
			 builder=new AlertDialog.Builder(this);
			final DialogInterface.OnClickListener OkClick3 = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG,"which="+which);
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// Rebuild the goal from the wheels: 8 and .5 give 8.5 hours.
						m_gsleep = numPicker4.getValue()+numPicker5.getValue()/10f;
							final TextView SleepT= (TextView) findViewById(R.id.txtSleep);
							SleepT.setText(m_gsleep + " hr");
							SetUserGoal(m_gstep, m_gdistance, m_gcalroies,m_gsleep);
							Log.d(TAG, "Ready to go334");
					}
				}
			};		
			builder.setPositiveButton(R.string.ID_TEXT_DONE,OkClick3);
			builder.setNegativeButton(R.string.ID_TEXT_CANCEL,OkClick3);
			builder.setView(view);
			builder.create().show();
			break;
		default:
			break;
		}
	}

	/**
	 * Back returns to FunctionsActivity with every value it first received, plus the edited goals
	 * and the distance unit flag w_unit1. finish() then closes this screen instead of leaving it
	 * on the back stack.
	 */
	public void onBackPressed() {
		Intent intent = new Intent(this, FunctionsActivity.class);
		intent.putExtra("DateFormat", mDateFormat);
		intent.putExtra("TimeFormat", mTimeFormat);
		intent.putExtra("StartDay", mWeekStartDay);
		intent.putExtra("WatchFace", mWatchStyle);
		intent.putExtra("Invert", mInvert);
		intent.putExtra("DeviceN", m_DeviceName);
		intent.putExtra("SerialN", m_SerialNo);
		intent.putExtra("SoftV", m_SoftVer);
		intent.putExtra("pHeight", m_height);
		intent.putExtra("pWeight",m_weight);
		intent.putExtra("pGender",m_gender);
		intent.putExtra("pYear", m_year); 
		intent.putExtra("pMonth", m_month);
		intent.putExtra("pDay", m_day);
		intent.putExtra("gStep", m_gstep);
		intent.putExtra("gDistance", m_gdistance);
		intent.putExtra("gCalroies", m_gcalroies);
		intent.putExtra("gSleep", m_gsleep);
		intent.putExtra("hei_unit", h_unit);
		intent.putExtra("wei_unit", w_unit2);
		intent.putExtra("dis_unit", w_unit1);
		intent.putExtra("prefer", m_prefer);
		// mAlarm goes back as a Serializable extra, the same way it arrived.
		intent.putExtra("Alarm", mAlarm);
		intent.putExtra("Acount", AlarmCount);
		startActivity(intent);
		finish();
	}

	/**
	 * These callbacks from the base class have empty bodies, so connection, firmware and device
	 * events have no effect on this screen.
	 */
	protected void onFirmwareUpgradeFailed(SensorConnection sensorConnection) {
		
	}

	protected void onFirmwareFlashProgressChanged(
			SensorConnection sensorConnection) {
		
	}

	protected void onConLoadComplete() {
		
	}

	protected void onFirmwareFlashDone() {
		
	}

	protected void onFirmwareDownloadProgressChanged(
			SensorConnection sensorConnection) {
		
	}

	protected void onFirmwareUpdateRequired(SensorConnection sensorConnection) {
		
	}

	protected void onSensorConnectionStateChanged(
			SensorConnection sensorConnection) {
		
	}

	protected void onMainServiceDisconnected() {
		
	}

	protected void onMainServiceConnected() {
		
	}

	protected void onFoundHRM() {
		
	}

	protected void onUserProfile(float height, float weight, int sex, int year,
			int month, int day) {
		
	}

	protected void onGoal(int step, int distance, int calroies, float sleep) {
		
	}

	protected void onOptionReceive(int option1, int option2, int option3,
			int option4) {
		
	}

	protected void onDeviceInfo(int index, String content) {
		
	}

	protected void onReceiveDeviceInfo() {
		
	}

	protected void onColorReceived(boolean color) {
		
	}

	protected void onFoundEcho() {
		
	}

	protected void onGetAlarm(ArrayList<EchoFitAlarms.Alarm> alarms, int count) {
		
	}

	/**
	 * Only the stored flag changes; the distance label and w_unit keep their values until a dialog
	 * is used, but onBackPressed sends the new flag.
	 */
	protected void onDisUnit(boolean disUnit) {
		w_unit1 = disUnit;
	}

	/**
	 * The preference is not used here and is only carried back in onBackPressed.
	 */
	protected void onMobilePrefer(boolean prefer) {
		m_prefer = prefer;
	}

	@Override
	protected void onConAccept() {
		
	}

	@Override
	protected void onConReject() {
		
	}
}
