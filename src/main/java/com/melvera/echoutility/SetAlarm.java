/*
 * Shows the watch's alarms as a list and lets the user add alarms or open one for editing.
 * Settings, profile, goal and alarm data arrive as Intent extras in onCreate. They are passed on
 * unchanged to SetAlarm2 when a row is tapped, and to FunctionsActivity on back. The alarm list,
 * its count, the rows built from it and a send flag are static, so static methods can change them.
 * A poller started in onCreate and stopped on back checks that flag each second and sends the list
 * through the inherited SetAlarm. Most device callbacks are empty; three of them update fields
 * that are later forwarded.
 */
package com.melvera.echoutility;

import android.app.AlertDialog;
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
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TimePicker;

import com.ralrevio.connector.capabilities.EchoFitAlarms;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.util.threading.Poller;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

public class SetAlarm extends SeviceActivity {
	ItemsAdapter adapter;
	private final static String TAG = "SetAlarm";
	private int mDateFormat = 0;
	private int mTimeFormat = 0;
	private int mWeekStartDay = 0;
	private int mWatchStyle = 0;

	/**
	 * Goal values are read from the launching Intent and carried forward in outgoing Intents; this
	 * activity never changes them.
	 */
	private int m_gstep = 0;
	private int m_gdistance = 0;
	private int m_gcalroies = 0;
	private float m_gsleep = 0;
	private boolean mInvert = false;

	private float m_height;
	private float m_weight;
	private int m_gender;
	private int m_year;
	private int m_month;
	private int m_day;
	private String m_DeviceName;
	private String m_SerialNo;
	private String m_SoftVer;

	private int h_unit = 0;
	private int w_unit1 = 0;
	private boolean w_unit = false;
	private boolean m_prefer = false;

	/**
	 * Built in prepareListData over Item and mAlarm; the add handler later updates it through
	 * SetAlarmInstance and notifyDataSetChanged.
	 */
	AlarmListAdapter listAdapter;
	ListView listview;
	HashMap<String, List<String>> listDataChild;
	/**
	 * Static, so it outlives any one instance and can be replaced by SetAlarmValue or onGetAlarm.
	 * It may be null when the launching Intent had no "Alarm" extra.
	 */
	static private ArrayList<EchoFitAlarms.Alarm> mAlarm = new ArrayList<EchoFitAlarms.Alarm>();
	/**
	 * Set by SensAlarmToD and cleared by the poller once the list has been handed to SetAlarm.
	 */
	static private boolean SendAlarm = false;
	/**
	 * One map per displayed row, keyed "ItemTime", "ItemWeekday" and "ItemSwitch"; the switch
	 * value is the string "1" or "0", not a boolean.
	 */
	static ArrayList<HashMap<String, Object>> Item = new ArrayList<HashMap<String, Object>>();
	/**
	 * Kept apart from mAlarm.size(). It gates list building in prepareListData and the add limit,
	 * and is recomputed from the size only after an add.
	 */
	private static int AlarmCount;
	/**
	 * Labels for the repeat checklist in alarmdialog: a "Repeat" header entry followed by the
	 * seven days.
	 */
	String[] GENRES = new String[] { "Repeat", "Monday", "Tuesday",
			"Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };

	int selectitem;
	/**
	 * Reassigned to a fresh map for each row in prepareListData, so rows already in Item are never
	 * overwritten.
	 */
	HashMap<String, Object> map = new HashMap<String, Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it = getIntent();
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
		m_SoftVer = it.getStringExtra("SoftV");

		h_unit = it.getIntExtra("hei_unit", 0);
		w_unit1 = it.getIntExtra("wei_unit", 0);
		w_unit = it.getBooleanExtra("dis_unit", false);
		m_prefer = it.getBooleanExtra("prefer", false);
		// Unchecked cast of the serialized extra; this replaces the static list for every
		// instance.
		mAlarm = (ArrayList<EchoFitAlarms.Alarm>) it
				.getSerializableExtra("Alarm");
		AlarmCount = it.getIntExtra("Acount", 0);

		// Must precede addListenerOnButton and the findViewById below, since both look up views in
		// this layout.
		setContentView(R.layout.alarm);

		addListenerOnButton();

		listview = (ListView) findViewById(R.id.alarmlist);
		// Needs listview assigned first, because it attaches the new adapter to it.
		prepareListData();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "the item is clicked:" + position);
				// The position is forwarded as "Pos" so SetAlarm2 knows which alarm to edit.
				selectitem = position;

