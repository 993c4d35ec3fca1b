/*
 * Shows one of several screens depending on the integer "Pos" extra: a help web page, a hand-off
 * that forwards the user's device and profile settings to a profile, daily-goal or alarm screen,
 * or a list for one function (display options with checkable choices, device information, or
 * language). Settings arrive as intent extras, are kept in fields, and are passed on to each
 * screen it starts and back to FunctionsActivity on Back. For the list, onCreate runs initView,
 * processIntent and ProcessInitValue in that order, and onResume re-marks choices through
 * loadData; every change to an item is applied on the UI thread and then refreshes the one shared
 * adapter. Picking a display option updates the fields, marks the choice and sends the new
 * settings through inherited service methods, while device callbacks update the stored values. A
 * long-press on the second list row offers firmware versions and starts a delayed upgrade, whose
 * progress is shown until success closes the screen.
 */
package com.melvera.echoutility;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.EchoFitAlarms;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.devices.GenericDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * The protected on... methods below override hooks of SeviceActivity; many are left empty because
 * this screen only reacts to device info, alarms, units, the mobile preference and firmware
 * progress.
 */
public class FunctionItemActivity extends SeviceActivity implements View.OnClickListener, FeatureListItemAdapter.OnFeatureOptItemClickListener, AdapterView.OnItemLongClickListener{
	private static final String TAG = "Echo_FunctionItemActivity";

	/**
	 * Intent extra holding the string resource id of the function title; it selects the list mode
	 * in processIntent, and an absent extra means the display list.
	 */
	public static final String EXTRAINFO_FUNC_TITLE_ID = "extrainfo.functitleid";

	/**
	 * Entry order fixes the feature indexes 0 to 4 used by the *_INDEX constants and the rows of
	 * DISPLAY_FEATURES_OPTIONS; the same resource ids come back as feature_title_id in
	 * onFeatureOptItemClick.
	 */
	private static final int[] DISPLAY_FEATURES_TITLE =
		{R.string.ID_TITLE_FEATURE_CLOCK, R.string.ID_TITLE_FEATURE_TEXT, R.string.ID_TITLE_FEATURE_TIMEFORMAT, R.string.ID_TITLE_FEATURE_DATEFORMAT,R.string.ID_TITLE_FUNC_MOBILE };
	private static final int[] DISPLAY_FEATURES_ICON =
		{R.drawable.ic_func_datetime, R.drawable.ic_text, R.drawable.ic_timeformat, R.drawable.ic_date, R.drawable.ic_calendar, R.drawable.ic_date};

 	private static final int OPTION_TEXT_BLACK = 0;
 	private static final int OPTION_TEXT_INVERTED = 1;

 	/**
 	 * Row i holds the option captions of feature i, and the position inside a row is the option
 	 * index, e.g. row 3, position 2 is OPTION_DATEFORMAT_DMYH.
 	 */
 	private static final int[][] DISPLAY_FEATURES_OPTIONS = {
		{R.string.ID_CAPTION_FEATURE_CLOCK_ANALOG,R.string.ID_CAPTION_FEATURE_CLOCK_DIGITAL, R.string.ID_CAPTION_FEATURE_CLOCK_TRADITIONAL},
		{R.string.ID_CAPTION_FEATURE_TEXT_BLACK, R.string.ID_CAPTION_FEATURE_TEXT_INVERTED},
		{R.string.ID_CAPTION_FEATURE_TIMEFORMAT_12HR, R.string.ID_CAPTION_FEATURE_TIMEFORMAT_24HR},
		{R.string.ID_CAPTION_FEATURE_DATEFORMAT_YYYYMMDD, R.string.ID_CAPTION_FEATURE_DATEFORMAT_MMDDYYYY, R.string.ID_CAPTION_FEATURE_DATEFORMAT_DDMMYYYY_HYPHEN, R.string.ID_CAPTION_FEATURE_DATEFORMAT_DDMMYYYY_SLASH },
		{R.string.ID_CAPTION_FEATURE_MOBILE_DISABLE, R.string.ID_CAPTION_FEATURE_MOBILE_ENABLE},
	};

	/**
	 * Indexes into mFeatureList, which processIntent fills in DISPLAY_FEATURES_TITLE order.
	 */
	private static final int DISPLAY_FEATURE_CLOCK_INDEX = 0;
	private static final int DISPLAY_FEATURE_TEXT_INDEX = 1;
	private static final int DATETIME_FEATURE_TIMEFORMAT_INDEX = 2;
	private static final int DATETIME_FEATURE_DATEFORMAT_INDEX = 3;
	private static final int DATETIME_FEATURE_MOBILE_INDEX = 4;

	private static final int[] DEVINFO_INFOS_CAPTION =
		{R.string.ID_CAPTION_INFO_DEVICE_NAME, R.string.ID_CAPTION_INFO_SOFTWARE_VERSION, R.string.ID_CAPTION_INFO_SERIAL_NO};

	private static final int[] LANGUAGE_INFOS_CAPTION =
		{R.string.ID_CAPTION_INFO_LANGUAGE};

	/**
	 * Indexes into mInfoList in device-info mode, in DEVINFO_INFOS_CAPTION order; onItemLongClick
	 * also compares a list row position with INFO_SOFTWARE_VERSION.
	 */
	private static final int INFO_DEVICE_NAME = 0;
	private static final int INFO_SOFTWARE_VERSION = 1;
	private static final int INFO_SERIAL_NO = 2;
	private static final int INFO_BATTERY_STATUS = 3;

