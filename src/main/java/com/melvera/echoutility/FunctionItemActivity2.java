/*
 * Shows one settings or information screen for a connected device, chosen by intent extras: a
 * fixed FAQ web page when "Pos" is 2, otherwise a list for display options, device info or
 * language. onCreate builds that list in a fixed order (initView, processIntent,
 * ProcessInitValue), and onResume applies the same state again through loadData. Every list change
 * runs on the UI thread and then refreshes the one adapter held in mItemAdapter. A tapped display
 * option updates the matching int or boolean field, then sends the settings to the device through
 * base-class methods. Device-info rows follow onDeviceInfo callbacks, and a long press on row 1
 * offers firmware versions; the chosen upgrade drives a progress bar and closes the screen on
 * success.
 */
package com.melvera.echoutility;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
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

public class FunctionItemActivity2 extends SeviceActivity
        implements View.OnClickListener, FeatureListItemAdapter.OnFeatureOptItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = "Echo_FunctionItemActivity";

    /**
     * Intent extra key read by processIntent; its value picks the list mode and must be one of the
     * three function title string ids, otherwise no list is built.
     */
    public static final String EXTRAINFO_FUNC_TITLE_ID = "extrainfo.functitleid";
    /**
     * Copied from the "Pos" extra in onCreate; only the value 2 changes behavior, selecting the
     * FAQ page.
     */
    private int position = 0;

    /*----------------- Echo Fit Part definition -------------------------*/
    private static final Logger L = new Logger(FunctionItemActivity.class);

    /**
     * Filled first from intent extras and later by onDeviceInfo, so they may hold null until the
     * device reports.
     */
    private String m_DeviceName, m_SerialNo, m_SoftVer;
    /*----------------- End definition of Echo Fit Part ------------------*/

    private int mFuncTitleId = 0;
    /**
     * One Feature per display setting; its position in this list is the feature index used by
     * updateFeatureListCheckedStatus.
     */
    private ArrayList<Feature> mFeatureList = new ArrayList<Feature>();
    /**
     * Rows of the device-info or language list; indices follow DEVINFO_INFOS_CAPTION or
     * LANGUAGE_INFOS_CAPTION.
     */
    private ArrayList<Information> mInfoList = new ArrayList<Information>();
    /**
     * Whichever adapter processIntent attached to mList; it stays null in FAQ mode and when the
     * title id is unknown.
     */
    private ArrayAdapter<?> mItemAdapter = null;
    private TextView mTxtTitle = null;
    private ListView mList = null;

    /**
     * Gate for onFeatureOptItemClick, so taps before ProcessInitValue has marked the stored
     * options are ignored.
     */
    private boolean mDataLoaded = false;
    /**
     * Date format and start day hold enum codes, time format and watch style hold option indices;
     * all start from intent extras.
     */
    private int mDateFormat = 0;
    private int mTimeFormat = 0;
    private int mWeekStartDay = 0;
    private int mWatchStyle = 0;
    private boolean mInvert = false;