				Intent intent2 = new Intent(SetAlarm.this, SetAlarm2.class);
				intent2.putExtra("DateFormat", mDateFormat);
				intent2.putExtra("TimeFormat", mTimeFormat);
				intent2.putExtra("StartDay", mWeekStartDay);
				intent2.putExtra("WatchFace", mWatchStyle);
				intent2.putExtra("Invert", mInvert);

				intent2.putExtra("DeviceN", m_DeviceName);
				intent2.putExtra("SerialN", m_SerialNo);
				intent2.putExtra("SoftV", m_SoftVer);
				intent2.putExtra("pHeight", m_height);
				intent2.putExtra("pWeight", m_weight);
				intent2.putExtra("pGender", m_gender);
				intent2.putExtra("pYear", m_year);
				intent2.putExtra("pMonth", m_month);
				intent2.putExtra("pDay", m_day);
				intent2.putExtra("gStep", m_gstep);
				intent2.putExtra("gDistance", m_gdistance);
				intent2.putExtra("gCalroies", m_gcalroies);
				intent2.putExtra("gSleep", m_gsleep);
				intent2.putExtra("hei_unit", h_unit);
				intent2.putExtra("wei_unit", w_unit1);
				intent2.putExtra("dis_unit", w_unit);
				intent2.putExtra("prefer", m_prefer);
				intent2.putExtra("Alarm", mAlarm);
				// The live list size is sent here, while onBackPressed forwards the stored
				// AlarmCount.
				intent2.putExtra("Acount", mAlarm.size());
				intent2.putExtra("Pos", selectitem);