	private static final int INFO_LANGUAGE_NAME_INDEX = 0;

 	private static final int OPTION_TIMEFORMAT_12HR = 0;
 	private static final int OPTION_TIMEFORMAT_24HR = 1;

	private static final int OPTION_DATEFORMAT_YMD = 0;
	private static final int OPTION_DATEFORMAT_MDY = 1;
	private static final int OPTION_DATEFORMAT_DMYH = 2;
	private static final int OPTION_DATEFORMAT_DMYS = 3;

	private static final int OPTION_CLOCK_ANALOG = 0;
	private static final int OPTION_CLOCK_DIGITAL = 1;
	private static final int OPTION_CLOCK_TRADITIONAL = 2;
	private static final int OPTION_MOBILE_DISABLE = 0;
	private static final int OPTION_MOBILE_ENABLE = 1;
	
	private static final Logger L = new Logger(FunctionItemActivity.class);
	
	/**
	 * Screen selector from the "Pos" extra: 5 is the help page, 1 to 3 forward to another screen,
	 * and any other value shows the function list.
	 */
	private int position=0;
	/**
	 * Title resource id of the shown list, or 0 when processIntent rejected the title or did not
	 * run; loadData, ProcessInitValue and onDeviceInfo switch on it.
	 */
	private int mFuncTitleId= 0;

	private ArrayList<Feature> mFeatureList = new ArrayList<Feature>();
	private ArrayList<Information> mInfoList = new ArrayList<Information>();

	/**
	 * Holds either a FeatureListItemAdapter or an InfoListItemAdapter, so it is typed with a
	 * wildcard; it stays null until processIntent installs one, and every list update calls
	 * notifyDataSetChanged on it.
	 */
	private ArrayAdapter<?> mItemAdapter = null;
	private TextView mTxtTitle = null;
	private ListView mList = null;
	/**
	 * Set by ProcessInitValue for the display and device-info lists; onFeatureOptItemClick ignores
	 * clicks while it is false.
	 */
	private boolean mDataLoaded = false;
	/**
	 * Stored codes: date format 0 to 3, time format 0 to 1 and watch face 0 to 2 match the option
	 * positions of the display list.
	 */
	private int mDateFormat = 0;
	private int mTimeFormat = 0;
	private int mWeekStartDay = 0;
	private int mWatchStyle = 0;
	private float m_height=0;
	private float m_weight=0;
	private int m_gender=0;
	private int m_year=0;
	private int m_month=0;
	private int m_day=0;
	private int m_gstep=0;
	private int m_gdistance=0; 
	private int m_gcalroies=0;
	private float m_gsleep=0;
	private int h_unit=0;
	private int w_unit1=0;
	private boolean mInvert = false;
	private boolean w_unit = false;
	private boolean m_prefer=false;

	private String m_DeviceName;
	private String m_SerialNo;
	private String m_SoftVer;
	