/**
 * Picks the layout by "Pos": 2 gives the FAQ web view, any other value gives the feature or info
 * list.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();

    position = intent.getIntExtra("Pos", 0);

    if (position == 2) {//FAQ
        Log.d(TAG, "FAQ");

        setContentView(R.layout.faq);

        // Fits the web view to the screen, e.g. a display 1920 px high with a 120 px title bar
        // gives 1920 - 120 - 30 = 1770 px.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        RelativeLayout RL = (RelativeLayout) findViewById(R.id.GSTitle1);
        ViewGroup.LayoutParams lp0 = RL.getLayoutParams();

        WebView wv1 = (WebView) findViewById(R.id.faq_web);
        ViewGroup.LayoutParams lp = wv1.getLayoutParams();

        lp.height = height - lp0.height - 30;

        wv1.setLayoutParams(lp);

        wv1.getSettings().setJavaScriptEnabled(true);
        wv1.getSettings().setBuiltInZoomControls(true);
        wv1.invokeZoomPicker();
        wv1.setWebViewClient(new WebViewClient());
        // Activity.setProgress takes 0 to 10000 and page progress runs 0 to 100, so 50 percent
        // becomes 5000.
        wv1.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                FunctionItemActivity2.this.setProgress(progress * 100);
            }
        });
        wv1.loadUrl("https://vendor.example/start/echo");
    } else {
        // initView must run first because processIntent sets the adapter on mList, and
        // processIntent must fill the lists before ProcessInitValue indexes into them.
        setContentView(R.layout.functionitem);
        initView();

        processIntent(intent);

        ProcessInitValue();

    }
    Log.w(TAG, "End create~~~");
}

@Override
protected void onResume() {
    super.onResume();
    // Applies the stored state to the list again; in FAQ mode mFuncTitleId is still 0, so loadData
    // only logs.
    loadData();
}

@Override
protected void onPause() {
    super.onPause();
    // The screen ends whenever it leaves the foreground, so each instance resumes only once.
    finish();
}

@Override
public void onDestroy() {
    // Clears the feature and info lists the adapters were built on before the base class tears
    // down.
    mFeatureList.clear();
    mInfoList.clear();
    super.onDestroy();
}

@Override
public void onBackPressed() {
    finish();
}
    /**
     * Order sets the feature index: clock 0, text 1, time format 2, date format 3. processIntent
     * reads DISPLAY_FEATURES_OPTIONS row i for title i, so the two arrays must stay aligned.
     */
    private static final int[] DISPLAY_FEATURES_TITLE = {
            R.string.ID_TITLE_FEATURE_CLOCK,
            R.string.ID_TITLE_FEATURE_TEXT,
            R.string.ID_TITLE_FEATURE_TIMEFORMAT,
            R.string.ID_TITLE_FEATURE_DATEFORMAT,
    };

    private static final int[] DISPLAY_FEATURES_ICON = {
            R.drawable.ic_func_datetime,
            R.drawable.ic_text,
            R.drawable.ic_timeformat,
            R.drawable.ic_date,
            R.drawable.ic_calendar,
    };

    private static final int OPTION_CLOCK_ANALOG = 0;
    private static final int OPTION_CLOCK_DIGITAL = 1;
    private static final int OPTION_CLOCK_TRADITIONAL = 2;
    /**
     * Each row lists one feature's choices; a choice's position in its row is the option_index
     * passed to onFeatureOptItemClick and updateFeatureListCheckedStatus.
     */
    private static final int[][] DISPLAY_FEATURES_OPTIONS = {

            {
                    R.string.ID_CAPTION_FEATURE_CLOCK_ANALOG,
                    R.string.ID_CAPTION_FEATURE_CLOCK_DIGITAL,
                    R.string.ID_CAPTION_FEATURE_CLOCK_TRADITIONAL,
            },
            {
                    R.string.ID_CAPTION_FEATURE_TEXT_BLACK,
                    R.string.ID_CAPTION_FEATURE_TEXT_INVERTED,
            },
            {
                    R.string.ID_CAPTION_FEATURE_TIMEFORMAT_12HR,
                    R.string.ID_CAPTION_FEATURE_TIMEFORMAT_24HR,
            },
            {
                    R.string.ID_CAPTION_FEATURE_DATEFORMAT_YYYYMMDD,
                    R.string.ID_CAPTION_FEATURE_DATEFORMAT_MMDDYYYY,
                    R.string.ID_CAPTION_FEATURE_DATEFORMAT_DDMMYYYY_HYPHEN,
                    R.string.ID_CAPTION_FEATURE_DATEFORMAT_DDMMYYYY_SLASH,
            },
    };

    private static final int DISPLAY_FEATURE_CLOCK_INDEX = 0;
    private static final int DISPLAY_FEATURE_TEXT_INDEX = 1;

    private static final int OPTION_TEXT_BLACK = 0;
    private static final int OPTION_TEXT_INVERTED = 1;

    /**
     * Date format option indices 0 to 3 follow the caption order in the date format row of
     * DISPLAY_FEATURES_OPTIONS.
     */
    private static final int OPTION_DATEFORMAT_YMD = 0;
    private static final int OPTION_DATEFORMAT_MDY = 1;
    private static final int OPTION_DATEFORMAT_DMYH = 2;
    private static final int OPTION_DATEFORMAT_DMYS = 3;

    private static final int DATETIME_FEATURE_TIMEFORMAT_INDEX = 2;
    private static final int DATETIME_FEATURE_DATEFORMAT_INDEX = 3;

    private static final int OPTION_TIMEFORMAT_12HR = 0;
    private static final int OPTION_TIMEFORMAT_24HR = 1;

    private static final int DATETIME_FEATURE_STARTDAYOFWEEK_INDEX = 4;

    /**
     * Row order fixes the info indices: name 0, software version 1, serial number 2, which
     * updateInfoListContent and onItemLongClick rely on.
     */
    private static final int[] DEVINFO_INFOS_CAPTION = {
            R.string.ID_CAPTION_INFO_DEVICE_NAME,
            R.string.ID_CAPTION_INFO_SOFTWARE_VERSION,
            R.string.ID_CAPTION_INFO_SERIAL_NO,
    };

    private static final int INFO_DEVICE_NAME = 0;
    private static final int INFO_SOFTWARE_VERSION = 1;
    private static final int INFO_SERIAL_NO = 2;
    private static final int INFO_BATTERY_STATUS = 3;

    private static final int[] LANGUAGE_INFOS_CAPTION = {
            R.string.ID_CAPTION_INFO_LANGUAGE,
    };

    private static final int INFO_LANGUAGE_NAME_INDEX = 0;

    private void initView() {
        mList = (ListView)findViewById(R.id.list);
        // Long clicks route to onItemLongClick, which opens the firmware picker on row 1.
        mList.setOnItemLongClickListener(this);
        Log.d(TAG, "init View");
    }


    /**
     * Copies the stored settings or device strings into the freshly built list and sets
     * mDataLoaded for the display and device-info modes.
     */
    private void ProcessInitValue()
    {
        Log.w(TAG, "Process init goes in");

        Log.d(TAG, "mWatchStyle=" + mWatchStyle + "WatchFace=" + WatchFace);

        switch (mFuncTitleId) {
            case R.string.ID_TITLE_FUNC_DISPLAY:

                Log.w(TAG, "Watch Face");

                mDataLoaded = true;
                // The watch style int is used directly as the clock option index.
                updateFeatureListCheckedStatus(0, mWatchStyle);
                if(!mInvert)
                    updateFeatureListCheckedStatus(1, 0);
                else
                    updateFeatureListCheckedStatus(1, 1);

                // Date codes 0 to 3 map to the same option index; any other code falls back to
                // option 0, so one option is always marked.
                int dateformat_index = 0;
                switch(mDateFormat)
                {
                    case OPTION_DATEFORMAT_YMD:
                        dateformat_index = 0;
                        break;
                    case OPTION_DATEFORMAT_MDY:
                        dateformat_index = 1;
                        break;
                    case OPTION_DATEFORMAT_DMYH:
                        dateformat_index = 2;
                        break;
                    case OPTION_DATEFORMAT_DMYS:
                        dateformat_index = 3;
                        break;
                }
                updateFeatureListCheckedStatus(3, dateformat_index);

                // Time format values other than 0 or 1 likewise fall back to option 0.
                int timeformat_index = 0;
                switch(mTimeFormat)
                {
                    case OPTION_TIMEFORMAT_12HR:
                        timeformat_index = 0;
                        break;
                    case OPTION_TIMEFORMAT_24HR:
                        timeformat_index = 1;
                        break;
                }
                updateFeatureListCheckedStatus(2, timeformat_index);

                break;
            case R.string.ID_TITLE_FUNC_DEVICEINFO:
                mDataLoaded = true;

                Log.d(TAG, "Device_Name=" + m_DeviceName);

                updateInfoListContent(0, m_DeviceName);
                updateInfoListContent(1, m_SoftVer);
                updateInfoListContent(2, m_SerialNo);

                break;
            case R.string.ID_TITLE_FUNC_LANGUAGE:
                // The language row gets a fixed localized string; mDataLoaded stays false in this
                // mode and no refresh is requested here.
                Information language_name = mInfoList.get(INFO_LANGUAGE_NAME_INDEX);
                language_name.mContext = getResources().getString(R.string.ID_TEXT_LANGUAGE_NAME);
                break;
            default:
                Log.w(TAG, "Impossible, Invalid function title " + mFuncTitleId);
                break;

        }
    }

    /**
     * Reads every setting extra, then builds the Feature/Option tree or the Information rows for
     * the chosen mode and attaches a matching adapter to mList.
     */
    private void processIntent(Intent intent) {
        // With no extra the display-options screen is shown.
        int func_title_id = intent.getIntExtra(EXTRAINFO_FUNC_TITLE_ID, R.string.ID_TITLE_FUNC_DISPLAY);

        int[] features_title = null;
        int[][] features_options_caption = null;
        float opt_item_height = 0;
        int[] infos_caption = null;

        // Missing extras give 0 or false, and missing strings give null.
        mDateFormat = intent.getIntExtra("DateFormat", 0);
        mTimeFormat = intent.getIntExtra("TimeFormat", 0);
        mWeekStartDay = intent.getIntExtra("StartDay", 0);
        mWatchStyle = intent.getIntExtra("WatchFace", 0);
        mInvert = intent.getBooleanExtra("Invert", false);
        m_DeviceName = intent.getStringExtra("DevN");
        m_SerialNo = intent.getStringExtra("SerN");
        m_SoftVer = intent.getStringExtra("SofV");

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
                // An unknown title id leaves mFuncTitleId at 0 and builds no list or adapter.
                return;
        }

        mFuncTitleId = func_title_id;

        // Only the display mode sets both arrays, so it alone gets the selectable feature list.
        if (features_title != null && features_options_caption != null) {
            for (int i = 0; i < features_title.length; i++) {
                final Feature feature_item = new Feature();
                feature_item.mTitleResId = features_title[i];

                for (int j = 0; j < features_options_caption[i].length; j++) {
                    Option opt_item = new Option();
                    opt_item.mCaptionResId = features_options_caption[i][j];
                    feature_item.mOptionList.add(opt_item);
                }
                mFeatureList.add(feature_item);
            }

            mList.setDivider(getResources().getDrawable(android.R.color.background_dark));

            // Rows use the large option height from resources; this activity receives the option
            // taps.
            FeatureListItemAdapter itemAdapter =
                    new FeatureListItemAdapter(this, R.layout.featurelist_item_view, opt_item_height, mFeatureList);
            mList.setAdapter(itemAdapter);
            itemAdapter.setOnFeatureOptItemClickListener(this);
            mItemAdapter = itemAdapter;
        } else if (infos_caption != null) {
            // informative list, such as device information
            for (int i = 0; i < infos_caption.length; i++) {
                Information info_item = new Information();
                info_item.mCaptionResId = infos_caption[i];
                mInfoList.add(info_item);
            }

            InfoListItemAdapter itemAdapter = new InfoListItemAdapter(this, R.layout.infolist_item_view, mInfoList);
            mList.setAdapter(itemAdapter);
            mItemAdapter = itemAdapter;
        }
    }

    /**
     * Runs on resume and writes the stored values into the list again, mirroring ProcessInitValue.
     */
    private void loadData() {
        switch (mFuncTitleId) {
            case R.string.ID_TITLE_FUNC_DISPLAY:
                updateFeatureListCheckedStatus(0, mWatchStyle);
                if(!mInvert)
                updateFeatureListCheckedStatus(1, 0);
                else updateFeatureListCheckedStatus(1, 1);
                // Unlike ProcessInitValue, the raw date and time values are passed on, so a value
                // with no matching option leaves that feature with nothing checked.
                updateFeatureListCheckedStatus(3, mDateFormat);
                updateFeatureListCheckedStatus(2, mTimeFormat);

                break;
            case R.string.ID_TITLE_FUNC_DEVICEINFO:

                updateInfoListContent(0, m_DeviceName);
                updateInfoListContent(1, m_SoftVer);
                updateInfoListContent(2, m_SerialNo);

                break;
            case R.string.ID_TITLE_FUNC_LANGUAGE:
                Information language_name = mInfoList.get(INFO_LANGUAGE_NAME_INDEX);
                language_name.mContext = getResources().getString(R.string.ID_TEXT_LANGUAGE_NAME);
                // The language mode has no helper that refreshes, so the adapter is notified here.
                mItemAdapter.notifyDataSetChanged();
                break;
            default:
                Log.w(TAG, "Invalid function title " + mFuncTitleId);
                break;

        }
    }


    /**
     * Required by View.OnClickListener; no view in this activity registers this listener.
     */
    @Override
    public void onClick(View v) {

    }


    /**
     * Marks exactly one option of a feature: the option at option_index is checked and the rest
     * cleared. A negative feature index does nothing; an index past the list throws.
     */
    private void updateFeatureListCheckedStatus(final int feature_index, final int option_index) {
        // runOnUiThread runs at once on the UI thread and posts otherwise, so callers on device
        // callback threads may use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (feature_index >= 0) {
                    Feature item = mFeatureList.get(feature_index);
                    // An option_index outside the option list clears every option of the feature.
                    for (int i = 0; i < item.mOptionList.size(); i++) {
                        Option opt_item = item.mOptionList.get(i);
                        if (i == option_index)
                            opt_item.mChecked = true;
                        else
                            opt_item.mChecked = false;
                    }
                    mItemAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    // override method, OnFeatureOptItemClickListener
    @Override
    public void onFeatureOptItemClick(int feature_title_id, int option_index) {
        // Taps arrive before ProcessInitValue only if the list is already clickable; they are
        // dropped so nothing is sent from unset fields.
        if (!mDataLoaded) {
            Log.w(TAG, "Data not loaded yet");
            return;
        }

        L.i("OptItem click happened");
        
        // The time format and watch face ints are enum ordinals; the date format and start day
        // ints are the enums' codes.
        DCPR_DateDisplayOptionsPacket.DisplayDateFormat mdateformat = DCPR_DateDisplayOptionsPacket.DisplayDateFormat.fromCode(mDateFormat);
        // values()[...] throws ArrayIndexOutOfBoundsException if the stored index exceeds the
        // enum's size, so these fields must stay in range.
        DCPR_DateDisplayOptionsPacket.DisplayTimeFormat mtimeformat = DCPR_DateDisplayOptionsPacket.DisplayTimeFormat.values()[mTimeFormat];
        DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle face_style = DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle.values()[mWatchStyle];
        DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek mDayofWeek = DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek.fromCode(mWeekStartDay);

        // Dispatch is by the feature's title string id, not its index; each case updates one
        // field, marks its option, then sends the full setting set so the other values are sent
        // unchanged.
        switch (feature_title_id) {
            case R.string.ID_TITLE_FEATURE_CLOCK:
                if (option_index == 0)
                 {
                     face_style = DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle.ANALOG;
                     mWatchStyle = 0;
                 }
                else if(option_index == 1)
                 {
                     face_style = DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle.DIGITAL;
                     mWatchStyle = 1;
                 }
                else
                 {
                     // Any option index other than 0 or 1 selects the third clock style.
                     face_style = DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle.TRADITIONAL;
                     mWatchStyle = 2;
                 }

                updateFeatureListCheckedStatus(0, mWatchStyle);
                SetDisplayCon(mdateformat, mtimeformat, mDayofWeek, face_style);
                break;

            case R.string.ID_TITLE_FEATURE_TEXT:
                if(option_index == 0)
                 {
                     mInvert = false;
                     updateFeatureListCheckedStatus(1, 0);

                 }
                else
                { mInvert = true;
                    updateFeatureListCheckedStatus(1, 1);

                }
                // Text inversion goes to the device through its own base-class call instead of
                // SetDisplayCon.
                SetDisInvert(mInvert);
                break;
            case R.string.ID_TITLE_FEATURE_TIMEFORMAT:
                // Option indices other than 0 and 1 keep the current time format, but the settings
                // are still sent.
                if (option_index == 0) {
                    mtimeformat = DCPR_DateDisplayOptionsPacket.DisplayTimeFormat.TWELVE_HOUR;
                    mTimeFormat = 0;
                } else if (option_index == 1) {
                    mtimeformat = DCPR_DateDisplayOptionsPacket.DisplayTimeFormat.TWENTY_FOUR_HOUR;
                    mTimeFormat = 1;
                }

                updateFeatureListCheckedStatus(2, mTimeFormat);
                SetDisplayCon(mdateformat, mtimeformat, mDayofWeek, face_style);
                break;
            case R.string.ID_TITLE_FEATURE_DATEFORMAT:

                // An unmatched option index keeps the previous date format, which is then sent
                // again.
                switch (option_index) {
                    case 0:
                        mdateformat = DCPR_DateDisplayOptionsPacket.DisplayDateFormat.YYYY_MM_DD;
                        mDateFormat = 0;
                        break;
                    case 1:
                        mdateformat = DCPR_DateDisplayOptionsPacket.DisplayDateFormat.MM_DD_YYYY;
                        mDateFormat = 1;
                        break;
                    case 2:
                        mdateformat = DCPR_DateDisplayOptionsPacket.DisplayDateFormat.DD_MM_YYYY;
                        mDateFormat = 2;
                        break;
                    case 3:
                        mdateformat = DCPR_DateDisplayOptionsPacket.DisplayDateFormat.DD_MM_YYYY_2;
                        mDateFormat = 3;
                        break;
                }
                updateFeatureListCheckedStatus(3, mDateFormat);
                SetDisplayCon(mdateformat, mtimeformat, mDayofWeek, face_style);
                break;
        }
    }

    // override method, OnFeatureOptItemClickListener...end

    private void updateInfoListContent(final int info_index, final String content) {
        // Sets the text of one info row on the UI thread; info_index must lie within mInfoList.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Information item = mInfoList.get(info_index);
                item.mContext = content;
                mItemAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * These handlers are left empty, so this screen ignores those device and service events.
     */
    @Override
    protected void onFoundEcho() {

    }

    @Override
    protected void onReceiveDeviceInfo() {

    }

    @Override
    protected void onMobilePrefer(boolean prefer) {
    }

    @Override
    protected void onConLoadComplete() {

    }

    @Override
    protected void onDisUnit(boolean israeliMetric) {

    }

    @Override
    protected void onFoundHRM() {

    }

    @Override
    protected void onColorReceived(boolean Male) {

    }

    /**
     * Type 1 carries the device name, 2 the serial number and 3 the software version; other types
     * are ignored.
     */
    @Override
    protected void onDeviceInfo(int type, String value) {
        if (type == 1) {

            // A name matching this fixed string, ignoring case, is shown under a friendlier
            // display name; value must be non-null here.
            if (value.equalsIgnoreCase("Boise")) {
                m_DeviceName = "Echo Fit";

            } else {

                // The name is only stored; it reaches the list the next time ProcessInitValue or
                // loadData copies the fields.
                m_DeviceName = value;
            }

            Log.d(TAG, "DeviceName=" + value );

        } else if (type == 2) {

            m_SerialNo = value;
            // Rows exist only in the device-info mode; in other modes the value is just stored.
            if (mFuncTitleId == R.string.ID_TITLE_FUNC_DEVICEINFO) {
                updateInfoListContent(2, m_SerialNo);
            }

            Log.d(TAG, "SerialNo=" + value);
        } else if (type == 3) {
            m_SoftVer = value;
            if (mFuncTitleId == R.string.ID_TITLE_FUNC_DEVICEINFO) {
                updateInfoListContent(1, m_SoftVer);
            }

            Log.d(TAG, "SoftVer=" + value);
        }
    }

    @Override
    protected void onMainServiceConnected() {

    }

    @Override
    protected void onMainServiceDisconnected() {

    }

    @Override
    protected void onUserProfile(float alth, float weighth, int i, int j, int k, int l) {

    }

    @Override
    protected void onGetAlarm(ArrayList<EchoFitAlarms.Alarm> alarmList, int i) {

    }

    @Override
    protected void onConAccept() {

    }

    @Override
    protected void onConReject() {

    }

    @Override
    protected void onGoal(int i, int j, int k, float afloat) {

    }

    @Override
    protected void onOptionReceive(int a, int b, int c, int d) {

    }

    @Override
    protected void onSensorConnectionStateChanged(SensorConnection sensorConnection) {
        // nothing (but base class requires)
    }

    @Override
    protected void onFirmwareUpdateRequired(SensorConnection sensorConnection) {
        // nothing (but base class requires)
    }

    @Override
    protected void onFirmwareUpgradeFailed(SensorConnection sensorConnection) {

        Log.d(TAG, "upgrade Fail");
        // Reveals the failure caption in the upgrade area of the layout.
        TextView txtview = (TextView) findViewById(R.id.txtUpResult);
        txtview.setText(R.string.ID_CAPTION_Fail);
        txtview.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onFirmwareDownloadProgressChanged(SensorConnection sensorConnection) {
    }

    /**
     * Reacts only to the activity's own connection: it copies flash progress to the bar and, once
     * a successful result is recorded, closes the upgrade view.
     */
    @Override
    protected void onFirmwareFlashProgressChanged(SensorConnection sensorConnection) {
        SensorConnection mySensorConnection = getSensorConnection();
        if (sensorConnection.equals(mySensorConnection)) {

            FirmwareUpgrade firmwareUpgrade
                    = (FirmwareUpgrade) sensorConnection.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
            // Reads the capability's flash progress value, then the last upgrade result, which
            // stays null while flashing is under way.
            int downloadProgress = firmwareUpgrade.getFirmwareFlashProgess();
            final FirmwareUpgrade.FirmwareUpgradeResult lastResult = firmwareUpgrade.getLastFirmwareResult();


            updateFirmwareProgress(downloadProgress);


            // A failed result does nothing here; failures reach the screen through
            // onFirmwareUpgradeFailed.
            if (lastResult != null) {
                if (lastResult.success()) {
                    // The no-argument Handler binds to the calling thread's looper; after 5 s the
                    // overlay is hidden, every connection dropped and the screen closed.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.firmware_updating).setVisibility(View.GONE);
                            disconnectAll();

                            finish();
                        }
                    }, 5000);
                }

            }
        } else {
            Log.d(TAG, "onFirmwareDownloadProgressChanged unexpected SensorConnection");
        }
    }

    @Override
    protected void onFirmwareFlashDone() {
    }


    private void updateFirmwareProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bar's range comes from the layout, so progress must use the same scale as
                // the bar's maximum.
                ProgressBar mProgUpdating = (ProgressBar) findViewById(R.id.progUpdating);

                mProgUpdating.setProgress(progress);
            }
        });
    }

    /**
     * Row 1 is the software version row on the device-info list; returning false leaves the long
     * click unconsumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "trigger arg2=" + position);
        if (position == 1)// position 1 is the software version row
        {
            userRequestCustomFirmware();
        }
        return false;
    }

    /**
     * Lists the firmware versions the device's checker offers and upgrades to the one picked; it
     * acts only for BTLE devices and shows a short toast when the checker is missing or the list
     * is empty.
     */
    protected void userRequestCustomFirmware() {
        GenericDevice device = getSensorConnection().getDevice();

        if (device instanceof BTLEDevice) {
            BTLEDevice btleDevice = (BTLEDevice) device;
            FirmwareChecker2 checker = btleDevice.getFirmwareChecker();
            if (checker != null) {
                // Copied into a list so the dialog's index maps straight back to a version in the
                // click handler.
                final List<FirmwareVersion> versions = new ArrayList<FirmwareVersion>(checker.getAvailableVersions());

                if (versions.size() > 0) {
                    List<String> versionStrings = new ArrayList<String>();
                    for (FirmwareVersion version : versions) {
                        StringBuilder sb = new StringBuilder();
                        // Labels build with spaced tags and are tidied below, e.g. a current beta
                        // "12" with comment "fix" first reads "4.12 ( RECOMMENDED  BETA ): fix".
                        sb.append("4." + version.getVersion());
                        if (version.isBetaVersion() || version.isCurrentVersion()) {
                            sb.append(" (");
                            if (version.isCurrentVersion()) {
                                sb.append(" RECOMMENDED ");
                            }
                            if (version.isBetaVersion()) {
                                sb.append(" BETA ");
                            }
                            sb.append(")");
                        } else {
                            // Versions neither current nor beta get a LEGACY tag.
                            sb.append(" (LEGACY)");
                        }
                        sb.append(": ").append(version.getComment());
                        // The three replacements drop the extra spaces, turning the example above
                        // into "4.12 (RECOMMENDED BETA): fix".
                        versionStrings.add(sb.toString().replaceAll("  ", " ").replaceAll("\\( ", "(").replaceAll(" \\)", ")"));
                    }

                    // Have them select the desired version
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setTitle(R.string.dialog_confirm_firmware_title);
                    builder.setItems(versionStrings.toArray(new String[versionStrings.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FirmwareVersion version = versions.get(which);
                            final String v1 = version.getVersion();

                            View mFirmwareUpdating = findViewById(R.id.firmware_updating);

                            // The overlay also holds the progress bar and result caption that the
                            // firmware callbacks update.
                            mFirmwareUpdating.setVisibility(View.VISIBLE);


                            SensorConnection sensorConnection = getSensorConnection();
                            Rflkt rflkt = (Rflkt) sensorConnection.getCurrentCapability(Capability.CapabilityType.Rflkt);
                            // When this capability is present it is told not to sleep on
                            // disconnect before the upgrade starts.
                            if (rflkt != null) {
                                Log.d(TAG, "Send sleep on disconneciton to false");

                                rflkt.sendSetSleepOnDisconnect(false);
                            }


                            // The upgrade starts 2 s later on this thread's looper, using the
                            // chosen version string captured in v1.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    SensorConnection sensorConnection = getSensorConnection();
                                    FirmwareUpgrade firmwareUpgrade = (FirmwareUpgrade) sensorConnection.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
                                    FunctionItemActivity2.super.upgradeFirmware(sensorConnection, v1);
                                }
                            }, 2000);


                        }
                    });
                    builder.create().show();
                } else {
                    // Shown when the checker reports no versions; a missing checker gives the next
                    // toast.
                    Toast.makeText(this, "No FW versions found", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Not ready", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
