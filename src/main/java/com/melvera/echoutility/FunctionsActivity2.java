/*
 * Drives a screen that lists device functions and runs a firmware upgrade for the connected
 * sensor. onCreate copies settings and device details from the launching Intent, initView binds
 * the list and the confirm and progress panels, and onResume fills the list from the two parallel
 * resource arrays. When the base activity reports a needed update, the confirm panel appears
 * unless the device already has the recommended version or the user cancelled. OK then starts the
 * upgrade two seconds later, flash progress drives the progress bar, and a successful result
 * closes the screen after five seconds.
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

public class FunctionsActivity2 extends SeviceActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "Echo_FunctionActivity";
    
    /**
     * Backing list for the adapter. initFunctionArray fills it once and onDestroy clears it, so
     * its order matches FUNCTIONS_TITLE and onItemClick can index that array by row position.
     */
    private ArrayList<Function> mFunctions = new ArrayList<Function>();
    private FunctionListItemAdapter mFuncListItemAdpater = null;
    
    /**
     * Watch settings are seeded from Intent extras, overwritten by onOptionReceive and
     * onColorReceived, and passed on unchanged in onItemClick.
     */
    private int m_DateFormat;
	private int m_TimeFormat;
	private int m_StartDay;
	private int m_WatchFace;
	/**
	 * Device name, serial and software version are read from the extras "DeviceN", "SerialN" and
	 * "SoftV". They are forwarded under the different keys "DevN", "SerN" and "SofV", and
	 * onDeviceInfo replaces them as the device reports them.
	 */
	private String mDev;
	private String mSer;
	private String mSof;
	private String FirmNo;
	private String FirmDe;
	private boolean m_Invert;
	/**
	 * When true, the confirm panel is shown as soon as the view is built, without waiting for
	 * onFirmwareUpdateRequired.
	 */
	private boolean LoadUp=false;
	
	private View mFirmwareUpdating = null;
    private View mFirmwareConfirm = null;
    private View mTitleBar= null;
    /**
     * Gate for showing the confirm panel. Cancel clears it, OK sets it, and
     * onFirmwareUpdateRequired clears it when the device already has the recommended version. Once
     * it is false, later update-required events show nothing until OK sets it again.
     */
    private boolean mGoUpdate=true;
    
    private ProgressBar mProgUpdating = null;
    private Button mBtnCancel = null;
    private Button mBtnOk = null;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        Intent it = getIntent();
        // Missing int extras default to 0 and missing boolean extras to false; missing string
        // extras leave the fields null.
        m_DateFormat = it.getIntExtra("DateFormat", 0);
		m_TimeFormat = it.getIntExtra("TimeFormat", 0);
		m_StartDay = it.getIntExtra("StartDay", 0);
		m_WatchFace = it.getIntExtra("WatchFace", 0);
		m_Invert = it.getBooleanExtra("Invert", false);
		mDev = it.getStringExtra("DeviceN");
		mSer = it.getStringExtra("SerialN");
		mSof = it.getStringExtra("SoftV");
		FirmNo = it.getStringExtra("FirmNo");
		FirmDe = it.getStringExtra("FirmDes");
		LoadUp= it.getBooleanExtra("LoadUp", false);
        // The layout must be set before initView, which looks up its views.
        setContentView(R.layout.functions);
        
        Log.d(TAG, "TimeFormat="+ m_TimeFormat);
        initView();
    }
    @Override
    protected void onResume() {
  	  super.onResume();

        // initFunctionArray only fills the list while it is empty, so returning to this screen
        // adds no duplicate rows. The notify call makes the adapter draw rows that were added
        // after initView bound it.
        initFunctionArray();
    	mFuncListItemAdpater.notifyDataSetChanged();
    }
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	mFunctions.clear();
    }
    @Override
    public void onBackPressed(){
    	// Disconnects all sensor connections before finishing, whereas the default back handling
    	// only finishes the activity.
    	disconnectAll();
    	finish();
    }
    private void initFunctionArray() {
        if (mFunctions.isEmpty()) {
            // FUNCTIONS_ICON is read at the same index, so it must have at least as many entries
            // as FUNCTIONS_TITLE; both hold three.
            final int functions_count = FUNCTIONS_TITLE.length;
            for (int i = 0; i < functions_count; ++i) {
                Function func_item = new Function();
                func_item.mIconResId = FUNCTIONS_ICON[i];
                func_item.mTitleResId = FUNCTIONS_TITLE[i];
                mFunctions.add(func_item);
            }
        }
       
    }
    
    private void showFirmwareConfirm() {

        // Posted to the UI thread so it can be called from any callback. It hides the title bar
        // while the confirm panel is visible, and only logs if initView has not yet set the panel.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mFirmwareConfirm != null) {

                    mTitleBar.setVisibility(View.GONE);
                    mFirmwareConfirm.setVisibility(View.VISIBLE);

                } else {
                    Log.d(TAG, "onDeviceInfoUpdate null pointer");

                }
            }
			
        });
    }
    
    /**
     * Posted to the UI thread because view changes must happen there. The value goes to the
     * progress bar unscaled, so it must use the same range as the bar's maximum.
     */
    private void updateFirmwareProgress(final int progress) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                mProgUpdating.setProgress(progress);
            }
        });
    }
    private void initView() {
        Log.d(TAG, "View Start");
        TextView txtTitle2=(TextView)findViewById(R.id.txtfirmwareNo);
        // The heading shows the version passed in by the launcher. onFirmwareUpdateRequired later
        // rewrites it with "v4." plus the recommended revision.
        txtTitle2.setText("v"+FirmNo+ " include:");
        
        TextView txtDes=(TextView)findViewById(R.id.txtFirmDescription);
        txtDes.setText(FirmDe);       
        
        ListView listFunction = (ListView)findViewById(R.id.listFunction);
        mFuncListItemAdpater = new FunctionListItemAdapter(this, R.layout.funclist_item_view, mFunctions);
        listFunction.setAdapter(mFuncListItemAdpater);
        listFunction.setOnItemClickListener(this);
        Log.d(TAG, "View Start2");
        mFirmwareUpdating = findViewById(R.id.firmware_updating); 
        mFirmwareConfirm = findViewById(R.id.firmware_confirm);
        mProgUpdating = (ProgressBar)this.findViewById(R.id.progUpdating);
        mBtnCancel = (Button) this.findViewById(R.id.btnCancel);
        mBtnOk = (Button) this.findViewById(R.id.btnOk);
        mTitleBar= findViewById(R.id.title1);
        Log.d(TAG, "View Start3");
        mBtnCancel.setOnClickListener(this);
        mBtnOk.setOnClickListener(this);
        // When launched with LoadUp, the screen opens directly on the confirm panel with the title
        // bar hidden, the same state showFirmwareConfirm produces.
        if(LoadUp){
        	mTitleBar.setVisibility(View.GONE);
        	mFirmwareConfirm.setVisibility(View.VISIBLE);
        	
        }
        
        }

    @Override
    public void onClick(View v) {
    	int view_id = v.getId();
        // OK swaps the confirm panel for the progress panel. If the connection has an Rflkt
        // capability, it then turns off sleep-on-disconnect before the upgrade is scheduled.
        if (view_id == R.id.btnOk) { 
    	mFirmwareConfirm.setVisibility(View.GONE);
    	mFirmwareUpdating. setVisibility(View.VISIBLE);
    	SensorConnection sensorConnection = getSensorConnection();
    	Rflkt rflkt=(Rflkt)sensorConnection.getCurrentCapability(Capability.CapabilityType.Rflkt);
    	if(rflkt!=null){
    		Log.d(TAG, "Send sleep on disconneciton to false");
    		rflkt.sendSetSleepOnDisconnect(false);
    		
    	}
    	// Start the upgrade after a short delay
    	Handler handler = new Handler();
    	// The Handler was created in onClick on the UI thread, so this runs there after 2000 ms.
    	// It fetches the connection again at run time and upgrades to the recommended revision
    	// through the base class's upgradeFirmware, which FunctionsActivity2.super calls directly
    	// from inside the anonymous Runnable.
    	handler.postDelayed(new Runnable(){
    	public void run(){  
    		SensorConnection sensorConnection = getSensorConnection();
    		FirmwareUpgrade firmwareUpgrade = (FirmwareUpgrade) sensorConnection.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
    		String Version=firmwareUpgrade.getRecommendedFirmwareRevision();
    		 FunctionsActivity2.super.upgradeFirmware(sensorConnection,Version);
    	}
    	},2000);
    	mGoUpdate=true;
        }
        // Cancel restores the title bar and hides the confirm panel. Clearing mGoUpdate keeps
        // later update-required events from showing the panel again.
        if (view_id == R.id.btnCancel) { 
        	mTitleBar.setVisibility(View.VISIBLE);
        	mFirmwareConfirm.setVisibility(View.GONE);
        	mGoUpdate=false;
        }
   }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes FUNCTIONS_TITLE directly because the rows were built from that array in
        // the same order. For example, tapping row 1 sends ID_TITLE_FUNC_DISPLAY and Pos=1.
        Intent intent = new Intent(this, FunctionItemActivity2.class);
        intent.putExtra("extrainfo.functitleid", FUNCTIONS_TITLE[position]);
        intent.putExtra("DateFormat", m_DateFormat);
    	intent.putExtra("TimeFormat", m_TimeFormat);
    	intent.putExtra("StartDay", m_StartDay);
    	intent.putExtra("WatchFace", m_WatchFace);
    	intent.putExtra("Invert", m_Invert);
    	intent.putExtra("DevN", mDev);
    	intent.putExtra("SerN", mSer);
    	intent.putExtra("SofV", mSof);
    	intent.putExtra("Pos", position);
    	Log.d(TAG, "Pos="+ position);
    	  startActivity(intent);
    }
    
    /**
     * Row icons, each at the same index as its title in FUNCTIONS_TITLE; the two arrays must keep
     * the same length and order.
     */
    private static final int[] FUNCTIONS_ICON = new int[] {
        R.drawable.ic_aboutdevice,
        R.drawable.ic_settings,
        R.drawable.ic_faq };
 