				startActivity(intent2);

			}
		});

		Log.d(TAG, "item5");
		// The poller is a field initialised at construction, so it already exists here despite
		// being declared at the end of the class.
		mPoller.start();
		Log.d(TAG, "item6");

	}

	@Override
	public void onBackPressed() {

		// Stopping first keeps the poller from sending after this activity hands off to the next
		// one.
		mPoller.stop();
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
		intent.putExtra("pWeight", m_weight);
		intent.putExtra("pGender", m_gender);
		intent.putExtra("pYear", m_year);
		intent.putExtra("pMonth", m_month);
		intent.putExtra("pDay", m_day);
		intent.putExtra("gStep", m_gstep);

		intent.putExtra("gDistance", m_gdistance);
		intent.putExtra("gCalroies", m_gcalroies);
		intent.putExtra("hei_unit", h_unit);
		intent.putExtra("wei_unit", w_unit1);
		intent.putExtra("dis_unit", w_unit);

		intent.putExtra("gSleep", m_gsleep);
		intent.putExtra("prefer", m_prefer);
		intent.putExtra("Alarm", mAlarm);
		intent.putExtra("Acount", AlarmCount);
		startActivity(intent);
		// Finishing after starting FunctionsActivity drops this screen from the back stack.
		finish();
	}

	// ==============================================================
	// HELPER FUNCTIONS
	private String getWeekDay(EnumSet<EchoFitAlarms.DayOfWeek> days) {
		// Joins three-letter codes with single spaces in the EnumSet's iteration order, which is
		// the enum's declared order. An empty set yields "". Any value not matched as Monday to
		// Saturday is written as "SUN".
		boolean first = true;
		StringBuilder sb = new StringBuilder();
		for (EchoFitAlarms.DayOfWeek d : days) {
			if (!first) {
				sb.append(" ");
			}
			first = false;
			if (d == EchoFitAlarms.DayOfWeek.MONDAY) {
				sb.append("MON");
			} else if (d == EchoFitAlarms.DayOfWeek.TUESDAY) {
				sb.append("TUE");
			} else if (d == EchoFitAlarms.DayOfWeek.WEDNESDAY) {
				sb.append("WED");
			} else if (d == EchoFitAlarms.DayOfWeek.THURSDAY) {
				sb.append("THU");
			} else if (d == EchoFitAlarms.DayOfWeek.FRIDAY) {
				sb.append("FRI");
			} else if (d == EchoFitAlarms.DayOfWeek.SATURDAY) {
				sb.append("SAT");
			} else { // SUNDAY
				sb.append("SUN");
			}
		}

		return sb.toString();
	}

	/**
	 * Updates only the display row's switch string; mAlarm is not touched. An index outside Item
	 * throws IndexOutOfBoundsException.
	 */
	public static void changeMapValue(int index, boolean Ischecked) {
		HashMap<String, Object> ItemMap = Item.get(index);
		if (Ischecked)
			ItemMap.put("ItemSwitch", "1");
		else
			ItemMap.put("ItemSwitch", "0");
		Item.set(index, ItemMap);
	}

	/**
	 * Replaces the alarm at index with a new one built from the arguments and passes the whole
	 * list to SetAlarm. The index must already exist in mAlarm. AlarmCount and the displayed rows
	 * are left unchanged.
	 */
	public void setAlarmIndexContent(int index, int hour, int minute,
			EnumSet<EchoFitAlarms.DayOfWeek> repeatdays, boolean repeatenabled,
			boolean alarmenabled) {
		EchoFitAlarms.Alarm alarm = new EchoFitAlarms.Alarm(hour, minute,
				repeatdays, repeatenabled, alarmenabled);
		mAlarm.set(index, alarm);
		super.SetAlarm(mAlarm);
	}

	/**
	 * Appends a new alarm and passes the full list to SetAlarm; unlike the add button, it does not
	 * update AlarmCount, Item or the adapter.
	 */
	public void addAlarmContent(int hour, int minute,
			EnumSet<EchoFitAlarms.DayOfWeek> repeatdays, boolean repeatenabled,
			boolean alarmenabled) {
		EchoFitAlarms.Alarm alarm = new EchoFitAlarms.Alarm(hour, minute,
				repeatdays, repeatenabled, alarmenabled);
		mAlarm.add(alarm);
		super.SetAlarm(mAlarm);
	}

	/**
	 * Only raises the flag; the poller does the sending on its next tick, about a second later at
	 * most.
	 */
	public static void SensAlarmToD() {
		SendAlarm = true;

	}

	/**
	 * Removes by position, shifting later alarms down one place; AlarmCount and Item are not
	 * adjusted here.
	 */
	public void RemoveAlarm(int index) {
		mAlarm.remove(index);
		super.SetAlarm(mAlarm);
	}

	/**
	 * Copies the elements into a fresh list, so later adds or removes on the caller's list do not
	 * change mAlarm; the Alarm objects themselves are shared. The count is stored as given, not
	 * taken from the list size.
	 */
	public static void SetAlarmValue(ArrayList<EchoFitAlarms.Alarm> alarm, int count) {
		mAlarm = new ArrayList<EchoFitAlarms.Alarm>();
		for (int i = 0; i < alarm.size(); i++) {
			mAlarm.add(alarm.get(i));
		}
		AlarmCount = count;
	}

	/**
	 * Rebuilds Item from mAlarm as 12-hour labels. Nothing is built when AlarmCount is 0 or mAlarm
	 * is null, which leaves an empty list.
	 */
	private void prepareListData() {

		Item.clear();
		if (AlarmCount > 0 && mAlarm != null) {
			for (int i = 0; i < mAlarm.size(); i++) {
				map = new HashMap<String, Object>();
				// Hours 0 to 9 are zero-padded and marked AM, so 9:05 becomes "09:05 AM" and 0:30
				// becomes "00:30 AM".
				if (mAlarm.get(i).getHour() < 10) {
					if (mAlarm.get(i).getMinute() < 10) {
						map.put("ItemTime", "0" + mAlarm.get(i).getHour()
								+ ":0" + mAlarm.get(i).getMinute() + " AM");
					} else {
						map.put("ItemTime", "0" + mAlarm.get(i).getHour() + ":"
								+ mAlarm.get(i).getMinute() + " AM");
					}
				}

				else if (mAlarm.get(i).getHour() >= 10
						&& mAlarm.get(i).getHour() < 12) {
					if (mAlarm.get(i).getMinute() < 10) {
						map.put("ItemTime", mAlarm.get(i).getHour() + ":"
								+ "0" + (mAlarm.get(i).getMinute()) + " AM");
					} else {
						map.put("ItemTime", mAlarm.get(i).getHour() + ":"
								+ (mAlarm.get(i).getMinute()) + " AM");
					}
				} else if (mAlarm.get(i).getHour() == 12) {
					if (mAlarm.get(i).getMinute() < 10) {
						map.put("ItemTime", mAlarm.get(i).getHour() + ":"
								+ "0" + (mAlarm.get(i).getMinute()) + " PM");
					} else {
						map.put("ItemTime", mAlarm.get(i).getHour() + ":"
								+ (mAlarm.get(i).getMinute()) + " PM");
					}
				} else {
					// For hours 13 to 21, 12 is subtracted and a "0" is prefixed, so 14:05 becomes
					// "02:05 PM". Hours 22 and 23 take the else branch without the prefix, so
					// 22:30 becomes "10:30 PM".
					if (mAlarm.get(i).getHour() > 12
							&& mAlarm.get(i).getHour() < 22) {
						if (mAlarm.get(i).getMinute() < 10) {
							map.put("ItemTime",
									"0"
											+ Integer.toString(mAlarm.get(i)
													.getHour() - 12)
											+ ":0" + mAlarm.get(i).getMinute()
											+ " PM");
						} else {
							map.put("ItemTime",
									"0"
											+ Integer.toString(mAlarm.get(i)
													.getHour() - 12) + ":"
											+ mAlarm.get(i).getMinute() + " PM");
						}

					} else {
						if (mAlarm.get(i).getMinute() < 10) {
							map.put("ItemTime",
									Integer.toString(mAlarm.get(i).getHour()
											- 12)
											+ ":" + "0"
											+ mAlarm.get(i).getMinute() + " PM");
						} else {
							map.put("ItemTime",
									Integer.toString(mAlarm.get(i).getHour()
											- 12) + ":"
											+ mAlarm.get(i).getMinute() + " PM");
						}

					}
				}
				map.put("ItemWeekday", getWeekDay(mAlarm.get(i).getRepeatDays()));
				if (mAlarm.get(i).isEnabled())
					map.put("ItemSwitch", "1");
				else
					map.put("ItemSwitch", "0");
				// Item was cleared above, so inserting at i always appends in the same order as
				// mAlarm.
				Item.add(i, map);
			}
		}
		Log.d(TAG, "Wait1");

		// The fourth key, "ItemTrash", is never put into any row map; the adapter also receives
		// the alarm list and count.
		listAdapter = new AlarmListAdapter(this, Item, R.layout.list_group,
				new String[] { "ItemTime", "ItemWeekday", "ItemSwitch",
						"ItemTrash" }, new int[] { R.id.lblListHeader,
						R.id.weekday, R.id.switch1, R.id.imageView1 }, mAlarm,
				AlarmCount);

		listview.setAdapter(listAdapter);

		Log.d(TAG, "Wait2");

	}

	/**
	 * Appends a row for a just-picked time with no weekdays and the switch on, matching the alarm
	 * the add handler creates next.
	 */
	private void AddAlarmTime(String meg) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ItemTime", meg);
		map.put("ItemWeekday", "");
		map.put("ItemSwitch", "1");
		Item.add(map);
		listAdapter.notifyDataSetChanged();

	}

	public void addListenerOnButton() {

		ImageView imageview = (ImageView) findViewById(R.id.ImageView_add);
		imageview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Log.d(TAG, "====Add=====+" + AlarmCount);
				// Adding is refused only when the count is exactly 4; any other count opens the
				// time picker.
				if (AlarmCount == 4) {
					AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(
							SetAlarm.this);
					MyAlertDialog.setTitle("Error");
					MyAlertDialog
							.setMessage("The Alarm numbers should under 4 ");
					DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					};
					MyAlertDialog.setNeutralButton("OK", OkClick);
					MyAlertDialog.show();

				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SetAlarm.this);
					final TimePicker timePicker = new TimePicker(SetAlarm.this);

					builder.setTitle("Set Time");
					builder.setView(timePicker);
					builder.setPositiveButton(R.string.ID_TEXT_DONE,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// TimePicker reports the hour as 0 to 23, so the formatting
									// below follows the same branches as prepareListData; for
									// example, 23:07 becomes "11:07 PM".
									int minute = timePicker.getCurrentMinute();
									int hour = timePicker.getCurrentHour();
									String meg = new String();
									if (hour < 10) {
										if (minute < 10)
											meg = "0" + hour + ":0" + minute
													+ " AM";
										else
											meg = "0" + hour + ":" + minute
													+ " AM";
									} else {
										if (hour >= 10 && hour < 12) {
											if (minute < 10)
												meg = String.valueOf(hour)
														+ ":0" + minute + " AM";
											else
												meg = String.valueOf(hour)
														+ ":" + minute + " AM";
										} else if (hour == 12) {
											if (minute < 10)
												meg = String.valueOf(hour)
														+ ":0" + minute + " PM";
											else
												meg = String.valueOf(hour)
														+ ":" + minute + " PM";
										} else if (hour > 12 && hour < 22) {
											if (minute < 10)
												meg = "0"
														+ Integer.toString(hour
																- 12) + ":0"
														+ minute + " PM";
											else
												meg = "0"
														+ Integer.toString(hour
																- 12) + ":"
														+ minute + " PM";
										} else {
											if (minute < 10)
												meg = Integer.toString(hour - 12)
														+ ":0" + minute + " PM";
											else
												meg = Integer.toString(hour - 12)
														+ ":" + minute + " PM";
										}
									}

									final EnumSet<EchoFitAlarms.DayOfWeek> dayOfWeek = EnumSet
											.noneOf(EchoFitAlarms.DayOfWeek.class);

									// The display row is appended before the alarm is added, so
									// Item and mAlarm grow together and stay index-aligned.
									AddAlarmTime(meg);
									// New alarms start with no repeat days, repeat off and the
									// alarm enabled.
									final EchoFitAlarms.Alarm las = new EchoFitAlarms.Alarm(hour, minute,
											dayOfWeek, false, true);
									if (mAlarm == null) {
										mAlarm = new ArrayList<EchoFitAlarms.Alarm>();
									}
									mAlarm.add(las);
									// The count is resynced to the real size here, so the limit
									// check above sees the new total.
									AlarmCount = mAlarm.size();
									listAdapter.SetAlarmInstance(mAlarm,
											AlarmCount);
									Log.d(TAG, "count=" + AlarmCount);

									// The qualified super call reaches the inherited SetAlarm from
									// inside the anonymous listener, rather than the activity's
									// own methods.
									SetAlarm.super.SetAlarm(mAlarm);
									listAdapter.notifyDataSetChanged();

									Log.d(TAG, "timepicker");

								}
							});
					// A null listener means Cancel only closes the dialog, and nothing is added.
					builder.setNegativeButton(R.string.ID_TEXT_CANCEL, null);

					builder.show();
				}

			}
		});

	}

	/**
	 * Flips the view's checked state; it is used by the repeat checklist in alarmdialog.
	 */
	public void toggle(CheckedTextView v) {
		if (v.isChecked()) {
			v.setChecked(false);
		} else {
			v.setChecked(true);
		}

	}

	/**
	 * Shows the GENRES checklist in a dialog, toggling each row when tapped. Both buttons have
	 * null listeners, so they just close the dialog without reading the checked rows.
	 */
	public void alarmdialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(SetAlarm.this);
		View view = LayoutInflater.from(SetAlarm.this).inflate(
				R.layout.repeat_listview, null);
		builder.setTitle("Setting ");
		builder.setView(view);

		ListView list = (ListView) view.findViewById(R.id.list);

		// This local adapter hides the field of the same name, which stays unassigned.
		ItemsAdapter adapter = new ItemsAdapter(this, GENRES);

		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CheckedTextView tv = (CheckedTextView) view;
				toggle(tv);
			}

		});

		builder.setPositiveButton(R.string.ID_TEXT_DONE, null);
		builder.setNegativeButton(R.string.ID_TEXT_CANCEL, null);

		builder.show();

	}

	/**
	 * Renders each label into a recycled or newly inflated repeat_checkbox row; the context
	 * argument is not kept.
	 */
	private class ItemsAdapter extends BaseAdapter {
		String[] items;

		public ItemsAdapter(Context context, String[] item) {
			items = item;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.repeat_checkbox, null);
			}
			CheckedTextView post = (CheckedTextView) v
					.findViewById(R.id.checkList);
			post.setText(items[position]);
			return v;

		}

		public int getCount() {
			return items.length;
		}

		/**
		 * The position stands in as both the item and its id.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
	}

	//
	// Override Receive
	@Override
	protected void onFoundEcho() {

	}

	@Override
	protected void onUserProfile(float height, float weight, int gendar, int year,
			int month, int day) {

	}

	@Override
	protected void onGoal(int step, int distance, int calroies, float sleep) {

	}

	@Override
	protected void onConAccept() {

	}

	@Override
	protected void onConReject() {

	}

	@Override
	protected void onColorReceived(boolean Setcolor) {

	}

	@Override
	protected void onOptionReceive(int dateformat, int timeformat, int startday,
			int watchfeaceformat) {

	}

	@Override
	protected void onFirmwareUpdateRequired(SensorConnection sensorConnection) {

	}

	@Override
	protected void onFoundHRM() {

	}

	@Override
	protected void onFirmwareDownloadProgressChanged(
			SensorConnection sensorConnection) {

	}

	@Override
	protected void onFirmwareFlashProgressChanged(
			SensorConnection sensorConnection) {

	}

	@Override
	protected void onMobilePrefer(boolean preference) {
		// Stored so the new value is forwarded in the "prefer" extra to the next screen.
		m_prefer = preference;
	}

	@Override
	protected void onSensorConnectionStateChanged(
			SensorConnection sensorConnection) {

	}

	@Override
	protected void onMainServiceConnected() {

	}

	@Override
	protected void onMainServiceDisconnected() {

	}

	@Override
	protected void onConLoadComplete() {

	}

	@Override
	protected void onDisUnit(boolean unit) {
		// Updates the value later forwarded as "dis_unit".
		w_unit = unit;
	}

	@Override
	protected void onDeviceInfo(int device, String info) {

	}

	@Override
	protected void onGetAlarm(ArrayList<EchoFitAlarms.Alarm> alarm, int count) {
		// Replaces the shared list and count, but does not rebuild Item or refresh the adapter, so
		// the rows on screen keep their old contents.
		mAlarm = alarm;
		AlarmCount = count;
	}

	@Override
	protected void onReceiveDeviceInfo() {

	}

	@Override
	protected void onFirmwareFlashDone() {

	}

	@Override
	protected void onFirmwareUpgradeFailed(SensorConnection sensorConnection) {

	}
	
	// Once a second, pushes the alarm list to the device if a send was requested
	private final Poller mPoller = new Poller(1000) {
		// Reads the static flag, so a request made through SensAlarmToD reaches whichever
		// instance's poller is running; the flag is cleared only after SetAlarm returns.
		@Override
		protected void onPoll() {
			if (SendAlarm) {
				Log.d(TAG, "send the alarm setting!");
				SetAlarm.super.SetAlarm(mAlarm);
				SendAlarm = false;
			}
		}
	};
	
}