	/**
	 * The alarm list and count are never shown here; they are only passed on to started screens,
	 * and onGetAlarm replaces them.
	 */
	private int AlarmCount;
	private ArrayList<EchoFitAlarms.Alarm> mAlarm =new ArrayList<EchoFitAlarms.Alarm>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Every extra read here is copied into the intents built below, so each started screen
		// receives the same key set.
		position=intent.getIntExtra("Pos", 0);
		m_height=intent.getFloatExtra("pHeight", 0);
		m_weight =intent.getFloatExtra("pWeight", 0);
		m_gender=intent.getIntExtra("pGender", 0);
		// A missing birth year becomes 1900, and missing height and weight units become 1.
		m_year=intent.getIntExtra("pYear", 1900);
		m_month=intent.getIntExtra("pMonth", 0);
		m_day=intent.getIntExtra("pDay", 0);
		m_gstep=intent.getIntExtra("gStep", 0);
		m_gdistance=intent.getIntExtra("gDistance", 0);
		m_gcalroies=intent.getIntExtra("gCalroies", 0);
		m_gsleep=intent.getFloatExtra("gSleep", 0);
		mDateFormat=intent.getIntExtra("DateFormat", 0);
		mTimeFormat=intent.getIntExtra("TimeFormat",0);
		mWeekStartDay=intent.getIntExtra("StartDay",0);
		mWatchStyle=intent.getIntExtra("WatchFace",0);
		mInvert=intent.getBooleanExtra("Invert", false);
		m_DeviceName= intent.getStringExtra("DeviceN");
		m_SerialNo=intent.getStringExtra("SerialN");
		m_SoftVer=intent.getStringExtra("SoftV");
		Log.d(TAG, "DeviceNamePP="+m_DeviceName);
		h_unit=intent.getIntExtra("hei_unit",1);
		w_unit1=intent.getIntExtra("wei_unit",1);
		w_unit=intent.getBooleanExtra("dis_unit",false);
		m_prefer=intent.getBooleanExtra("prefer", false);
		// The unchecked cast accepts whatever list was sent; an absent extra leaves mAlarm null,
		// and null is forwarded as is.
		mAlarm=(ArrayList<EchoFitAlarms.Alarm>)intent.getSerializableExtra("Alarm");
		AlarmCount= intent.getIntExtra("Acount",0);
		// The help page is sized by hand: the WebView gets the screen height less the title bar
		// and 30 pixels, e.g. 1920 - 150 - 30 = 1740.
		if(position==5){
			Log.d(TAG, "FAQ");
			setContentView(R.layout.faq);
			Display display = getWindowManager().getDefaultDisplay(); 
			Point size = new Point();
			display.getSize(size);
			int height = size.y;
			RelativeLayout RL = (RelativeLayout)findViewById(R.id.GSTitle1);
			ViewGroup.LayoutParams lp0 = RL.getLayoutParams(); 
			
			WebView wv1 =(WebView)findViewById(R.id.faq_web);
			ViewGroup.LayoutParams lp = wv1.getLayoutParams(); 
			lp.height= height-lp0.height-30;
			wv1.setLayoutParams(lp);
			wv1.getSettings().setJavaScriptEnabled(true);
			wv1.getSettings().setBuiltInZoomControls(true);
			wv1.invokeZoomPicker();
			wv1.setWebViewClient(new WebViewClient());
			wv1.setWebChromeClient(new WebChromeClient(){
			    @Override
			    public void onProgressChanged(WebView view, int progress) {
			    	// WebView progress runs 0 to 100 while Activity.setProgress expects 0 to
			    	// 10000, hence the factor 100.
			    	FunctionItemActivity.this.setProgress(progress * 100);
			    }
			});
			wv1.loadUrl("https://support.example/start/echo");
		}else if(position==1){ 
			Intent intent2= new Intent(this, SetProfile.class);	
			intent2.putExtra("DateFormat", mDateFormat);
			intent2.putExtra("TimeFormat", mTimeFormat);
			intent2.putExtra("StartDay", mWeekStartDay);
			intent2.putExtra("WatchFace", mWatchStyle);
			intent2.putExtra("Invert", mInvert);
			intent2.putExtra("DeviceN",m_DeviceName);
			intent2.putExtra("SerialN",m_SerialNo);
			intent2.putExtra("SoftV", m_SoftVer);
			intent2.putExtra("pHeight",m_height);
			intent2.putExtra("pWeight",m_weight);
			intent2.putExtra("pGender",m_gender);
			intent2.putExtra("pYear",m_year);
			intent2.putExtra("pMonth",m_month);
			intent2.putExtra("pDay",m_day);
			intent2.putExtra("gStep",m_gstep);
			intent2.putExtra("gDistance",m_gdistance);
			intent2.putExtra("gCalroies",m_gcalroies);
			intent2.putExtra("gSleep",m_gsleep);
			intent2.putExtra("dis_unit",w_unit);
			intent2.putExtra("hei_unit",h_unit);
			intent2.putExtra("wei_unit",w_unit1);
			intent2.putExtra("prefer", m_prefer);
			intent2.putExtra("Alarm",mAlarm);
			intent2.putExtra("Acount",AlarmCount);
			Log.d(TAG, "hei="+h_unit);
			startActivity(intent2);
		}else if(position==2){ // Set daily goal
			Intent intent3= new Intent(this, SetDailyGoal.class);	
			intent3.putExtra("DateFormat", mDateFormat);
			intent3.putExtra("TimeFormat", mTimeFormat);
			intent3.putExtra("StartDay", mWeekStartDay);
			intent3.putExtra("WatchFace", mWatchStyle);
			intent3.putExtra("Invert", mInvert);
			intent3.putExtra("DeviceN",m_DeviceName);
			intent3.putExtra("SerialN",m_SerialNo);
			intent3.putExtra("SoftV", m_SoftVer);
			intent3.putExtra("pHeight",m_height);
			intent3.putExtra("pWeight",m_weight);
			intent3.putExtra("pGender",m_gender);
			intent3.putExtra("pYear",m_year);
			intent3.putExtra("pMonth",m_month);
			intent3.putExtra("pDay",m_day);
			intent3.putExtra("gStep",m_gstep);
			intent3.putExtra("dis_unit",w_unit);
			intent3.putExtra("gDistance",m_gdistance);
			intent3.putExtra("gCalroies",m_gcalroies);
			intent3.putExtra("gSleep",m_gsleep);
			intent3.putExtra("hei_unit",h_unit);
			intent3.putExtra("wei_unit",w_unit1);
			intent3.putExtra("prefer", m_prefer);
			intent3.putExtra("Alarm",mAlarm);
			intent3.putExtra("Acount",AlarmCount);
			startActivity(intent3);
		}else if(position==3){ // Set Alarm
			Intent intent4= new Intent(this, SetAlarm.class);	
			intent4.putExtra("DateFormat", mDateFormat);
			intent4.putExtra("TimeFormat", mTimeFormat);
			intent4.putExtra("StartDay", mWeekStartDay);
			intent4.putExtra("WatchFace", mWatchStyle);
			intent4.putExtra("Invert", mInvert);
			intent4.putExtra("DeviceN",m_DeviceName);
			intent4.putExtra("SerialN",m_SerialNo);
			intent4.putExtra("SoftV", m_SoftVer);
			intent4.putExtra("pHeight",m_height);
			intent4.putExtra("pWeight",m_weight);
			intent4.putExtra("pGender",m_gender);
			intent4.putExtra("pYear",m_year);
			intent4.putExtra("pMonth",m_month);
			intent4.putExtra("pDay",m_day);
			intent4.putExtra("gStep",m_gstep);
			intent4.putExtra("dis_unit",w_unit);
			intent4.putExtra("hei_unit",h_unit);
			intent4.putExtra("wei_unit",w_unit1);
			intent4.putExtra("gDistance",m_gdistance);
			intent4.putExtra("gCalroies",m_gcalroies);
			intent4.putExtra("prefer", m_prefer);
			intent4.putExtra("gSleep",m_gsleep);
			intent4.putExtra("Alarm",mAlarm);
			intent4.putExtra("Acount",AlarmCount);
			startActivity(intent4);
		}else{
			// initView must run before processIntent, which sets the adapter on mList, and
			// processIntent must fill the lists before ProcessInitValue indexes them.
			setContentView(R.layout.functionitem);
			initView();
			processIntent(intent);
			ProcessInitValue();
			}
		Log.w(TAG,"End create~~~");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs after onCreate and on each return to the screen; in the help and forwarding cases
		// mFuncTitleId is still 0, so loadData only logs.
		loadData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on every pause means this screen never stays in the back stack once another
		// screen or the settings page covers it.
		finish();
	}

	@Override
	public void onDestroy() {
		mFeatureList.clear();
		mInfoList.clear();

		super.onDestroy();
	}
	
	 @Override
		 public void onBackPressed() {

		        // Back starts FunctionsActivity with the current values instead of calling super,
		        // so changes made here travel back; this screen then closes through onPause.
		        Intent intent2= new Intent(this, FunctionsActivity.class);
				intent2.putExtra("DateFormat", mDateFormat);
				intent2.putExtra("TimeFormat", mTimeFormat);
				intent2.putExtra("StartDay", mWeekStartDay);
				intent2.putExtra("WatchFace", mWatchStyle);
				intent2.putExtra("Invert", mInvert);
				intent2.putExtra("DeviceN",m_DeviceName);
				intent2.putExtra("SerialN",m_SerialNo);
				intent2.putExtra("SoftV", m_SoftVer);
				intent2.putExtra("pHeight",m_height);
				intent2.putExtra("pWeight",m_weight);
				intent2.putExtra("pGender",m_gender);
				intent2.putExtra("pYear",m_year);
				intent2.putExtra("pMonth",m_month);
				intent2.putExtra("pDay",m_day);
				intent2.putExtra("gStep",m_gstep);
				intent2.putExtra("dis_unit",w_unit);
				intent2.putExtra("gDistance",m_gdistance);
				intent2.putExtra("gCalroies",m_gcalroies);
				intent2.putExtra("gSleep",m_gsleep);
				intent2.putExtra("hei_unit",h_unit);
				intent2.putExtra("wei_unit",w_unit1);
				intent2.putExtra("prefer", m_prefer);
				intent2.putExtra("Alarm",mAlarm);
				intent2.putExtra("Acount",AlarmCount);
				startActivity(intent2);
		 }

	private void initView() {
		mList = (ListView)findViewById(R.id.list);
		// Long clicks on list rows go to onItemLongClick, which may open the firmware chooser.
		mList.setOnItemLongClickListener(this);
		Log.d(TAG,"init View");
	}

	/**
	 * Marks the first choices from the stored codes; an unknown date code keeps year-month-day and
	 * an unknown time code keeps 12-hour. Only the display and device-info branches set
	 * mDataLoaded.
	 */
	private void ProcessInitValue() {
		Log.w(TAG,"Process init goes in");
		Log.d(TAG, "mWatchStyle="+mWatchStyle+"WatchFace="+WatchFace);
		switch (mFuncTitleId) {
		case R.string.ID_TITLE_FUNC_DISPLAY:
			Log.w(TAG,"Watch Face");
			mDataLoaded = true;

			updateFeatureListCheckedStatus(DISPLAY_FEATURE_CLOCK_INDEX, mWatchStyle);

			if(mInvert==false){
				updateFeatureListCheckedStatus(DISPLAY_FEATURE_TEXT_INDEX, OPTION_TEXT_BLACK);
			}else{
				updateFeatureListCheckedStatus(DISPLAY_FEATURE_TEXT_INDEX, OPTION_TEXT_INVERTED);
			}
			
			int dateformat_index = OPTION_DATEFORMAT_YMD;
			switch (mDateFormat) {
			case 0:
				dateformat_index = OPTION_DATEFORMAT_YMD;
				break;
			case 1:
				dateformat_index = OPTION_DATEFORMAT_MDY;
				break;
			case 2:
				dateformat_index = OPTION_DATEFORMAT_DMYH;
				break;
			case 3:
				dateformat_index = OPTION_DATEFORMAT_DMYS;
				break;
			default:
				break;
			}
			
			updateFeatureListCheckedStatus(DATETIME_FEATURE_DATEFORMAT_INDEX, dateformat_index);

			int timeformat_index = OPTION_TIMEFORMAT_12HR;
			switch (mTimeFormat) {
			case 0:
				timeformat_index = OPTION_TIMEFORMAT_12HR;
				break;
			case 1:
				timeformat_index = OPTION_TIMEFORMAT_24HR;
				break;
			default:
				break;
			}
			
			updateFeatureListCheckedStatus(DATETIME_FEATURE_TIMEFORMAT_INDEX, timeformat_index);
			
			int mobile_index=OPTION_MOBILE_DISABLE;
			if(m_prefer)
				mobile_index=OPTION_MOBILE_ENABLE;
			updateFeatureListCheckedStatus(DATETIME_FEATURE_MOBILE_INDEX, mobile_index);
			break;
		case R.string.ID_TITLE_FUNC_DEVICEINFO:
			mDataLoaded = true;

			Log.d(TAG, "Device_Name="+m_DeviceName);
			updateInfoListContent(INFO_DEVICE_NAME, m_DeviceName);
			updateInfoListContent(INFO_SOFTWARE_VERSION, m_SoftVer);
			updateInfoListContent(INFO_SERIAL_NO, m_SerialNo);
			break;
		case R.string.ID_TITLE_FUNC_LANGUAGE:
			// Assumes processIntent built the single language row; the adapter is refreshed later
			// by loadData in onResume.
			Information language_name = mInfoList.get(INFO_LANGUAGE_NAME_INDEX);
			language_name.mContext = getResources().getString(R.string.ID_TEXT_LANGUAGE_NAME);
			break;
		default:
			Log.w(TAG, "Impossible, Invalid function title " + mFuncTitleId);
			break;
		}
	}

	private void DoNotificationAlert()
	{
		String PaName;
		// The setting holds the enabled listener components as one string, so a substring test for
		// the package name is enough to detect this app.
		String Name = Settings.Secure.getString(this.getContentResolver(),
				"enabled_notification_listeners");
		PaName=this.getPackageName();
		Log.d(TAG,"Name="+Name+" PP="+PaName);
		// Ask the user to grant notification access if this app is not an enabled listener
		if(Name==null || !Name.contains(PaName))
		{
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:{
			        	// Yes opens the system notification-listener settings; No only closes the
			        	// dialog.
			        	startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
			            break;}

			        case DialogInterface.BUTTON_NEGATIVE:
			        	
			            break;
			        }
			    }
			};

			new AlertDialog.Builder(this).setMessage(R.string.ID_TEXT_GO_NO_DESCRIPTION)
			       .setPositiveButton(R.string.ID_TEXT_GO_NO_YES_DESCRIPTION, dialogClickListener)
			       .setNegativeButton(R.string.ID_TEXT_GO_NO_NO_DESCRIPTION, dialogClickListener).show();
		}
	}
	
	/**
	 * Reads the mode and settings from the intent, builds the feature or info items for that mode,
	 * and installs the matching adapter on mList.
	 */
	private void processIntent(Intent intent) {
		int func_title_id = intent.getIntExtra(EXTRAINFO_FUNC_TITLE_ID, R.string.ID_TITLE_FUNC_DISPLAY);
		int[] features_title = null;
		int[][] features_options_caption = null;
		float opt_item_height = 0f;
		int[] infos_caption = null;
		
		// Re-reads the same extras onCreate already stored, so both paths give the fields the same
		// values.
		mDateFormat =intent.getIntExtra("DateFormat" , 0);
		mTimeFormat = intent.getIntExtra("TimeFormat",0);
		mWeekStartDay = intent.getIntExtra("StartDay",0);
		mWatchStyle= intent.getIntExtra("WatchFace", 0);
		mInvert= intent.getBooleanExtra("Invert", false);
		m_prefer= intent.getBooleanExtra("prefer", false);
		m_DeviceName= intent.getStringExtra("DeviceN");
		m_SerialNo=intent.getStringExtra("SerialN");
		m_SoftVer=intent.getStringExtra("SoftV");

		switch (func_title_id) {
		case R.string.ID_TITLE_FUNC_DISPLAY:
			Log.w(TAG, "Here is the watch face I choose");
			features_title = DISPLAY_FEATURES_TITLE;
			features_options_caption = DISPLAY_FEATURES_OPTIONS;

			opt_item_height = getResources().getDimension(R.dimen.opt_item_height_large);
			break;
		case R.string.ID_TITLE_FUNC_DEVICEINFO:
			infos_caption = DEVINFO_INFOS_CAPTION;
			break;
		case R.string.ID_TITLE_FUNC_LANGUAGE:
			infos_caption = LANGUAGE_INFOS_CAPTION;
			break;
		default:
			Log.w(TAG, "Invalid function title " + func_title_id);
			// An unknown title leaves mFuncTitleId at 0, both lists empty and no adapter set.
			return;
		}

		mFuncTitleId = func_title_id;

		// The display mode sets both arrays; the info modes set only infos_caption.
		if (features_title != null && features_options_caption != null) {
			for (int i = 0; i < features_title.length; i++) {
				Feature feature_item = new Feature();
				feature_item.mTitleResId = features_title[i];

				// Feature i gets one Option per caption in row i, e.g. the date-format feature
				// gets four options and the clock feature three.
				for (int j = 0; j < features_options_caption[i].length; j++) {
					Option opt_item = new Option();
					opt_item.mCaptionResId = features_options_caption[i][j];

					feature_item.mOptionList.add(opt_item);
				}

				mFeatureList.add(feature_item);
			}

			// Update list content
			mList.setDivider(this.getResources().getDrawable(android.R.color.background_dark));
			// Only the feature list uses the large option row height read above.
			FeatureListItemAdapter itemAdapter = new FeatureListItemAdapter(this, R.layout.featurelist_item_view, opt_item_height, mFeatureList);
			mList.setAdapter(itemAdapter);
			itemAdapter.setOnFeatureOptItemClickListener(this);
			mItemAdapter = itemAdapter;
		} else if (infos_caption != null) {
			for (int i = 0; i < infos_caption.length; i++) {
				Information info_item = new Information();
				info_item.mCaptionResId = infos_caption[i];

				mInfoList.add(info_item);
			}

			// Update list content
			InfoListItemAdapter itemAdapter = new InfoListItemAdapter(this, R.layout.infolist_item_view, mInfoList);
			mList.setAdapter(itemAdapter);
			mItemAdapter = itemAdapter;
		}
	}
	
	/**
	 * Re-marks the display choices from the stored codes without the mapping ProcessInitValue
	 * applies; a code at or past a feature's option count leaves every option of that feature
	 * unchecked.
	 */
	private void loadData() {
		switch (mFuncTitleId) {
		case R.string.ID_TITLE_FUNC_DISPLAY:
			updateFeatureListCheckedStatus(DISPLAY_FEATURE_CLOCK_INDEX, mWatchStyle);

			if(mInvert==false){
				updateFeatureListCheckedStatus(DISPLAY_FEATURE_TEXT_INDEX, OPTION_TEXT_BLACK);
			}else{
				updateFeatureListCheckedStatus(DISPLAY_FEATURE_TEXT_INDEX, OPTION_TEXT_INVERTED);
			}
			updateFeatureListCheckedStatus(DATETIME_FEATURE_DATEFORMAT_INDEX, mDateFormat);
			updateFeatureListCheckedStatus(DATETIME_FEATURE_TIMEFORMAT_INDEX, mTimeFormat);
			if(m_prefer)
				updateFeatureListCheckedStatus(DATETIME_FEATURE_MOBILE_INDEX,OPTION_MOBILE_ENABLE);
			else
				updateFeatureListCheckedStatus(DATETIME_FEATURE_MOBILE_INDEX,OPTION_MOBILE_DISABLE);
			break;
		case R.string.ID_TITLE_FUNC_DEVICEINFO:
			updateInfoListContent(INFO_DEVICE_NAME, m_DeviceName);
			updateInfoListContent(INFO_SOFTWARE_VERSION, m_SoftVer);
			updateInfoListContent(INFO_SERIAL_NO, m_SerialNo);
			break;
		case R.string.ID_TITLE_FUNC_LANGUAGE:
			Information language_name = mInfoList.get(INFO_LANGUAGE_NAME_INDEX);
			language_name.mContext = getResources().getString(R.string.ID_TEXT_LANGUAGE_NAME);
			// Unlike the other branches, the language branch edits the item directly, so it must
			// notify the adapter itself.
			mItemAdapter.notifyDataSetChanged();
			break;
		default:
			Log.w(TAG, "Invalid function title " + mFuncTitleId);
			break;
		}
	}

	@Override
	public void onClick(View v) {

	}


	/**
	 * Checks exactly one option of a feature and clears the rest, e.g. option_index 2 on the clock
	 * feature checks the third option. runOnUiThread runs the change at once on the UI thread, or
	 * posts it from another thread.
	 */
	private void updateFeatureListCheckedStatus(final int feature_index, 
			final int option_index) {
		runOnUiThread(new Runnable() {
			
			public void run() {

				if(feature_index >= 0) {
					Feature item = mFeatureList.get(feature_index);
					for (int i = 0; i < item.mOptionList.size(); i++) {
						Option opt_item = item.mOptionList.get(i);

						if (i == option_index) {
							opt_item.mChecked = true;
						} else {
							opt_item.mChecked = false;
						}
					}

					// Assumes the feature list and mItemAdapter exist, which holds only in display
					// mode after processIntent.
					mItemAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	@Override
	public void onFeatureOptItemClick(int feature_title_id, int option_index) {
		
		if (!mDataLoaded) {
			Log.w(TAG, "Data not loaded yet");
			return;
		}
		L.i("OptItem click happened");
		
		// All four current settings are read first, so each SetDisplayCon call resends every field
		// with only the changed one replaced. mWatchStyle and mTimeFormat are ordinals; the date
		// format and start day are looked up by their codes, which the app's values are.
		DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle m1= DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle.values()[mWatchStyle];
		DCPR_DateDisplayOptionsPacket.DisplayDateFormat m2= DCPR_DateDisplayOptionsPacket.DisplayDateFormat.fromCode(mDateFormat);
		DCPR_DateDisplayOptionsPacket.DisplayTimeFormat m3= DCPR_DateDisplayOptionsPacket.DisplayTimeFormat.values()[mTimeFormat];
		DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek m4= DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek.fromCode(mWeekStartDay);
		switch(feature_title_id){
		// Options other than 0 and 1 keep the current preference, which is still sent again.
		case R.string.ID_TITLE_FUNC_MOBILE:
			if (option_index == 0) {
				m_prefer=false;
				updateFeatureListCheckedStatus(DATETIME_FEATURE_MOBILE_INDEX, OPTION_MOBILE_DISABLE);
			} else if (option_index == 1) {
				m_prefer=true;
				updateFeatureListCheckedStatus(DATETIME_FEATURE_MOBILE_INDEX, OPTION_MOBILE_ENABLE);
				// Turning the mobile option on also asks for notification access when this app is
				// not yet an enabled listener.
				DoNotificationAlert();
			}
			SetMobilePrefer(m_prefer);
			break;
		case R.string.ID_TITLE_FEATURE_CLOCK:
			// Any option past digital selects traditional, so mWatchStyle stays within 0 to 2.
			if (option_index == OPTION_CLOCK_ANALOG) {
				m1= DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle.ANALOG;
				mWatchStyle =0;
			} else if (option_index == OPTION_CLOCK_DIGITAL) {
				m1= DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle.DIGITAL;
				mWatchStyle =1;
			} else{
				m1= DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle.TRADITIONAL;
				mWatchStyle=2;
			}
			// Argument order for SetDisplayCon is date, time, day of week, then face.
			updateFeatureListCheckedStatus(0, mWatchStyle);
			SetDisplayCon(m2,m3,m4,m1);
			break;
			
		// Text colour is sent on its own through SetDisInvert, not within the display packet.
		case R.string.ID_TITLE_FEATURE_TEXT:
			if (option_index ==OPTION_TEXT_BLACK ) {
				updateFeatureListCheckedStatus(DISPLAY_FEATURE_TEXT_INDEX, OPTION_TEXT_BLACK);
				mInvert=false;
			} else{
				mInvert=true;
				updateFeatureListCheckedStatus(DISPLAY_FEATURE_TEXT_INDEX, OPTION_TEXT_INVERTED);
			}
			SetDisInvert(mInvert);
			break;

		// An option other than 0 or 1 leaves the time format unchanged, and the unchanged settings
		// are sent again.
		case R.string.ID_TITLE_FEATURE_TIMEFORMAT:
			if (option_index == 0) {
				m3= DCPR_DateDisplayOptionsPacket.DisplayTimeFormat.TWELVE_HOUR;
				mTimeFormat = 0;
			} else if (option_index == 1) {
				m3= DCPR_DateDisplayOptionsPacket.DisplayTimeFormat.TWENTY_FOUR_HOUR;
				mTimeFormat =1;
			}
			updateFeatureListCheckedStatus(DATETIME_FEATURE_TIMEFORMAT_INDEX, mTimeFormat);
			SetDisplayCon(m2,m3,m4,m1);
			break;

		// An unknown option index leaves mDateFormat and m2 unchanged before the settings are
		// resent.
		case R.string.ID_TITLE_FEATURE_DATEFORMAT:
			switch (option_index) {
			case 0:
				m2=DCPR_DateDisplayOptionsPacket.DisplayDateFormat.YYYY_MM_DD;
				mDateFormat=0;
				break;
			case 1:
				m2=DCPR_DateDisplayOptionsPacket.DisplayDateFormat.MM_DD_YYYY;
				mDateFormat=1;
				break;
			case 2:
				m2=DCPR_DateDisplayOptionsPacket.DisplayDateFormat.DD_MM_YYYY;
				mDateFormat=2;
				break;
			case 3:
				m2=DCPR_DateDisplayOptionsPacket.DisplayDateFormat.DD_MM_YYYY_2;
				mDateFormat=3;
				break;
			default: break;

			}
			updateFeatureListCheckedStatus(DATETIME_FEATURE_DATEFORMAT_INDEX, mDateFormat);
			SetDisplayCon(m2,m3,m4,m1);
		break;
		}
	}

	/**
	 * Sets one info row's text and refreshes the list on the UI thread; info_index must lie within
	 * mInfoList.
	 */
	private void updateInfoListContent(final int info_index, final String content) {
		runOnUiThread(new Runnable() {

			public void run() {
				Information item = mInfoList.get(info_index);
				item.mContext = content;

				mItemAdapter.notifyDataSetChanged();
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
	protected void onConLoadComplete() {
	}

	@Override
	protected void onSensorConnectionStateChanged(SensorConnection sensorConnection) {
	}
	
	@Override
	protected void onFirmwareUpdateRequired(
			SensorConnection sensorConnection) {
	}
	
	/**
	 * Expects the current layout to contain the txtUpResult view.
	 */
	@Override
	protected void onFirmwareUpgradeFailed(SensorConnection sensorConnection) {
		Log.d(TAG,"upgrade Fail");
		TextView txtview = (TextView)findViewById(R.id.txtUpResult);
		txtview.setText(R.string.ID_CAPTION_Fail);
		txtview.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reacts only to this screen's own connection; it moves the progress bar and, once the last
	 * result reports success, hides the updating view after 5000 ms, disconnects all and closes.
	 */
	@Override
	protected void onFirmwareFlashProgressChanged(SensorConnection sensorConnection) {
		SensorConnection mySensorConnection = getSensorConnection();
		if (sensorConnection.equals(mySensorConnection)) {
			FirmwareUpgrade firmwareUpgrade = (FirmwareUpgrade)sensorConnection.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
		
			int downloadProgress = firmwareUpgrade.getFirmwareFlashProgess();
			FirmwareUpgrade.FirmwareUpgradeResult lastResult = firmwareUpgrade.getLastFirmwareResult();
			
			updateFirmwareProgress(downloadProgress);
			if (lastResult != null && lastResult.success()) {
				// Update finished: hide the progress view, disconnect and close after a delay
				Handler handler = new Handler();
		        handler.postDelayed(new Runnable() {
		         public void run() {
		        	findViewById(R.id.firmware_updating).setVisibility(View.GONE);
		        	disconnectAll();
		        	finish();
		         }
		        }, 5000);
			}
		} else {
			Log.d(TAG, "onFirmwareDownloadProgressChanged unexpected SensorConnection");
		}
	}
	
	@Override
	protected void onFirmwareDownloadProgressChanged(SensorConnection sensorConnection) {
	}
	
	/**
	 * Progress callbacks may come from a thread other than the UI thread, so the bar is set
	 * through runOnUiThread.
	 */
	private void updateFirmwareProgress(final int progress) {
		runOnUiThread(new Runnable() {			
			public void run() {
				ProgressBar mProgUpdating = (ProgressBar)findViewById(R.id.progUpdating);
				mProgUpdating.setProgress(progress);
			}
		});
	}

	//========================================================================================
	// MainService callbacks
	//========================================================================================

	@Override
	protected void onMainServiceConnected() {
	}

	@Override
	protected void onMainServiceDisconnected() {		
	}
	
	@Override
	protected void onFoundEcho() {
	}

	@Override
	protected void onReceiveDeviceInfo() {
	}
	

	/**
	 * Index 1 is the device name, 2 the serial number and 3 the software version; other indexes
	 * are ignored. The name is only stored, while the serial and version also refresh their rows
	 * when the device-info list is shown.
	 */
	@Override
	protected void onDeviceInfo(int index, String content) {
		if(index==1){
			m_DeviceName=content;	
			Log.d(TAG,"DeviceName="+content);
		}else if(index==2){
			m_SerialNo=content;
			if(mFuncTitleId==R.string.ID_TITLE_FUNC_DEVICEINFO)
				updateInfoListContent(INFO_SERIAL_NO, m_SerialNo);
			Log.d(TAG,"SerialNo="+content);
		}else if(index==3){
			m_SoftVer=content;
			if(mFuncTitleId==R.string.ID_TITLE_FUNC_DEVICEINFO)
				updateInfoListContent(INFO_SOFTWARE_VERSION, m_SoftVer);
			Log.d(TAG,"SoftVer="+content);
		}
		
	}
	@Override
	protected void onOptionReceive(int arg0, int arg1, int arg2, int arg3) {
	}
	
	@Override
	protected void onColorReceived(boolean arg0) {
	}
	@Override
	protected void onFirmwareFlashDone() {
	}
	@Override
	protected void onFoundHRM() {
	}
	
	@Override
	protected void onUserProfile(float height,float weight, int sex, int year, int month, int day) {
	}
	@Override
	protected void onGoal(int step,int distance, int calroies, float sleep) {
	}
	
	/**
	 * Stored only so the values are forwarded by onBackPressed and the started screens.
	 */
	@Override
	protected void onGetAlarm(ArrayList<EchoFitAlarms.Alarm> p, int count) {
		Log.d(TAG, "PP2="+count);
		mAlarm=p;
		AlarmCount = count ;	
	}

	@Override
	protected void onDisUnit(boolean p) {
		w_unit=p;
	}
	/**
	 * The list is not refreshed here; the mobile option shows the new value the next time loadData
	 * runs.
	 */
	@Override
	protected void onMobilePrefer(boolean arg0) {
		m_prefer=arg0;
	}

	/**
	 * arg2 is the clicked row position, compared with 1 in every list mode; returning false
	 * reports the long click as not consumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		Log.d(TAG,"trigger arg2="+arg2);
		if(arg2==INFO_SOFTWARE_VERSION)
			userRequestCustomFirmware();
		
		return false;
	}
	
	/**
	 * Works only for BTLE devices with a firmware checker; otherwise it shows a short toast or
	 * does nothing.
	 */
	protected void userRequestCustomFirmware() {
		
		GenericDevice device = getSensorConnection().getDevice();
		
		
		if (device instanceof BTLEDevice) {
			BTLEDevice btleDevice = (BTLEDevice)device;
					
			FirmwareChecker2 checker = btleDevice.getFirmwareChecker();
			if (checker != null) {
				// The copy fixes the order, so the dialog row index chosen later maps straight to
				// versions.
				final List<FirmwareVersion> versions = new ArrayList<FirmwareVersion>(checker.getAvailableVersions());
				if (versions.size() > 0) {
					
					final List<String> versionSrings = new ArrayList<String>();
					for (FirmwareVersion version : versions) {
						
						StringBuilder sb = new StringBuilder();
						// Labels are "4." plus the version and a tag; a non-current, non-beta
						// version gets " (LEGACY)".
						sb.append("4."+version.getVersion());
						if (version.isBetaVersion() || version.isCurrentVersion()) {
							sb.append(" (");
							if (version.isCurrentVersion()){
								sb.append(" RECOMMENDED ");
							}
							if (version.isBetaVersion()) {
								sb.append(" BETA ");
							}	
							sb.append(")");						
						} else {
							sb.append(" (LEGACY)");
						}
						
						sb.append(": ").append(version.getComment());
						
						// Removes the extra spaces around the tags, e.g. "4.12 ( RECOMMENDED  BETA
						// ): note" becomes "4.12 (RECOMMENDED BETA): note".
						versionSrings.add(sb.toString().replaceAll("  ", " ").replaceAll("\\( ", "(").replaceAll(" \\)", ")"));
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);

					builder.setTitle(R.string.dialog_confirm_firmware_title);
					
					builder.setItems(versionSrings.toArray(new String[versionSrings.size()]),new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the chosen row index, matching the versions list built in
							// the same order.
							final FirmwareVersion version = versions.get(which);
							final String v1=version.getVersion();
							
							View mFirmwareUpdating = findViewById(R.id.firmware_updating);
							mFirmwareUpdating.setVisibility(View.VISIBLE);
							
							
							SensorConnection sensorConnection = getSensorConnection();
							// When the Rflkt capability is present it is told not to sleep on
							// disconnect before the upgrade starts.
							Rflkt rflkt = (Rflkt)sensorConnection.getCurrentCapability(Capability.CapabilityType.Rflkt);
							if (rflkt != null) {
								Log.d(TAG, "Send sleep on disconneciton to false");
								rflkt.sendSetSleepOnDisconnect(false);
								
							}
							
							
							// The upgrade starts 2000 ms later, after the updating view is shown
							// and the sleep setting is sent.
							Handler handler = new Handler();
					        handler.postDelayed(new Runnable() {
					         public void run() {
					        	final SensorConnection sensorConnection = getSensorConnection();
								FirmwareUpgrade currentCapability = (FirmwareUpgrade)sensorConnection.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
								// Calls the inherited upgradeFirmware directly with the chosen
								// version string and the connection read at that moment.
								FunctionItemActivity.super.upgradeFirmware(sensorConnection, v1);  
					         }
					        }, 2000);
				        
						}
					});
					
					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					Toast.makeText(this, "No FW versions found", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "Not ready", Toast.LENGTH_SHORT).show();
			}
			

		}
	
	}


}
