/*
 * Lets the user edit the time and weekly repeat days of one alarm picked from a list passed in the
 * starting Intent. onCreate reads the alarm list, the index Pos and a set of settings extras. It
 * then seeds a TimePicker and a seven-row day list from the chosen alarm and keeps the edits in
 * the fields hr, min, repeatday and IsRepeat. The OK button builds a replacement Alarm from those
 * fields, stores it at Pos, passes the list to SetAlarm(...) and opens the SetAlarm screen; Cancel
 * opens the same screen without replacing the entry. Both buttons forward every settings extra
 * they received, so the next screen gets them back.
 */
package com.melvera.echoutility;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.ralrevio.connector.capabilities.EchoFitAlarms.Alarm;
import com.ralrevio.connector.capabilities.EchoFitAlarms.DayOfWeek;
import com.ralrevio.connector.conn.connections.SensorConnection;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Most base-class overrides here are left empty; only onDisUnit and onMobilePrefer change state,
 * updating values that the buttons forward.
 */
public class SetAlarm2 extends SeviceActivity {
	
	private static final String TAG = "SetAlarm2";
	/**
	 * The settings fields from here to m_prefer, and the profile fields below, are read from
	 * Intent extras in onCreate and written back under the same keys by both buttons; only
	 * onDisUnit and onMobilePrefer change them in between.
	 */
	private int mDateFormat = 0;
	private int mTimeFormat = 0;
	private int mWeekStartDay = 0;
	private int mWatchStyle = 0;
	 
	private int m_gstep = 0;
	private int h_unit						= 0;
	private int w_unit1						= 0;
	private int m_gdistance				= 0;
	private int m_gcalroies				= 0;
	private float m_gsleep				= 0;

	private boolean mInvert				= false;
	private boolean m_prefer			= false;
	
	/**
	 * Full alarm list received through the "Alarm" extra; only the entry at Pos is edited.
	 */
	private ArrayList<Alarm> mAlarm;
	/**
	 * Days the edited alarm repeats on; row clicks add and remove days here, and the adapter reads
	 * it to draw check marks.
	 */
	private EnumSet<DayOfWeek> repeatday;
	/**
	 * Forwarded unchanged as "Acount"; here it is only logged.
	 */
	private int AlarmCount;
	/**
	 * Index of the alarm being edited; it must be a valid index into mAlarm, since onCreate and
	 * the OK handler both call mAlarm.get(Pos).
	 */
	private int Pos;
	/**
	 * Current picker time, seeded from the alarm and updated by the TimePicker listener; read only
	 * when OK is pressed.
	 */
	private int hr, min;
	/**
	 * Whether the alarm repeats; set true when a day is checked and false when the set ends empty
	 * after a click.
	 */
	private boolean IsRepeat;
    
    private int 			m_day;
	private int 			m_month;
	private int 			m_year;
	private float 			m_weight;
	private float 			m_height;	
	private int 			m_gender;
	private String 			m_DeviceName;
	private String 			m_SerialNo;
	private String 			m_SoftVer;
	private boolean 			w_unit;
	
	TimePicker timepicker;

	ListView list;
	ItemsAdapter adapter;
	/**
	 * Row labels in Monday-to-Sunday order, matching the position-to-DayOfWeek mapping in the
	 * click handler and in ItemsAdapter.getView; reordering them would pair labels with the wrong
	 * days.
	 */
	String GENRES[] =new String[] {"Monday","Tuesday","Wednesday","Thursday","Friday","Saturday","Sunday"};
  
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both starting values are replaced below by the Intent's alarm list and the chosen
		// alarm's repeat days.
		mAlarm = new ArrayList<Alarm>();
		repeatday=EnumSet.noneOf(DayOfWeek.class); 
  