/**
 * Row title string resources; the Pos extra sent by onItemClick is an index into this array.
 */
public static final int[] FUNCTIONS_TITLE = new int[] {
        R.string.ID_TITLE_FUNC_DEVICEINFO,
        R.string.ID_TITLE_FUNC_DISPLAY,
        R.string.ID_TITLE_FUNC_FAQ};
   
    @Override
    protected void onConLoadComplete() {
    }
    @Override
    protected void onFirmwareUpgradeFailed(SensorConnection sensorConnection) {
    	// Shows a failure caption in txtUpResult and leaves the progress panel as it is.
    	Log.d(TAG, "upgrade Fail");
    	    TextView txtview = (TextView) findViewById(R.id.txtUpResult);
    	    txtview.setText(R.string.ID_CAPTION_Fail);
    	    txtview.setVisibility(View.VISIBLE);
    }
 
    
    @Override
    protected void onFirmwareDownloadProgressChanged(SensorConnection sensorConnection) {
    }
    @Override
    protected void onFirmwareFlashProgressChanged(SensorConnection sensorConnection) {
        SensorConnection mySensorConnection = getSensorConnection();

        // Ignores events for any connection other than the one this activity uses.
        if(sensorConnection.equals(mySensorConnection)) {
            FirmwareUpgrade firmwareUpgrade = (FirmwareUpgrade) sensorConnection.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
            // The bar is updated on every callback; for example, a flash progress of 40 sets it to
            // 40.
            int downloadProgress = firmwareUpgrade.getFirmwareFlashProgess();
            FirmwareUpgrade.FirmwareUpgradeResult lastResult =  firmwareUpgrade.getLastFirmwareResult();
            updateFirmwareProgress(downloadProgress);
            // A null result means no upgrade has finished yet. Only a successful result schedules
            // the close, which after 5000 ms hides the progress panel, disconnects and finishes.
            if (lastResult != null && lastResult.success()) 
            {
            	// Close the screen a few seconds after a successful flash
            	Handler handler = new Handler();
            	handler.postDelayed(new Runnable(){
            	public void run(){  
            	findViewById(R.id.firmware_updating).setVisibility(View.GONE);
            	disconnectAll();
            	finish();
            	}
            	},5000);
            	
            }
        } else {
            Log.d(TAG, "onFirmwareDownloadProgressChanged unexpected SensorConnection");
        }
    }
    @Override
    protected void onFirmwareUpdateRequired(SensorConnection sensorConnection) {
        Log.d(TAG, "Firmware need upgrade!!");      
        SensorConnection mySensorConnection = getSensorConnection();

        
        if(sensorConnection.equals(mySensorConnection)) {
            FirmwareUpgrade firmwareUpgrade = (FirmwareUpgrade) sensorConnection.getCurrentCapability(Capability.CapabilityType.FirmwareUpgrade);
            // The recommended revision is prefixed with "4." before it is compared with mSof. A
            // revision "R" therefore matches only a device version of exactly "4.R", and in that
            // case the confirm panel is suppressed.
            if(mSof.equals("4."+firmwareUpgrade.getRecommendedFirmwareRevision())){
            	mGoUpdate=false;
            }
            // Fills the heading and description with the recommended revision before showing the
            // confirm panel.
            if(mGoUpdate) {
            	TextView txtTitle=(TextView)findViewById(R.id.txtfirmwareNo);
                txtTitle.setText("v4."+firmwareUpgrade.getRecommendedFirmwareRevision()+ " include:");
                
                TextView txtDes=(TextView)findViewById(R.id.txtFirmDescription);
                txtDes.setText(firmwareUpgrade.getFirmwareDescription(firmwareUpgrade.getRecommendedFirmwareRevision()));
            	showFirmwareConfirm();
            }
        }
    }
    @Override
    protected void onSensorConnectionStateChanged(SensorConnection sensorConnection) {
    	HardwareConnectorEnums.SensorConnectionState state = sensorConnection.getConnectionState();
    
    	 
 	    ImageView img = (ImageView) findViewById(R.id.statusView1);
 	    TextView txtview = (TextView) findViewById(R.id.deStatus);

 	    // The status image is visible only while connected, and DISCONNECTING shows the same
 	    // caption as DISCONNECTED. Any enum constant not listed here throws AssertionError.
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
 	            throw new AssertionError("Unexpected enum constant " + state);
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
	@Override
	protected void onFoundHRM() {
		
	}
	@Override
	protected void onFoundEcho() {
		 Log.w(TAG, "Found Echo again!!");
		
	}
	@Override
	protected void onOptionReceive(int arg0, int arg1, int arg2, int arg3) {
		Log.d(TAG, "Receive the Option!");
		// Cached so that the next row tap forwards the device's current settings instead of the
		// ones passed at launch.
		m_DateFormat=arg0;
		m_TimeFormat=arg1;
		m_StartDay=arg2;
		m_WatchFace=arg3;	
	
	}
	@Override
	protected void onColorReceived(boolean arg0) {
		Log.d(TAG, "Receive the Color!="+ arg0);
		m_Invert=arg0;
	
	}
	@Override
	protected void onFirmwareFlashDone() {
		
	}
	@Override
	protected void onDeviceInfo(int index, String content) {
		// Indexes other than 1, 2 and 3 are ignored. The name match ignores case, so "BOISE" also
		// becomes "Echo Fit". An index 3 update changes mSof, which onFirmwareUpdateRequired
		// compares with the recommended revision.
		if (index == 1) {
            // Device name; "Boise" is shown as "Echo Fit"
			if(content.equalsIgnoreCase("Boise"))
				mDev="Echo Fit";
			else
				mDev=content;
            Log.d(TAG, "DeviceName="+mDev);
        } else if (index == 2) {
            // Serial Number
            mSer=content;
           Log.d(TAG, "SerialNo="+mSer);
        } else if (index == 3) {
            // Software version
           mSof=content;
           Log.d(TAG, "SoftVer="+mSof);
        } 
	}
	@Override
	protected void onUserProfile(float height, float weight, int sex,
			int year, int month, int day) {
		
	}
	@Override
	protected void onGoal(int step, int distance, int calroies, float sleep) {
		
	}
	@Override
	protected void onGetAlarm(ArrayList<EchoFitAlarms.Alarm> p, int count) {
		
	}
	@Override
	protected void onDisUnit(boolean p) {
		
	}
	@Override
	protected void onMobilePrefer(boolean arg0) {
		
	}
	@Override
	protected void onConAccept() {
		
	}
	@Override
	protected void onConReject() {
		
	}
}
