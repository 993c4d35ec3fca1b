/*
 * Shows a list of six device functions and hosts a firmware-upgrade panel that has a confirm view
 * and a progress view. Device settings, profile, goals, alarms and units are read from the
 * launching Intent into fields. Callbacks from SeviceActivity overwrite those fields, and tapping
 * a row forwards all of them to FunctionItemActivity. For firmware, onFirmwareUpdateRequired
 * compares the software version with the recommended revision and shows the confirm view. OK then
 * starts the upgrade after a delay, and a successful flash finishes the activity. onCreate must
 * run initView before onResume, because onResume uses the adapter that initView creates.
 */
package com.melvera.echoutility;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.EchoFitAlarms;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.connections.SensorConnection;

import java.util.ArrayList;

/**
 * Listens to its own OK and Cancel buttons and to clicks on list rows.
 */
public class FunctionsActivity extends SeviceActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = "Echo_FunctionActivity";
	/**
	 * Rows built once by initFunctionArray and given to the list adapter in initView; onDestroy
	 * empties it.
	 */
	private ArrayList<Function> mFunctions = new ArrayList<Function>();
	private FunctionListItemAdapter mFuncListItemAdpater = null;
	/**
	 * These four start from Intent extras and are replaced whenever onOptionReceive fires.
	 */
	private int m_DateFormat;
	private int m_TimeFormat;
	private int m_StartDay;
	private int m_WatchFace;
	private boolean m_Invert;
	/**
	 * Device name, serial number and software version; mSof is the string compared against the
	 * recommended firmware.
	 */
	private String mDev, mSer, mSof;
	private float m_height;
	private float m_weight;
	private int m_gender;
	private int m_day;
	private int m_month;
	private int m_year;
	private int m_gstep;
	private int m_gdistance;
	private int m_gcalroies;
	private float m_gsleep;
	private int category = 0;
	/**
	 * When true, initView opens straight on the confirm view with the title bar hidden.
	 */
	private boolean LoadUp = false;
	/**
	 * Holds the "dis_unit" extra, while w_unit1 below holds "wei_unit".
	 */
	private boolean w_unit = false;
	private boolean m_prefer = false;
	/**
	 * Both default to 1 when the Intent lacks the extra.
	 */
	private int h_unit = 0, w_unit1 = 0;
	/**
	 * Shown in the confirm view by initView; onFirmwareUpdateRequired later overwrites the same
	 * two text views.
	 */
	private String FirmNo;
	private String FirmDe;
	private View mFirmwareUpdating = null;
	private View mFirmwareConfirm = null;
	private View mTitleBar = null;
	/**
	 * Decides whether onFirmwareUpdateRequired shows the confirm view; a version match or Cancel
	 * clears it, and OK sets it again.
	 */
	private boolean mGoUpdate = true;
	private ProgressBar mProgUpdating = null;
	private Button mBtnCancel = null;
	private Button mBtnOk = null;
	/**
	 * Replaced wholesale in onCreate and onGetAlarm; getSerializableExtra gives null when the
	 * extra is absent.
	 */
	private ArrayList<EchoFitAlarms.Alarm> mAlarm = new ArrayList<EchoFitAlarms.Alarm>();
	private int AlarmCount;

	/**
	 * Index-parallel with FUNCTIONS_ICON: a list position indexes this array in onItemClick, so
	 * the order here is the row order. initFunctionArray indexes the icons by this array's length,
	 * so both arrays must stay the same length.
	 */
	public static final int[] FUNCTIONS_TITLE = new int[] { R.string.ID_TITLE_FUNC_DEVICEINFO,
															R.string.ID_TITLE_FUNC_PROFILE,
															R.string.ID_TITLE_FUNC_DAILY,
															R.string.ID_TITLE_FUNC_ALARM,
															R.string.ID_TITLE_FUNC_DISPLAY,
															R.string.ID_TITLE_FUNC_FAQ};
	private static final int FUNCTIONS_ICON[] = new int[] {
															R.drawable.ic_aboutdevice,
															R.drawable.ic_profile,
															R.drawable.ic_dailygoals,
															R.drawable.ic_alarm,
															R.drawable.ic_settings,
															R.drawable.ic_faq
															};

	@Override
	protected void onSensorConnectionStateChanged(SensorConnection sensorConnection) {
		// CONNECTED is the only state that shows statusView1; DISCONNECTING reuses the
		// disconnected caption.
		HardwareConnectorEnums.SensorConnectionState state = sensorConnection.getConnectionState();
		ImageView img = (ImageView) findViewById(R.id.statusView1);
		TextView txtview = (TextView) findViewById(R.id.deStatus);
		switch (state) {
			case DISCONNECTED:
				Log.d(TAG, "disconnect");
				img.setVisibility(View.GONE);
				txtview.setText(getResources().getString(R.string.ID_CAPTION_DISCONNECT));
				break;
			case CONNECTING:
				Log.d(TAG, "connecting");
				img.setVisibility(View.GONE);
				txtview.setText(getResources().getString(R.string.ID_CAPTION_CONNECTTING));
				break;
			case CONNECTED:
				Log.d(TAG, "connected");
				img.setVisibility(View.VISIBLE);
				txtview.setText(getResources().getString(R.string.ID_CAPTION_CONNECTED));
				break;
			case DISCONNECTING:
				Log.d(TAG, "disconnecting");
				img.setVisibility(View.GONE);
				txtview.setText(getResources().getString(R.string.ID_CAPTION_DISCONNECT));
				break;
			default:
				// Reached only by a constant not listed above.
				throw new AssertionError("Unexpected enum constant " + state);
		}
	}

	@Override
	protected void onFirmwareUpdateRequired(SensorConnection sensorConnection) {
		Log.d(TAG, "Firmware need upgrade!!");
		SensorConnection mySensorConnection = getSensorConnection();
		// Ignores callbacks for any connection other than the one this activity holds.
		if (sensorConnection.equals(mySensorConnection)) {
			FirmwareUpgrade firmwareUpgrade = (FirmwareUpgrade) sensorConnection.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
			// the device already runs the recommended firmware
			if (mSof.equals("4." + firmwareUpgrade.getRecommendedFirmwareRevision()))
				mGoUpdate = false;
			// Example: if mSof is "4.12" and the recommended revision is "12", then "4." + "12"
			// equals mSof, mGoUpdate is false and no confirm view appears.
			if (mGoUpdate) {
				TextView txtTitle = (TextView) findViewById(R.id.txtfirmwareNo);
				// Adds the same "4." prefix, so revision "12" is shown as "v4.12 include:".
				txtTitle.setText("v4." + firmwareUpgrade.getRecommendedFirmwareRevision() + " include:");
				TextView txtDes = (TextView) findViewById(R.id.txtFirmDescription);
				txtDes.setText(firmwareUpgrade.getFirmwareDescription(firmwareUpgrade.getRecommendedFirmwareRevision()));
				showFirmwareConfirm();
			}
		}
	}

	@Override
	protected void onFirmwareDownloadProgressChanged(SensorConnection sensorConnection) {
	}

	@Override
	protected void onFirmwareFlashProgressChanged(SensorConnection sensorConnection) {
		SensorConnection mySensorConnection = getSensorConnection();
		if (sensorConnection.equals(mySensorConnection)) {
			FirmwareUpgrade firmwareUpgrade = (FirmwareUpgrade) sensorConnection.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
			// The value goes to updateFirmwareProgress, which applies it on the UI thread.
			int downloadProgress = firmwareUpgrade.getFirmwareFlashProgess();
			FirmwareUpgrade.FirmwareUpgradeResult lastResult = firmwareUpgrade.getLastFirmwareResult();
			updateFirmwareProgress(downloadProgress);
			// The last result can be null before any upgrade finishes, so success is checked only
			// when a result exists.
			if (lastResult != null && lastResult.success()) {
				// Bound to the Looper of the thread running this callback; after 5000 ms it hides
				// the progress view, disconnects and finishes.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						findViewById(R.id.firmware_updating).setVisibility(View.GONE);
						disconnectAll();
						FunctionsActivity.this.finish();
					}
				}, 5000);
			}
		} else {
			Log.d(TAG, "onFirmwareDownloadProgressChanged unexpected SensorConnection");
		}
	}

	@Override
	protected void onMainServiceDisconnected() {
	}

	@Override
	protected void onMainServiceConnected() {
	}

	@Override
	protected void onReceiveDeviceInfo() {
	}

	private void initFunctionArray() {

		// Stops onResume from adding the rows again each time the activity returns to the
		// foreground.
		if (mFunctions.isEmpty()) {
			final int functions_count = FUNCTIONS_TITLE.length;

			// Row i pairs icon i with title i.
			for (int i = 0; i < functions_count; i++) {
				Function func_item = new Function();
				func_item.mIconResId = FUNCTIONS_ICON[i];
				func_item.mTitleResId = FUNCTIONS_TITLE[i];

				mFunctions.add(func_item);
			}
		}
	}

	private void initView() {
		Log.d(TAG, "View Start");
		TextView txtTitle2 = (TextView) findViewById(R.id.txtfirmwareNo);
		txtTitle2.setText("v" + FirmNo + " include:");
		TextView txtDes = (TextView) findViewById(R.id.txtFirmDescription);
		txtDes.setText(FirmDe);
		ListView listFunction = (ListView) findViewById(R.id.listFunction);
		// The adapter is created here, and onResume calls notifyDataSetChanged on it.
		mFuncListItemAdpater = new FunctionListItemAdapter(this, R.layout.funclist_item_view, mFunctions);
		listFunction.setAdapter(mFuncListItemAdpater);

		listFunction.setOnItemClickListener(this);
		Log.d(TAG, "View Start2");
		// These view fields stay null until this point, and the firmware callbacks depend on them.
		mFirmwareUpdating = findViewById(R.id.firmware_updating);
		mFirmwareConfirm = findViewById(R.id.firmware_confirm);
		mProgUpdating = (ProgressBar) findViewById(R.id.progUpdating);
		mBtnCancel = (Button) findViewById(R.id.btnCancel);
		mBtnOk = (Button) findViewById(R.id.btnOk);
		mTitleBar = findViewById(R.id.title1);
		Log.d(TAG, "View Start3");
		mBtnCancel.setOnClickListener(this);
		mBtnOk.setOnClickListener(this);
		// LoadUp lets the activity open directly on the upgrade prompt.
		if (LoadUp) {
			mTitleBar.setVisibility(View.GONE);
			mFirmwareConfirm.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each extra has a default when it is missing: 0 or false for most, 1900 for pYear and 1
		// for the two units.
		Intent it = getIntent();
		m_DateFormat = it.getIntExtra("DateFormat", 0);
		m_TimeFormat = it.getIntExtra("TimeFormat", 0);
		m_StartDay = it.getIntExtra("StartDay", 0);
		m_WatchFace = it.getIntExtra("WatchFace", 0);
		m_Invert = it.getBooleanExtra("Invert", false);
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
		mDev = it.getStringExtra("DeviceN");
		mSer = it.getStringExtra("SerialN");
		mSof = it.getStringExtra("SoftV");
		FirmNo = it.getStringExtra("FirmNo");
		FirmDe = it.getStringExtra("FirmDes");
		h_unit = it.getIntExtra("hei_unit", 1);
		w_unit1 = it.getIntExtra("wei_unit", 1);
		w_unit = it.getBooleanExtra("dis_unit", false);
		m_prefer = it.getBooleanExtra("prefer", false);
		mAlarm = (ArrayList<EchoFitAlarms.Alarm>) it.getSerializableExtra("Alarm");
		Log.d(TAG, "hu=" + h_unit);
		AlarmCount = it.getIntExtra("Acount", 0);
		LoadUp = it.getBooleanExtra("LoadUp", false);
		// The layout must be set before initView, since findViewById searches the content view.
		setContentView(R.layout.functions);
		initView();

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "Call by this");
		// Rows are added on the first resume only; notifyDataSetChanged then refreshes the list.
		initFunctionArray();
		mFuncListItemAdpater.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mFunctions.clear();
	}

	@Override
	public void onBackPressed() {
		// Drops the device connections, ends this screen and opens MainActivity instead of going
		// back through the stack.
		disconnectAll();
		finish();
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		int view_id = v.getId();

		if (view_id == R.id.btnOk) {
			// Swaps the confirm view for the progress view before the upgrade begins.
			mFirmwareConfirm.setVisibility(View.GONE);
			mFirmwareUpdating.setVisibility(View.VISIBLE);
			SensorConnection sensorConnection = getSensorConnection();
			Rflkt rflkt = (Rflkt) sensorConnection.getCurrentCapability(Capability.CapabilityType.Rflkt);
			// sendSetSleepOnDisconnect(false) is sent only when the connection offers the Rflkt
			// capability.
			if (rflkt != null) {
				Log.d(TAG, "Send sleep on disconneciton to false");
				rflkt.sendSetSleepOnDisconnect(false);
			}

			Handler handler = new Handler();
			// After 2000 ms, reads the connection and the recommended revision again and passes
			// them to SeviceActivity's upgradeFirmware through the explicit super qualifier.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					SensorConnection sensorConnection = getSensorConnection();
					FirmwareUpgrade firmwareUpgrade = (FirmwareUpgrade) sensorConnection.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
					String recommendedFirmwareVersion = firmwareUpgrade.getRecommendedFirmwareRevision();

					FunctionsActivity.super.upgradeFirmware(sensorConnection, recommendedFirmwareVersion);
				}
			}, 2000);
			mGoUpdate = true;
		}
		// Cancel brings back the title bar and hides the prompt.
		if (view_id == R.id.btnCancel) {
			mTitleBar.setVisibility(View.VISIBLE);
			mFirmwareConfirm.setVisibility(View.GONE);
			mGoUpdate = false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// when the user clicks on the item, go to that function
		Log.d(TAG, "click2: " + m_year + "/" + m_month + "/" + m_day);
		// Forwards the same keys onCreate reads, except FirmNo, FirmDes and LoadUp, and adds the
		// row's title id and "Pos". Example: position 3 sends ID_TITLE_FUNC_ALARM with Pos 3.
		Intent intent = new Intent(this, FunctionItemActivity.class);
		intent.putExtra("extrainfo.functitleid", FUNCTIONS_TITLE[position]);
		intent.putExtra("DateFormat", m_DateFormat);
		intent.putExtra("TimeFormat", m_TimeFormat);
		intent.putExtra("StartDay", m_StartDay);
		intent.putExtra("WatchFace", m_WatchFace);
		intent.putExtra("Invert", m_Invert);
		intent.putExtra("DeviceN", mDev);
		intent.putExtra("SerialN", mSer);
		intent.putExtra("SoftV", mSof);
		intent.putExtra("pHeight", m_height);
		intent.putExtra("pWeight", m_weight);
		intent.putExtra("pGender", m_gender);
		intent.putExtra("pYear", m_year);
		intent.putExtra("pMonth", m_month);
		intent.putExtra("pDay", m_day);
		intent.putExtra("gStep", m_gstep);
		intent.putExtra("gDistance", m_gdistance);
		intent.putExtra("gCalroies", m_gcalroies);
		intent.putExtra("gSleep", m_gsleep);
		intent.putExtra("prefer", m_prefer);
		// The ArrayList is put as a Serializable, matching getSerializableExtra on the reading
		// side.
		intent.putExtra("Alarm", mAlarm);
		intent.putExtra("Acount", AlarmCount);
		intent.putExtra("hei_unit", h_unit);
		intent.putExtra("wei_unit", w_unit1);
		intent.putExtra("dis_unit", w_unit);
		intent.putExtra("Pos", position);
		startActivity(intent);

	}

	@Override
	protected void onFirmwareUpgradeFailed(SensorConnection sensorConnection) {
		Log.d(TAG, "upgrade Fail");
		// The failure caption is written into txtUpResult, which is then made visible.
		TextView txtview = (TextView) findViewById(R.id.txtUpResult);
		txtview.setText(R.string.ID_CAPTION_Fail);
		txtview.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onOptionReceive(int arg0, int arg1, int arg2, int arg3) {
		Log.d(TAG, "Receive the Option!");
		// Arguments map in order to date format, time format, start day and watch face.
		m_DateFormat = arg0;
		m_TimeFormat = arg1;
		m_StartDay = arg2;
		m_WatchFace = arg3;
	}

	@Override
	protected void onDeviceInfo(int m_type, String m_Info) {
		// Type 1 is the device name, 2 the serial number and 3 the software version; other types
		// are ignored.
		if (m_type == 1) {
			mDev = m_Info;
			Log.d(TAG, "DeviceName=" + mDev);
		} else if (m_type == 2) {
			mSer = m_Info;
			Log.d(TAG, "SerialNo=" + mSer);
		} else if (m_type == 3) {
			mSof = m_Info;
			Log.d(TAG, "SoftVer=" + mSof);
		}
	}

	@Override
	protected void onColorReceived(boolean Invert) {
		Log.d(TAG, "Receive the Color!=" + Invert);
		m_Invert = Invert;
	}

	@Override
	protected void onUserProfile(float height, float weight, int gender, int y, int m, int d) {
		m_height = height;
		m_weight = weight;
		m_gender = gender;
		m_year = y;
		m_month = m;
		m_day = d;
	}

	@Override
	protected void onGoal(int step, int distance, int calroies, float sleep) {
		m_gstep = step;
		m_gdistance = distance;
		m_gcalroies = calroies;
		m_gsleep = sleep;
		Log.d(TAG, "step=" + m_gstep);
	}

	@Override
	protected void onGetAlarm(ArrayList<EchoFitAlarms.Alarm> p, int count) {
		Log.d(TAG, "PP=" + count);
		// Replaces the list and the count together, so the next onItemClick forwards both.
		mAlarm = p;
		AlarmCount = count;
	}

	@Override
	protected void onDisUnit(boolean p) {
		// Stores the "dis_unit" value that onItemClick forwards.
		w_unit = p;
	}

	@Override
	protected void onMobilePrefer(boolean p) {
		m_prefer = p;
		
	}

	private void showFirmwareConfirm() {
		// runOnUiThread runs the block at once on the UI thread, or posts it from any other
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// mFirmwareConfirm is null until initView runs, so that case only logs.
				if (mFirmwareConfirm != null) {
					mTitleBar.setVisibility(View.GONE);
					mFirmwareConfirm.setVisibility(View.VISIBLE);
				} else {
					Log.d(TAG, "onDeviceInfoUpdate null pointer");
				}
			}
		});
	}

	private void updateFirmwareProgress(final int progress) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Receives the value read from getFirmwareFlashProgess.
				mProgUpdating.setProgress(progress);
			}
		});
	}

	@Override
	protected void onFirmwareFlashDone() {
	}

	@Override
	protected void onFoundEcho() {
		// Only logs.
		Log.w(TAG, "Found Echo again!!");
		
	}

	@Override
	protected void onFoundHRM() {
	}

	@Override
	protected void onConLoadComplete() {
	}

	@Override
	protected void onConReject() {
	}

	@Override
	protected void onConAccept() {
	}
}