		Intent it			 = getIntent();
		mDateFormat			 = it.getIntExtra("DateFormat", 0);
		mTimeFormat			 = it.getIntExtra("TimeFormat", 0);
		mWeekStartDay		 = it.getIntExtra("StartDay", 0);
		mWatchStyle			 = it.getIntExtra("WatchFace", 0);
		mInvert				 = it.getBooleanExtra("Invert", false);
		m_height			 = it.getFloatExtra("pHeight", 0);
		m_weight			 = it.getFloatExtra("pWeight", 0);
		m_gender			 = it.getIntExtra("pGender", 0);
		// pYear defaults to 1900 when the extra is absent, unlike the other numeric extras, which
		// default to 0.
		m_year				 = it.getIntExtra("pYear", 1900);
		m_month				 = it.getIntExtra("pMonth", 0);
		m_day				 = it.getIntExtra("pDay", 0);
		m_gstep				 = it.getIntExtra("gStep", 0);
		m_gdistance			 = it.getIntExtra("gDistance", 0);
		m_gcalroies			 = it.getIntExtra("gCalroies", 0);
		m_gsleep			 = it.getFloatExtra("gSleep", 0);
		m_DeviceName		 = it.getStringExtra("DeviceN");
		m_SerialNo			 = it.getStringExtra("SerialN");
		m_SoftVer			 = it.getStringExtra("SoftV");
		h_unit				 = it.getIntExtra("hei_unit", 0);
		w_unit1				 = it.getIntExtra("wei_unit", 0);
		w_unit 				 = it.getBooleanExtra("dis_unit", false);
		m_prefer 			 = it.getBooleanExtra("prefer", false);
		
		// The list and an entry at Pos are required here, because the next four lines read from it
		// directly.
		mAlarm				 = (ArrayList<Alarm>) it.getSerializableExtra("Alarm");
		AlarmCount			 = it.getIntExtra("Acount", 0);
		Pos    				 = it.getIntExtra("Pos", 0);
		hr					 = mAlarm.get(Pos).getHour();
		min					 = mAlarm.get(Pos).getMinute();
		IsRepeat			 = mAlarm.get(Pos).isRepeatEnabled();
		// repeatday now refers to whatever set getRepeatDays returns, and the click handler edits
		// that set in place.
		repeatday			 = mAlarm.get(Pos).getRepeatDays();
		
		if(mAlarm!=null)
			Log.d(TAG,"size="+mAlarm.size()+"count="+AlarmCount);
		
		setContentView(R.layout.alarm_page2);
		
		timepicker			 = (TimePicker) findViewById(R.id.timePicker1);
		// The picker is seeded before the listener below is attached.
		timepicker.setCurrentHour(hr);
		timepicker.setCurrentMinute(min);
		
		timepicker.setOnTimeChangedListener(new OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

				Log.d(TAG,"Time is="+hourOfDay+":"+minute);
				// Only the fields change; the alarm list is left alone until OK builds a new
				// Alarm.
				hr = hourOfDay;
				min=minute;

			}

			
		});
		
		
		list = (ListView) findViewById(R.id.list);
		
		Button btncancel = (Button) findViewById(R.id.alarmCancel);
		btncancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns to SetAlarm with the same extras it received, without replacing the
				// entry at Pos.
				Intent intent = new Intent(SetAlarm2.this, SetAlarm.class);
				intent.putExtra("DateFormat", mDateFormat);
				intent.putExtra("TimeFormat", mTimeFormat);
				intent.putExtra("StartDay", mWeekStartDay);
				intent.putExtra("WatchFace", mWatchStyle);
				intent.putExtra("Invert", mInvert);
				intent.putExtra("DeviceN", m_DeviceName);
				intent.putExtra("SerialN", m_SerialNo);
				intent.putExtra("SoftV", m_SoftVer);
				intent.putExtra("pHeight", m_height);
				intent.putExtra("pWeight", m_weight);
				intent.putExtra("pGender", m_gender);
				intent.putExtra("pYear", m_year);
				intent.putExtra("pMonth", m_month
				);
				intent.putExtra("pDay", m_day);
				intent.putExtra("gStep", m_gstep);
				intent.putExtra("gDistance", m_gdistance);
				intent.putExtra("gCalroies", m_gcalroies);
				intent.putExtra("gSleep", m_gsleep);
				intent.putExtra("hei_unit", h_unit);
				intent.putExtra("wei_unit", w_unit1);
				intent.putExtra("dis_unit", w_unit );
				intent.putExtra("prefer", m_prefer);
				intent.putExtra("Alarm", mAlarm);
				intent.putExtra("Acount", AlarmCount);
				
				startActivity(intent);
				
			}});
		
		Button btnOK = (Button) findViewById(R.id.alarmOK);
		btnOK.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Keeps the alarm's enabled flag, since this screen edits only the time and repeat
				// settings.
				boolean IsEnabled =	mAlarm.get(Pos).isEnabled();
				   
				// Example: with the picker at 7:30 and Monday and Friday checked, this gives
				// Alarm(7, 30, {MONDAY, FRIDAY}, true, the old entry's enabled flag).
				Alarm p =new Alarm(
						hr,
						min,
						repeatday,
						IsRepeat,
						IsEnabled);
				mAlarm.set(Pos, p);
				// Passes the whole updated list, not just the changed entry, to SetAlarm(...)
				// before opening the list screen.
				SetAlarm(mAlarm);
				Intent intent = new Intent(SetAlarm2.this, SetAlarm.class);
				intent.putExtra("DateFormat", mDateFormat);
				intent.putExtra("TimeFormat", mTimeFormat);
				intent.putExtra("StartDay", mWeekStartDay);
				intent.putExtra("WatchFace", mWatchStyle);
				intent.putExtra("Invert", mInvert);
				intent.putExtra("DeviceN", m_DeviceName);
				intent.putExtra("SerialN", m_SerialNo);
				intent.putExtra("SoftV", m_SoftVer);
				intent.putExtra("pHeight", m_height);
				intent.putExtra("pWeight", m_weight);
				intent.putExtra("pGender", m_gender);
				intent.putExtra("pYear", m_year);
				intent.putExtra("pMonth", m_month);
				intent.putExtra("pDay", m_day);
				intent.putExtra("gStep", m_gstep);
				intent.putExtra("dis_unit", w_unit);
				intent.putExtra("hei_unit", h_unit);
				intent.putExtra("wei_unit", w_unit1);
				intent.putExtra("gDistance", m_gdistance);
				intent.putExtra("gCalroies", m_gcalroies);
				intent.putExtra("gSleep", m_gsleep);
				intent.putExtra("prefer", m_prefer);				
				intent.putExtra("Alarm", mAlarm);
				intent.putExtra("Acount", AlarmCount);
				
				startActivity(intent);				
			}});
		
		// The adapter reads repeatday when it draws each row, so the rows show the alarm's current
		// days.
		adapter = new ItemsAdapter(this, GENRES);
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Log.d(TAG,"content="+position);
				// The cast assumes the row layout's root is the CheckedTextView that getView finds
				// by R.id.checkList.
				CheckedTextView tv=(CheckedTextView)  view;
				// The view is toggled first, so isChecked below gives the state after the click.
				toggle(tv);

				// With an empty set only a check can change anything: the clicked day is added and
				// IsRepeat set, while an uncheck does nothing.
				if(repeatday.isEmpty()){
					if(position==0){
						if(tv.isChecked()){
							Log.d(TAG,"1.0");
							IsRepeat=true;
							repeatday.add(DayOfWeek.MONDAY);
						}
					}else if(position==1){
						if(tv.isChecked()){
							Log.d(TAG,"2.0");
							IsRepeat=true;
							repeatday.add(DayOfWeek.TUESDAY);
						}
					}else if(position==2){
						if(tv.isChecked()){
							Log.d(TAG,"3.0");
							IsRepeat=true;
							repeatday.add(DayOfWeek.WEDNESDAY);
						}
					}else if(position==3){
						if(tv.isChecked()){
							Log.d(TAG,"4.0");
							IsRepeat=true;
							repeatday.add(DayOfWeek.THURSDAY);
						}
					}else if(position==4){
						if(tv.isChecked()){
							Log.d(TAG,"5.0");
							IsRepeat=true;
							repeatday.add(DayOfWeek.FRIDAY);
						}
					}else if(position==5){
						if(tv.isChecked()){
							Log.d(TAG,"6.0");
							IsRepeat=true;
							repeatday.add(DayOfWeek.SATURDAY);
						}
					}else{
						if(tv.isChecked()){
							IsRepeat=true;
							repeatday.add(DayOfWeek.SUNDAY);
						}		
					}
					
				}else{
				
					// For a non-empty set, each existing day is compared with the clicked one.
					// When checking, any day that differs triggers an add, and EnumSet ignores
					// duplicates, so repeated adds leave one entry. When unchecking, the matching
					// day is removed. Example: with {MONDAY} and Tuesday checked, MONDAY differs,
					// so TUESDAY is added, giving {MONDAY, TUESDAY}.
					for(DayOfWeek day :repeatday){
					
						if (position==0){
							if(tv.isChecked()){
								if(day==DayOfWeek.MONDAY){
									//Monday have been set 
								}else{
									Log.d(TAG,"1.0");
									IsRepeat=true;
									repeatday.add(DayOfWeek.MONDAY);
								}
							}else{
								if(day==DayOfWeek.MONDAY){
									Log.d(TAG,"1.1");
									repeatday.remove(DayOfWeek.MONDAY);
								}
							}
						}else if	(position==1){
							if(tv.isChecked()){
								if(day==DayOfWeek.TUESDAY){
									//TUESDAY have been set 
								}else{
									Log.d(TAG,"2.0");
									IsRepeat=true;
									repeatday.add(DayOfWeek.TUESDAY);
								}
							}else{
								if(day==DayOfWeek.TUESDAY){
									Log.d(TAG,"2.1");
									repeatday.remove(DayOfWeek.TUESDAY);
								}
							}
						}else if	(position==2){
							if(tv.isChecked()){
								if(day==DayOfWeek.WEDNESDAY){
									//WEDNESDAY have been set 
								}else{
									Log.d(TAG,"3.0");
									IsRepeat=true;
									repeatday.add(DayOfWeek.WEDNESDAY);
								}
							}else{
								if(day==DayOfWeek.WEDNESDAY){
									Log.d(TAG,"3.1");
									repeatday.remove(DayOfWeek.WEDNESDAY);
								}
							}
						}else if	(position==3){
							if(tv.isChecked()){
								if(day==DayOfWeek.THURSDAY){
									//THURSDAY have been set 
								}else{
									Log.d(TAG,"4.0");
									IsRepeat=true;
									repeatday.add(DayOfWeek.THURSDAY);
								}
							}else{
								if(day==DayOfWeek.THURSDAY){
									Log.d(TAG,"4.1");
									repeatday.remove(DayOfWeek.THURSDAY);
								}
							}
						}else if	(position==4){
							if(tv.isChecked()){
								if(day==DayOfWeek.FRIDAY){
									//FRIDAYs have been set 
								}else{
									Log.d(TAG,"5.0");
									IsRepeat=true;
									repeatday.add(DayOfWeek.FRIDAY);
								}
							}else{
								if(day==DayOfWeek.FRIDAY){
									Log.d(TAG,"5.1");
									repeatday.remove(DayOfWeek.FRIDAY);
								}
							}
						}else if	(position==5){
							if(tv.isChecked()){
								if(day==DayOfWeek.SATURDAY){
									//SATURDAY have been set 
								}else{
									Log.d(TAG,"6.0");
									IsRepeat=true;
									repeatday.add(DayOfWeek.SATURDAY);
								}
							}else{
								if(day==DayOfWeek.SATURDAY){
									Log.d(TAG,"6.1");
									repeatday.remove(DayOfWeek.SATURDAY);
								}
							}
						}else{
							if(tv.isChecked()){
								if(day==DayOfWeek.SUNDAY){
									//SUNDAY have been set 
								}else{
									IsRepeat=true;
									repeatday.add(DayOfWeek.SUNDAY);
								}
							}else{
								if(day==DayOfWeek.SUNDAY){
									repeatday.remove(DayOfWeek.SUNDAY);
								}
							}		
						}
						
					} //for
				} //if empty.
				// Example: with {MONDAY} and Monday unchecked, MONDAY is removed and the set is
				// empty, so IsRepeat becomes false and the saved alarm stops repeating.
				if (repeatday.isEmpty()){
					Log.d(TAG,"Empty!! set false to repeat");
					IsRepeat=false;
				}
			} //onItem
			
		}); 		
	}
	
	@Override
	protected void onConLoadComplete() {
	}
	
	/**
	 * Flips only the check mark on the view; the caller updates the day set.
	 */
	public void toggle(CheckedTextView v) {
		if (v.isChecked()) {
			v.setChecked(false);
		} else {
			v.setChecked(true);
		}
	}
	
	/**
	 * Supplies one row per label; getItem and getItemId both return the position, which is all the
	 * click handler uses.
	 */
	private class ItemsAdapter extends BaseAdapter {
		String items[];

		public ItemsAdapter(Context context, String[] item) {
			this.items = item;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			// A new row is inflated only when no recycled view is offered; recycled rows keep
			// their old check state, hence the reset below.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.repeat_checkbox, null);
			}
			
			CheckedTextView post = (CheckedTextView) v.findViewById(R.id.checkList);
			post.setText(items[position]);
			// The reset comes before the set is checked, because a reused row may still show
			// another day's mark.
			post.setChecked(false);
			
			// Positions map to days as in GENRES and the click handler: 0 is Monday through 5
			// Saturday, and anything else is Sunday.
			if (position==0){
				for (DayOfWeek day :repeatday){
					if(day==DayOfWeek.MONDAY){
						post.setChecked(true);
					}
				}
			}else if	(position==1){
				for (DayOfWeek day :repeatday){
					if(day==DayOfWeek.TUESDAY){
						post.setChecked(true);
					}
				}
			}else if	(position==2){
				for (DayOfWeek day :repeatday){
					if(day==DayOfWeek.WEDNESDAY){
						post.setChecked(true);
					}
				}
			}else if	(position==3){
				for (DayOfWeek day :repeatday){
					if(day==DayOfWeek.THURSDAY){
						post.setChecked(true);
					}
				}
			}else if	(position==4){
				for (DayOfWeek day :repeatday){
					if(day==DayOfWeek.FRIDAY){
						post.setChecked(true);
					}
				}
			}else if	(position==5){
				for (DayOfWeek day :repeatday){
					if(day==DayOfWeek.SATURDAY){
						post.setChecked(true);
					}
				}
			}else {
				for (DayOfWeek day :repeatday){
					if(day==DayOfWeek.SUNDAY){
						post.setChecked(true);
					}
				}
			}
		
			return v;
		}
	}

	@Override
	protected void onMainServiceConnected() {
		
	}

	@Override
	protected void onMainServiceDisconnected() {
		
	}

	@Override
	protected void onReceiveDeviceInfo() {
		
	}


	
	@Override
	protected void onGetAlarm(ArrayList<Alarm> alarms, int count) {
		
	}

	@Override
	protected void onFoundEcho() {
		
	}
	

	@Override
	protected void onFoundHRM() {
		
	}

	@Override
	protected void onDeviceInfo(int attribute, String value) {
		
	}

	@Override
	protected void onFirmwareUpdateRequired(SensorConnection sensorConnection) {

		
	}

	@Override
	protected void onFirmwareDownloadProgressChanged(SensorConnection sensorConnection) {
		
	}

	@Override
	protected void onFirmwareFlashDone() {
		
	}

	@Override
	protected void onFirmwareUpgradeFailed(SensorConnection sensorConnection) {
		
	}

	@Override
	protected void onFirmwareFlashProgressChanged(
			SensorConnection sensorConnection) {
		
	}

	@Override
	protected void onUserProfile(float height, float weight, int gender,
			int year, int month, int day) {
		
	}

	@Override
	protected void onGoal(int step, int distance, int calroies, float sleep) {
	}

	@Override
	protected void onOptionReceive(int hei, int wei, int dis, int lang) {
		
	}

	@Override
	protected void onSensorConnectionStateChanged(SensorConnection sensorConnection) {
		
	}

	@Override
	protected void onColorReceived(boolean Color) {
		
	}
	
	@Override
	protected void onDisUnit(boolean dis) {
		// Replaces the "dis_unit" value from the Intent; both buttons forward the latest value.
		w_unit =dis;			
	}

	/**
	 * The value received here replaces the "prefer" extra and is forwarded when OK or Cancel opens SetAlarm.
	 */
	@Override
	protected void onMobilePrefer(boolean prefer) {
		m_prefer=prefer;
	}
	
	@Override
	protected void onConReject() {
		
	}

	@Override
	protected void onConAccept() {
		
	}
	
}
