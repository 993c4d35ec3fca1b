/*
 * Runs a bound Android service that owns one HardwareConnector and drives a sensor through
 * discovery, automatic connection by advertised name, a connection confirmation handshake, loading
 * of a display configuration, and then reading and writing user settings, alarms, display options
 * and firmware. Clients bind through MainServiceBinder and call the public methods directly, while
 * device replies arrive on the listener fields and are rebroadcast as local intents whose extras
 * carry the values. The usual chain is startDiscovery, onDeviceDiscovered,
 * requestSensorConnection, onSensorConnectionStateChanged, confirmation, onUserAccept,
 * onLoadComplete, and finally GetAllInformation and GetAlarmSetting. State shared across these
 * steps is the captured UserSetting and AlarmSetting capabilities and the IsOKP, IsOKA, IsBoise
 * and IsSetupW flags.
 */
package com.melvera.utility.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.melvera.echoutility.FunctionsActivity;
import com.melvera.echoutility.R;
import com.melvera.utility.util.ApiLogHelper;
import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.capabilities.BikeTrainer.BikeTrainerMode;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.capabilities.ConfirmConnection.Role;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.capabilities.EchoFitAlarms;
import com.ralrevio.connector.capabilities.EchoFitAlarms.Alarm;
import com.ralrevio.connector.capabilities.EchoFitResult;
import com.ralrevio.connector.capabilities.EchoFitUserSettings;
import com.ralrevio.connector.capabilities.EchoFitUserSettings.DistanceMeasurementSystem;
import com.ralrevio.connector.capabilities.EchoFitUserSettings.Goals;
import com.ralrevio.connector.capabilities.EchoFitUserSettings.MobileAlertsPreference;
import com.ralrevio.connector.capabilities.EchoFitUserSettings.UserProfile;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.capabilities.Rflkt.LoadConfigResult;
import com.ralrevio.connector.conn.connections.BikePowerConnection;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDateFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayTimeFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.threading.Poller;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * mHardwareConnector is null before onCreate and after onDestroy. That is why most App API methods
 * check it and fall back to an empty collection, null or false. The listener fields are created
 * with the instance, so they already exist when the connector is built in onCreate.
 */
public class MainService extends Service {

    private static final Logger L = new Logger(MainService.class);

    /**
     * The same id is used for startForeground and for NotificationManager.notify, so each progress
     * update replaces the foreground notification instead of adding a second one.
     */
    private static final int FIRMWARE_NOTIFICATION_ID = 1;

    /**
     * This is passed as the last argument of every requestConfirmation call, next to the local
     * Bluetooth name and the persistent UUID.
     */
    private static final String APP_NAME = "Echo Utility";
      private static final String APP_UUID = "ba549b8b-f44b-4516-9aed-455b6ab9e1f6";

    //
    // App
    //
    private NotificationCompat.Builder mNotificationBuilder;

    /**
     * It is created in onCreate with mHardwareConnectorCallback and set to null in onDestroy after
     * shutdown(). Any method that dereferences it without a check must run between those two
     * points.
     */
    private HardwareConnector mHardwareConnector;
    /**
     * Chooses which advertised names onDeviceDiscovered auto-connects. false accepts "Echo" and
     * "Boise", true accepts only "HRM (Ver0.4)". EnableHRM changes it, and the change affects only
     * discoveries reported afterwards.
     */
    private boolean HREnabled = false;
    /**
     * Set to true when an "Echo" or "Boise" device is reported by discovery.
     */
    private boolean FoundDe   = false;
    /**
     * Becomes true when the EchoFitUserSettings capability is captured, and disconnectAll clears
     * it. onLoadComplete calls GetAllInformation only while it is true, and IsNewService exposes
     * it to clients.
     */
    private boolean IsOKP     = false;
    /**
     * Becomes true when the EchoFitAlarms capability is captured. onLoadComplete requests the
     * alarm list only while it is true.
     */
    private boolean IsOKA     = false;
    /**
     * Records which of the two accepted names the last auto-connected discovery had: true for
     * "Boise", false for "Echo".
     */
    private  boolean IsBoise = false;
    /**
     * onGetGoals sets it from the step goal (zero means true), and onGetUserProfile sets it to
     * true for a placeholder birth year. Because it holds whichever reply was processed last, a
     * goal reply with a non-zero step count can clear a true set by the profile reply.
     */
    private boolean IsSetupW = false;

    /**
     * It stays null until onNewCapabilityDetected reports EchoFitAlarms. SetAlarm and
     * GetAlarmSetting dereference it without a check, so they need that capability to have been
     * seen first.
     */
    private EchoFitAlarms AlarmSetting;
    /**
     * It stays null until onNewCapabilityDetected reports EchoFitUserSettings. The Set* and
     * GetAllInformation methods use it without a check, so clients should wait until
     * IsNewService() returns true.
     */
    private EchoFitUserSettings UserSetting;

    /**
     * Holds the alarms from the latest onGetAlarms reply, which clears it and refills it.
     * GetAlarmList copies from it, and the same list object is put into the INTENT_ON_ALARM
     * broadcast.
     */
    public ArrayList<EchoFitAlarms.Alarm> listObj = new ArrayList<EchoFitAlarms.Alarm>();

    //
    // Broadcast intents
    //
    public static final String INTENT_ON_ACCEPT = "INTENT_ON_ACCEPT";
    public static final String INTENT_ON_REJECT = "INTENT_ON_REJECT";
    /**
     * Two action strings differ from their constant names (this one and INTENT_ON_DEVICE_INFO).
     * Receivers must register with the constants, not with strings built from the names.
     */
    public static final String INTENT_ON_FOUND_ECHO = "INTENT_FOUND_ECHO";
    public static final String INTENT_ON_FOUND_HRM  = "INTENT_ON_FOUND_HRM";
    public static final String INTENT_ON_DEVICE_INFO = "INTENT_DEVICE_INFO";
    public static final String INTENT_ON_ALARM       = "INTENT_ON_ALARM";
    public static final String INTENT_ON_MOBILE      = "INTENT_ON_MOBILE";
    public static final String INTENT_ON_DIS_UNIT    = "INTENT_ON_DIS_UNIT";
    public static final String INTENT_ON_GOAL        = "INTENT_ON_GOAL";
    public static final String INTENT_ON_USERPROFILE = "INTENT_ON_USERPROFILE";
    public static final String INTENT_ON_CON_END  = "INTENT_ON_CON_END";
    public static final String INTENT_ON_OPTION  = "INTENT_ON_OPTION";
    public static final String INTENT_ON_INVERT  = "INTENT_ON_INVERT";


    //OTA
    public static final String INTENT_ON_SENSOR_CONNECTION_STATE_CHANGED = "INTENT_ON_SENSOR_CONNECTION_STATE_CHANGED";
    /**
     * The sensor-state and firmware broadcasts carry the device's serialized ConnectionParams
     * under the "ConnectionParams" extra, so a receiver can tell which sensor the event belongs
     * to.
     */
    public static final String INTENT_ON_SENSOR_FIRMWARE_UPGRADE_REQUIRED = "INTENT_ON_SENSOR_FIRMWARE_UPGRADE_REQUIRED";
    public static final String INTENT_ON_FIRMWARE_DOWNLOAD_PROGRESS_CHANGED = "INTENT_ON_FIRMWARE_DOWNLOAD_PROGRESS_CHANGED";
    public static final String INTENT_ON_FIRMWARE_FLASH_PROGRESS_CHANGED = "INTENT_ON_FIRMWARE_FLASH_PROGRESS_CHANGED";
    public static final String INTENT_ON_FIRMWARE_UPGRADE_FAILED = "INTENT_ON_FIRMWARE_UPGRADE_FAILED";

    //Spindown
    public static final String INTENT_ON_SPINDOWN_RESULT = "INTENT_ON_SPINDOWN_RESULT";


    //
    // Lifecycle
    //
    @Override
    public void onCreate() {
        super.onCreate();
        // Stops the paired-device poller before the connector exists, so no poll runs against a
        // connector that has not been created.
        mPoller1.stop();
        // Paired with ApiLogHelper.stop() at the end of onDestroy.
        ApiLogHelper.start(5000);
        L.i("onCreate");

        // The callback field is already initialized here because instance field initializers run
        // before onCreate. Connector events are therefore routed to it from the first one.
        mHardwareConnector = new HardwareConnector(this, mHardwareConnectorCallback);

        mHardwareConnector.setSampleTimerDataCheck(true);
    }

    @Override
    public void onDestroy() {
        L.i("onDestroy");


        super.onDestroy();
        // The pollers and discovery are stopped before shutdown(), so no poll or discovery
        // callback reaches a connector that is being torn down.
        mPoller1.stop();
        mHardwareConnector.stopDiscovery(NetworkType.UNSPECIFIED);

        mHardwareConnector.shutdown();
        // Clearing the field makes the null-checked App API methods return their empty fallbacks
        // after the service is destroyed.
        mHardwareConnector = null;

        ApiLogHelper.stop();
    }

    /**
     * Runs before onCreate, so the log level and the enabled features are already set through the
     * static Logger and Features classes when the HardwareConnector is constructed.
     */
    public MainService() {
        Logger.setLogLevel(2);

        Features.enable("f0ae64e8-8af0-4f79-871e-42e5f197777a");
        Features.enable("15088c8b-d717-4785-b98e-ef17b4c49be2");
        Features.enable("baf9943d-762d-41ef-af2b-ff94f1ef7ce8");
        Features.enable("261116d1-2edb-42a4-94aa-dfcf0326bf62");
    }

    /**
     * Picks the raw display configuration resource from the default locale's language code,
     * testing each language in turn and returning on the first match. For example, "de" returns
     * R.raw.de, "sv" returns R.raw.sv, and a language matching no branch, such as "ko", falls
     * through to R.raw.ben. onUserAccept calls it to choose the configuration loaded onto the
     * device.
     */
    private int GetLocalJsonID()
    {
        L.i("Lan="+Locale.getDefault().getLanguage());
        String lan = Locale.getDefault().getLanguage();
        int ID;
        if(lan.equals("en") || lan.equals("en_US"))//English
        {
            ID = R.raw.ben;
            return ID;
        }
        if(lan.equals("cs") || lan.equals("cs_CZ"))//Czech
        {
            ID =R.raw.cz;
            return ID;
        }
        if(lan.equals("da") || lan.equals("da_DK"))//Danish
        {
            ID =R.raw.da;
            return ID;
        }
        if(lan.equals("de") || lan.equals("de_AT") || lan.equals("de_AT_EURO") || lan.equals("de_DE_EURO"))//German
        {
            ID =R.raw.de;
            return ID;
        }
        if(lan.equals("es") || lan.equals("es_BO") || lan.equals("es_AR") || lan.equals("es_CL")
                || lan.equals("es_CO") || lan.equals("es_CR") || lan.equals("es_DO") || lan.equals("es_EC")
                || lan.equals("es_ES") || lan.equals("es_ES_EURO") || lan.equals("es_GT") || lan.equals("es_MX") )//Spanish
        {
            ID =R.raw.es;
            return ID;
        }
        if(lan.equals("fi") || lan.equals("fi_FI") || lan.equals("fi_FI_EURO"))//Finnish
        {
            ID =R.raw.fi;
            return ID;
        }
        if(lan.equals("fr") || lan.equals("fr_BE") || lan.equals("fr_BE_EURO") || lan.equals("fr_CA") || lan.equals("fr_CH")
                || lan.equals("fr_FR") || lan.equals("fr_FR_EURO") || lan.equals("fr_LU") || lan.equals("fr_LU_EURO"))//French
        {
            ID =R.raw.fr;
            return ID;
        }
        if(lan.equals("it") || lan.equals("it_CH") || lan.equals("it_IT") || lan.equals("it_IT") || lan.equals("it_IT_EURO"))//Italian
        {
            ID =R.raw.it;
            return ID;
        }
        if(lan.equals("ja") || lan.equals("ja_JP") )//Japanese
        {
            ID =R.raw.jp;
            return ID;
        }
        if(lan.equals("nl") || lan.equals("nl_BE") || lan.equals("nl_BE_EURO") || lan.equals("nl_NL") || lan.equals("nl_NL_EURO") )//Dutch
        {
            ID =R.raw.nl;
            return ID;
        }
        if(lan.equals("no") || lan.equals("no_NO") || lan.equals("no_NO_NY")  )//Norwegian
        {
            ID =R.raw.no;
            return ID;
        }
        if(lan.equals("pl") || lan.equals("pl_PL") )//Polish
        {
            ID =R.raw.pl;
            return ID;
        }
        if(lan.equals("pt") || lan.equals("pt_BR") || lan.equals("pt_PT") || lan.equals("pt_PT_EURO") )//Portuguese
        {
            ID =R.raw.pt;
            return ID;
        }
        if(lan.equals("sv") || lan.equals("sv_SE") )//Swedish
        {
            ID =R.raw.sv;
            return ID;
        }
        if(lan.equals("zh") || lan.equals("zh_TW") || lan.equals("zh_HK") )//Chinese
        {
            // Chinese is the only language split by country. Country "CN" gives R.raw.cs, and any
            // other country, or none, gives R.raw.ct.
            if(Locale.getDefault().getCountry().equals("CN"))
            {
                ID =R.raw.cs;
            }
            else
            {
                ID =R.raw.ct;
            }

            return ID;
        }
        else
        {
            // This fallback makes the method return a resource id for every locale, so the caller
            // never gets an unset id.
            ID =R.raw.ben;
            return ID;
        }

    }

    //
    // Binder
    //

    public class MainServiceBinder extends Binder {
        /**
         * Hands the running service instance to a client in the same process, which then calls the
         * public methods directly rather than through IPC.
         */
        public MainService getService() {
            return MainService.this;
        }
    }

    /**
     * One binder instance is created per service and returned to every onBind call.
     */
    private final IBinder mBinder = new MainServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        L.i("onBind", intent);
        return mBinder;
    }

    /**
     * The parameter shadows the listObj field, and the field is not updated here. The cached list
     * changes only when the next onGetAlarms reply arrives.
     */
    public void SetAlarm(ArrayList<EchoFitAlarms.Alarm> listObj)
    {
        AlarmSetting.sendSetAlarms(listObj);
    }
    /**
     * Appends the cached alarms to listShow without clearing it first. Passing a list that already
     * holds entries therefore produces duplicates. For example, calling it twice with the same
     * list and two cached alarms leaves four entries.
     */
    public void GetAlarmList(ArrayList<EchoFitAlarms.Alarm> listShow)
    {
        L.i("Call this");
        for(int i = 0; i<listObj.size(); i++)
        {

            listShow.add(listObj.get(i));
        }
    }
    /**
     * Builds the birth date with Calendar.set, which leaves the current time of day in place and
     * uses a zero-based month. newSex 0 maps to MALE and any other value to FEMALE. For example,
     * (1.76f, 75f, 0, 1970, 0, 1) sends a male profile born 1 January 1970, which matches the
     * placeholder values onGetUserProfile broadcasts.
     */
    public void SetUserProfile(float newHei, float newWei, int newSex, int newyr, int newMon, int newDay)
    {
        Calendar cal = Calendar.getInstance();
        cal.set(newyr, newMon, newDay);
        EchoFitUserSettings.UserProfile.BiologicalSex sx;
        if(newSex == 0)
        {
            sx = UserProfile.BiologicalSex.MALE;
        }
        else
        {
            sx = UserProfile.BiologicalSex.FEMALE;
        }
        UserProfile profile = new UserProfile(newHei, newWei, cal, sx);

        UserSetting.sendSetUserProfile(profile);

    }
    /**
     * true sends METRIC and false sends IMPERIAL. onGetDistanceMeasurementSystem broadcasts
     * dis_unit true for METRIC, so a value read from that broadcast can be sent back here
     * unchanged.
     */
    public void SetDistanceUnit(boolean english)
    {
        DistanceMeasurementSystem sys;

        if(english)
        {
            sys = DistanceMeasurementSystem.METRIC;
        }
        else
        {
            sys = DistanceMeasurementSystem.IMPERIAL;
        }
        UserSetting.sendSetDistanceMeasurementSystem(sys);
    }
    /**
     * The values are sent unchanged. Zero is not replaced by defaults here, unlike the
     * substitution onGetGoals applies when reading goals back.
     */
    public void SetUserGoal(int sp, int dist, int cals, float sleep)
    {
        Goals goal = new EchoFitUserSettings.Goals(sp, dist, cals, sleep);


        UserSetting.sendSetGoals(goal);
    }
    /**
     * Maps the flag to ENABLED or DISABLED. onGetMobileAlertsPreference maps the reply back the
     * same way, as the "Prefer" extra.
     */
    public void SetMobilePreference(boolean enable)
    {
        if(enable)
        {
            MobileAlertsPreference pref = MobileAlertsPreference.ENABLED;
            UserSetting.sendSetMobileAlertsPreference(pref);
        }
        else
        {
            MobileAlertsPreference pref = MobileAlertsPreference.DISABLED;
            UserSetting.sendSetMobileAlertsPreference(pref);
        }

    }

    public boolean IsBoise()
    {
      return IsBoise;
    }

    public boolean IsSetupWiz()
    {
        return IsSetupW;
    }
    /**
     * Reports whether the user-settings capability has been captured. It is not tied to the
     * connection state, except that disconnectAll resets it.
     */
    public boolean IsNewService()
    {
        return IsOKP;
    }
    /**
     * The device's answer arrives in mAlarmSetListener.onGetAlarms, which caches it and broadcasts
     * INTENT_ON_ALARM.
     */
    private void GetAlarmSetting()
    {
        AlarmSetting.sendGetAlarms();
    }
    /**
     * Sends get requests for goals, user profile and distance system, and only logs whether each
     * send returned true. Then it requests every DeviceInfo type, and finally, one second later,
     * the mobile alerts preference. The replies come back on mUserSetListener and
     * mDeviceInfoListener as broadcasts. The connection and DeviceInfo capability are used without
     * null checks, so a connected sensor with both capabilities is required.
     */
    public void GetAllInformation()
    {
        if(UserSetting.sendGetGoals())
        {
            L.e("Send Get successfully!!");
        }
        else
        {
            L.e("Send Get fail!!");
        }
        if(UserSetting.sendGetUserProfile())
        {
            L.e("Send Get successfully!!");
        }
        else
        {
            L.e("Send Get fail!!");
        }
        if(UserSetting.sendGetDistanceMeasurementSystem())
        {
            L.e("Send Get successfully!!");
        }
        else
        {
            L.e("Send Get fail!!");
        }
        SensorConnection myConn = getSensorConnection();
        DeviceInfo deviceInfo = (DeviceInfo) myConn.getCurrentCapability(CapabilityType.DeviceInfo);
        for (DeviceInfo.Type type : DeviceInfo.Type.values()) {
            // Send a read request. When it completes onDeviceInfo() will be called
            deviceInfo.sendReadDeviceInfo(type);
        }
        // new Handler() binds to the calling thread's Looper, which is the main thread when called
        // from the service callbacks. Calling it from a thread without a Looper throws.
        Handler pollingHandler = new Handler();
        pollingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
               if(UserSetting.sendGetMobileAlertsPreference())
                {
                    L.e("Send Get successfully!!");
                }
                else
                {
                    L.e("Send Get fail!!");
                }
            }
        }, 1000L);

    }
    //FirmwareUpgrade

    public void cancelFirmwareUpgrade(FirmwareUpgrade firmwareUpgrade) {

        // Also removes the foreground notification that startFirmwareForeground put up when the
        // upgrade started.
        firmwareUpgrade.cancelFirmwareUpgrade();
        stopForeground(true);
    }
    /**
     * Returns without sending anything when no sensor is connected or the sensor lacks the Rflkt
     * capability.
     */
    public void SetupOption(DisplayDateFormat sDateFormat, DisplayTimeFormat sTimeFormat, DisplayDayOfWeek sDayWeek, DisplayWatchFaceStyle sWatchfaceStyle)
    {
        SensorConnection myConn = getSensorConnection();
        if (myConn == null) return;

        Rflkt rflktCap = (Rflkt) myConn.getCurrentCapability(CapabilityType.Rflkt);
        if (rflktCap == null) return;

        rflktCap.sendSetDisplayOptions(sDateFormat,sTimeFormat, sDayWeek, sWatchfaceStyle);


    }

    public void SetupDisplayInvert(boolean colorInverted)
    {
        SensorConnection myConn = getSensorConnection();
        if (myConn == null) return;

        Rflkt rflktCap = (Rflkt) myConn.getCurrentCapability(CapabilityType.Rflkt);
        if (rflktCap == null) return;

        rflktCap.sendSetColorInverted(colorInverted);


    }

    //
    // App API
    //

    public void disconnectAll() {

        // IsOKP is cleared even when the connector is null, so IsNewService reports false after
        // any call.
        if (mHardwareConnector != null) {
            mHardwareConnector.disconnectAllSensors();
        }
        IsOKP = false;
    }


    /**
     * Returns an empty list instead of null when there is no connector, so callers can iterate the
     * result directly.
     */
    public Collection<ConnectionParams> getDiscoveredConnectionParams() {
        return mHardwareConnector != null ? mHardwareConnector.getDiscoveredConnectionParams(NetworkType.UNSPECIFIED, SensorType.NONE) : new ArrayList<ConnectionParams>();
    }

    public HardwareConnector getHardwareConnector() {
        return mHardwareConnector;
    }

    /**
     * Returns the first connection the connector lists, of any sensor type, or null when there is
     * none. Everything in this class that works with "the" connection goes through this, so with
     * several connections the connector's iteration order decides which one is used.
     */
    public SensorConnection getSensorConnection() {
        Collection<SensorConnection> connlist = getSensorConnections();
        SensorConnection OnlyOne= null;
        if(connlist.size()>0)
        {
            L.i("Got connection");
            OnlyOne = connlist.iterator().next();
        }
        else
        {
            L.i("Lost connection");
            OnlyOne = null;
        }
       return OnlyOne;
    }

    public SensorConnection getSensorConnection(ConnectionParams cp) {
        return mHardwareConnector != null ? mHardwareConnector.getSensorConnection(cp) : null;
    }

    public Collection<SensorConnection> getSensorConnections() {
        return mHardwareConnector != null ? mHardwareConnector.getSensorConnections(SensorType.NONE) : new ArrayList<SensorConnection>();
    }

    public boolean isDiscovering() {
        return mHardwareConnector != null ? mHardwareConnector.isDiscovering(NetworkType.UNSPECIFIED) : false;
    }

    /**
     * Registers mSensorConnectionListener on every connection it requests, so the state changes
     * and capability discoveries of auto-connected devices all reach the handlers below.
     */
    public SensorConnection requestSensorConnection(ConnectionParams cp) {
        return mHardwareConnector != null ? mHardwareConnector.requestSensorConnection(cp, mSensorConnectionListener) : null;
    }

    /**
     * Searches all sensor types on any network. Results arrive on mDiscoveryListener, which
     * decides whether to auto-connect.
     */
    public DiscoveryResult startDiscovery() {
        return mHardwareConnector != null ? mHardwareConnector.startDiscovery(SensorType.NONE, NetworkType.UNSPECIFIED, mDiscoveryListener) : null;
    }

    /**
     * The connection is cast to BikePowerConnection, so passing another connection type throws
     * ClassCastException. The result arrives in mBikeTrainerListener.onSpindownComplete, which
     * broadcasts INTENT_ON_SPINDOWN_RESULT.
     */
    public boolean startSpindown(SensorConnection mSeCon)
    {
        BikePowerConnection _mBikePowerConnection = (BikePowerConnection)mSeCon;
        return _mBikePowerConnection.trainerInitSpindown();
    }

    public void stopDiscovery() {
        if (mHardwareConnector != null) {
            mHardwareConnector.stopDiscovery(NetworkType.UNSPECIFIED);
        }
    }

    public void EnableHRM(boolean enable)
    {
        HREnabled = enable;
    }

    //
    // HardwareConnectorListener
    //
    private final HardwareConnector.Callback mHardwareConnectorCallback = new HardwareConnector.Callback() {

        @Override
        public void connectedSensor(SensorConnection sensorConnection) {



            // Connector-level callbacks only log, apart from onFirmwareUpdateRequired.
            // Per-connection state is handled by mSensorConnectionListener instead.
            L.i("mHardwareConnectorCallback connectedSensor", sensorConnection);



        }

        @Override
        public void connectorStateChanged(NetworkType networkType,
                                          HardwareConnectorState hardwareConnectorState) {

            L.i("mHardwareConnectorCallback connectorStateChanged", networkType, hardwareConnectorState);


        }

        @Override
        public void disconnectedSensor(SensorConnection sensorConnection) {

            L.i("mHardwareConnectorCallback disconnectedSensor", sensorConnection);


        }

        @Override
        public void hasData() {

        }

        @Override
        public void onFirmwareUpdateRequired(
                final SensorConnection sensorConnection,
                String currentVersion,
                String recommendedVersion) {

            // The broadcast is sent only when the sensor exposes the FirmwareUpgrade capability.
            // The current and recommended versions are logged but not put into the intent.
            final FirmwareUpgrade firmware = (FirmwareUpgrade) sensorConnection.getCurrentCapability(CapabilityType.FirmwareUpgrade);

            if (firmware != null) {

                L.i("mHardwareConnectorCallback onFirmwareUpdateRequired", currentVersion, recommendedVersion, firmware.getFirmwareDescription(recommendedVersion));


                Intent intent = new Intent(MainService.INTENT_ON_SENSOR_FIRMWARE_UPGRADE_REQUIRED);
                intent.putExtra("ConnectionParams", sensorConnection.getConnectionParams().serialize());
                sendIntent(intent);
            }
        }

    };

    //
    // DiscoveryListener
    //
    private final DiscoveryListener mDiscoveryListener = new DiscoveryListener() {

        @Override
        public void onDeviceDiscovered(ConnectionParams cp) {


            L.i("mDiscoveryListener onDeviceDiscovered", cp);


            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            // If there are paired devices
            if (pairedDevices.size() > 0) {
                // Loop through paired devices
                for (BluetoothDevice de : pairedDevices) {

                    if("Boise".equals(de.getName()))
                    {

                    }
                }
            }

            // Names are matched exactly and case-sensitively. When getSensorConnection(cp) is
            // non-null the device is already connected or requested, so repeated reports do
            // nothing. For example, "Echo" reported twice leads to one request and one
            // INTENT_ON_FOUND_ECHO broadcast: the second report finds the existing connection.
            if(!HREnabled)
            {
                if(cp.getName().equals("Echo"))
                {
                    L.i("Found Echo^^");
                    FoundDe = true;
                    IsBoise = false;
                    SensorConnection mSeCon = getSensorConnection(cp);
                    if(mSeCon == null)
                    {
                        L.i("Send Intent to auto connect");
                        requestSensorConnection(cp);
                        Intent intent = new Intent(MainService.INTENT_ON_FOUND_ECHO);
                        sendIntent(intent);
                    }
                }
                else if(cp.getName().equals("Boise")) {
                    L.i("Found Echo^^");
                    FoundDe = true;
                    // This is the same path as "Echo", except that IsBoise is set to true. Both
                    // paths broadcast INTENT_ON_FOUND_ECHO.
                    IsBoise = true;
                    SensorConnection mSeCon = getSensorConnection(cp);
                    if (mSeCon == null) {
                        L.i("Send Intent to auto connect");
                        requestSensorConnection(cp);
                        Intent intent = new Intent(MainService.INTENT_ON_FOUND_ECHO);
                        sendIntent(intent);
                    }
                }
            }
            else
            {
                // In heart-rate mode, "Echo" and "Boise" are ignored and only this exact name is
                // connected, followed by INTENT_ON_FOUND_HRM.
                if(cp.getName().equals("HRM (Ver0.4)"))
                {
                    L.i("Found HRM^^");
                    SensorConnection mSeCon = getSensorConnection(cp);
                    if(mSeCon == null)
                    {
                        L.i("Send Intent to auto connect");
                        requestSensorConnection(cp);
                        Intent intent = new Intent(MainService.INTENT_ON_FOUND_HRM);
                        sendIntent(intent);
                    }
                }
            }

        }

        // Requests a connection to the lost device, whatever its name and whatever HREnabled is
        // set to.
        @Override
        public void onDiscoveredDeviceLost(ConnectionParams connectionParams) {

            L.i("mDiscoveryListener onDiscoveredDeviceLost", connectionParams);

            requestSensorConnection(connectionParams);
        }

        @Override
        public void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams, int rssi) {

            L.v("mDiscoveryListener onDiscoveredDeviceRssiChanged", connectionParams, rssi);


        }

    };

    //
    // SensorConnectionListener
    //
    private final SensorConnection.Listener mSensorConnectionListener = new SensorConnection.Listener() {

        @Override
        public void onNewCapabilityDetected(SensorConnection sensorConnection, CapabilityType capabilityType) {

            // The three checks are independent and run in whatever order the capabilities are
            // reported. Each stores its capability and attaches the matching listener before any
            // request is made through it.
            L.i("mSensorConnectionListener onNewCapabilityDetected", capabilityType);



            if(capabilityType == CapabilityType.DeviceInfo)
            {
                DeviceInfo deviceInfo = (DeviceInfo) sensorConnection.getCurrentCapability(CapabilityType.DeviceInfo);
                deviceInfo.addListener(mDeviceInfoListener);
            }
            if(capabilityType == CapabilityType.EchoFitUserSettings)
            {

                UserSetting = (EchoFitUserSettings)sensorConnection.getCurrentCapability(CapabilityType.EchoFitUserSettings);
                UserSetting.addListener(mUserSetListener);
                L.i("Get the USerProfile cap");
                // From here on, IsNewService returns true and the UserSetting-based methods have a
                // capability to send through.
                IsOKP =true;
            }
            if(capabilityType == CapabilityType.EchoFitAlarms)
            {


                AlarmSetting = (EchoFitAlarms)sensorConnection.getCurrentCapability(CapabilityType.EchoFitAlarms);
                AlarmSetting.addListener(mAlarmSetListener);
                IsOKA = true;
            }
        }

        @Override
        public void onSensorConnectionError(SensorConnection sensorConnection, SensorConnectionError sensorConnectionError) {


            // Connection errors are only logged. Recovery happens through
            // onSensorConnectionStateChanged or a failed confirmation.
            L.e("mSensorConnectionListener: connectorStateChanged", sensorConnection, sensorConnectionError);


        }

        @Override
        public void onSensorConnectionStateChanged(SensorConnection sensorConnection, SensorConnectionState sensorConnectionState) {


            L.i("mSensorConnectionListener onSensorConnectionStateChanged", sensorConnection, sensorConnectionState);


            // Every state change is broadcast, connected or not, before any listener is attached
            // or detached.
            Intent intent = new Intent(MainService.INTENT_ON_SENSOR_CONNECTION_STATE_CHANGED);
            intent.putExtra("ConnectionParams", sensorConnection.getConnectionParams().serialize());
            sendIntent(intent);

            // The trainer listener follows the reported state being CONNECTED, while the Rflkt
            // listener below follows isConnected(). Both are removed on any other state, and the
            // time poller stops with the Rflkt listener.
            BikeTrainer trainerCap = (BikeTrainer) sensorConnection.getCurrentCapability(CapabilityType.BikeTrainer);
            if (trainerCap != null) {
                if (sensorConnectionState == SensorConnectionState.CONNECTED) {
                    trainerCap.addListener(mBikeTrainerListener);


                }
                else {
                    trainerCap.removeListener(mBikeTrainerListener);
                }
            }
            Rflkt rflktCap = (Rflkt) sensorConnection.getCurrentCapability(CapabilityType.Rflkt);
            if (rflktCap != null) {
                if (sensorConnection.isConnected()) {
                    rflktCap.addListener(mRflktListener);

                }
                else
                {
                    rflktCap.removeListener(mRflktListener);
                    mRflktUpdatePoller.stop();
                }
            }

            // Ask the device to confirm the connection
            if (sensorConnection.isConnected()) {
                // Once a sensor connects, discovery stops, so no further devices are
                // auto-connected while this one is in use.
                if (isDiscovering()) stopDiscovery();

                boolean okToSend = true;

                final FirmwareUpgrade firmware = (FirmwareUpgrade) sensorConnection.getCurrentCapability(CapabilityType.FirmwareUpgrade);
                // No confirmation is requested while a firmware upgrade is running on this
                // connection, since that would start the display setup path in onUserAccept.
                if (firmware != null && firmware.isFirmwareUpgradeInProgress()) {
                    okToSend = false;
                }

                if (okToSend) {
                    ConfirmConnection cc = (ConfirmConnection) sensorConnection.getCurrentCapability(CapabilityType.ConfirmConnection);
                    if (cc != null) {
                        String appDescription = getLocalBluetoothName();
                        // The description is the phone's Bluetooth name, and the UUID comes from
                        // SharedPreferences. The same UUID is therefore sent on every confirmation
                        // from this installation, across restarts.
                        UUID appUuid = getPersistentAppUuid();
                        cc.addListener(mConnectionControlListener);
                        cc.requestConfirmation(Role.ADMIN, appDescription, appUuid, APP_NAME);

                    }
                } else {
                    L.w("Cannot send display config while firmware upgrade is in progress");
                }
            }
        }

    };

    //
    // Poller
    //


    private final Poller mRflktUpdatePoller = new Poller(1000) {

        // Started by onUserAccept after loadConfig, and stopped on disconnect and before a
        // firmware upgrade. Each poll writes the current time into the "TIME.value" element inside
        // a beginUpdates/endUpdates pair. It skips the write when nothing is connected, when there
        // is no configuration, or while a configuration is still loading.
        @Override
        protected void onPoll() {
            SensorConnection sensorConnection = getSensorConnection();
            if (sensorConnection == null ||
                    !sensorConnection.isConnected()) return;

            Rflkt rflktCap = (Rflkt) sensorConnection.getCurrentCapability(CapabilityType.Rflkt);
            if (rflktCap == null) return;

            if (rflktCap.getDisplayConfiguration() != null && !rflktCap.isLoading()) // Don't touch device until load complete
            {

                rflktCap.beginUpdates();


                // Locale.US keeps the digits ASCII whatever the phone's locale, and HH gives
                // 24-hour time. For example, 2:05:09 pm is written as "14:05:09".
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
                String timeString = formatter.format(new Date());

                rflktCap.setValue("TIME.value", timeString);

                rflktCap.endUpdates();
            }
        }

    };


    /**
     * Constructed with 3000. Each poll looks for a bonded device named "Boise" and, if one exists,
     * requests confirmation on the current connection through the same firmware check used in
     * onSensorConnectionStateChanged. It keeps polling until a confirmation request is sent or
     * until onUserAccept, onCreate or onDestroy stops it.
     */
    private final Poller mPoller1 = new Poller(3000) {
        @Override
        protected void onPoll() {
            L.i("PPPPPP already.");
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            // If there are paired devices
            if (pairedDevices.size() > 0) {
                // Loop through paired devices
                for (BluetoothDevice de : pairedDevices) {

                    if("Boise".equals(de.getName())){
                        L.i("Paired already.");
                        SensorConnection sensorConnection = getSensorConnection();
                        boolean okToSend = true;
                        final FirmwareUpgrade firmware = (FirmwareUpgrade) sensorConnection.getCurrentCapability(CapabilityType.FirmwareUpgrade);
                        if (firmware != null && firmware.isFirmwareUpgradeInProgress()) {
                            okToSend = false;
                        }
                        if (okToSend) {
                            L.i("OKToSend");
                            ConfirmConnection cc = (ConfirmConnection) sensorConnection.getCurrentCapability(CapabilityType.ConfirmConnection);
                            if (cc != null)
                            {
                                String appDescription = getLocalBluetoothName();
                                UUID appUuid = getPersistentAppUuid();
                                cc.addListener(mConnectionControlListener);
                                cc.requestConfirmation(Role.ADMIN, appDescription, appUuid, APP_NAME);
                                // Stops only after the request is sent. When the connection has no
                                // ConfirmConnection capability, the poller keeps running and tries
                                // again on the next poll.
                                mPoller1.stop();
                            }
                        }
                        else
                        {
                            L.w("Cannot send display config while firmware upgrade is in progress");
                        }
                    }

                }
            }

        }
    };


    //
    // Rflkt ConnectionControl
    //

    private final ConfirmConnection.Listener mConnectionControlListener = new ConfirmConnection.Listener() {






        // FAILED drops every connection and restarts discovery, which leads back to the
        // auto-connect path in onDeviceDiscovered. ACCEPTED and REJECTED are forwarded to the UI,
        // each with the extra "GoPer" set to 1.
        @Override
        public void onConfirmationProcedureStateChange(ConfirmConnection.State state, ConfirmConnection.Error error) {
            L.i("mConnectionControlListener onConfirmationProcedureStateChange", state, error);

            if(state == ConfirmConnection.State.FAILED)
            {
                disconnectAll();
                startDiscovery();
            }
            if(state == ConfirmConnection.State.ACCEPTED)
            {
                Intent gogo = new Intent(INTENT_ON_ACCEPT);
                gogo.putExtra("GoPer", 1);
                sendIntent(gogo);
            }
            if(state == ConfirmConnection.State.REJECTED)
            {
                Intent gogo = new Intent(INTENT_ON_REJECT);
                gogo.putExtra("GoPer", 1);
                sendIntent(gogo);
            }
        }

        // Runs after the user accepts on the device. It stops the pairing poller, chooses a
        // display configuration from the product type, sends the date, loads the configuration and
        // starts the clock poller. Afterwards it detaches this listener from the connection's
        // ConfirmConnection capability, whether or not a configuration was sent.
        @Override
        public void onUserAccept() {

            L.i("mConnectionControlListener onUserAccept");
            mPoller1.stop();
            int Lo_ID = GetLocalJsonID();
            SensorConnection myConn = getSensorConnection();
            if (myConn != null) {
                Rflkt rflktCap = (Rflkt) myConn.getCurrentCapability(CapabilityType.Rflkt);
                if (rflktCap != null) {
                    DisplayConfiguration dc = null;

                    // The product type is resolved from the connected device's name. The two RFLKT
                    // product types get the fixed simple configuration, and the other two
                    // recognised types load the locale resource from GetLocalJsonID. For example,
                    // with French as the phone language they load R.raw.fr.
                    ProductType type = ProductType.fromName(myConn.getDeviceName());

                    if (type == ProductType.WAHOO_RFLKT ||
                            type == ProductType.WAHOO_RFLKT_PLUS) {
                        dc = DisplayConfiguration.fromRawResource(getResources(), R.raw.display_cfg_simple_rflkt);
                    }else if (type == ProductType.MAGELLAN_ECHO) {
                        dc = DisplayConfiguration.fromRawResource(getResources(), Lo_ID);
                        L.i(dc.toJsonStr());
                    }
                    else if(type == ProductType.MAGELLAN_BOISE)
                    {
                        dc = DisplayConfiguration.fromRawResource(getResources(), Lo_ID);
                         L.i(dc.toJsonStr());
                    } else {

                        L.e("mConnectionControlListener onUserAccept cannot send display config to unknown device", myConn.getDeviceName());

                    }

                    // dc stays null for unknown product types, so nothing is sent to the device
                    // and the clock poller is not started.
                    if (dc != null) {

                        // The date is sent before the configuration load. The poller then waits on
                        // isLoading(), so the first time write happens after the load finishes.
                        rflktCap.sendSetDate(Calendar.getInstance());
                        rflktCap.loadConfig(dc);

                        mRflktUpdatePoller.start();
                    }


                }
                else {
                    L.e("mConnectionControlListener onUserAccept rflkt capability not supported");
                }
            }
            else {
                L.e("mConnectionControlListener onUserAccept sensorConnection is null");
            }


            // Looked up again from myConn, so nothing is removed when there is no connection.
            ConfirmConnection connectionControl = myConn != null ? (ConfirmConnection)  myConn.getCurrentCapability(CapabilityType.ConfirmConnection) : null;
            if (connectionControl != null) {

                connectionControl.removeListener(mConnectionControlListener);
            }
        }


    };


    //
    // BikeTrainerListener
    //

    private final BikeTrainer.Listener mBikeTrainerListener = new BikeTrainer.Listener() {

        @Override
        public void onTestOpticalResponse(boolean success) {

        }

        @Override
        public void onSpindownStarted() {

        }

        @Override
        public void onSpindownComplete(BikeTrainer.SpinDownResult result) {

            L.i("mBikeTrainerDelegate didReceiveTrainerSpindownResult");



            // The spindown result's time, temperature and offset are sent unchanged as three
            // extras. The other trainer callbacks do nothing.
            Intent in = new Intent(MainService.INTENT_ON_SPINDOWN_RESULT);
            in.putExtra("spindownTime",result.getTime());
            in.putExtra("spindownTemperature",result.getTemp());
            in.putExtra("spindownOffset",result.getOffset());
            sendIntent(in);

        }

        @Override
        public void onSpindownFailed() {

        }

        @Override
        public void onSetWheelCircumferenceResponse(boolean success) {

        }

        @Override
        public void onSetSimModeWindSpeedResponse(boolean success) {

        }

        @Override
        public void onSetSimModeWindResistanceResponse(boolean success) {

        }

        @Override
        public void onSetSimModeRollingResistanceResponse(boolean success) {

        }

        @Override
        public void onSetSimModeGradeResponse(boolean success) {

        }

        @Override
        public void onSetBikeTrainerModeResponse(boolean success, BikeTrainerMode mode) {

        }

        @Override
        public void onGetTemperatureResponse(boolean success, int temperature) {

        }

        @Override
        public void onGetDeviceInfoResponse(boolean success, BikeTrainer.DeviceInfo deviceInfo) {

        }

        @Override
        public void onGetDeviceCapabilitiesResponse (boolean success, int deviceCapabilities){

        }

        @Override
        public void onGetCalibrationInfoResponse(boolean success, BikeTrainer.CalibrationInfo calibInfo) {

        }

        @Override
        public void onGetBikeTrainerModeResponse(boolean success, BikeTrainer.BikeTrainerMode mode) {

        }

        @Override
        public void onGetAccelerometerInfoResponse(boolean success, BikeTrainer.AccelerometerInfo accelInfo) {

        }
    };

    //
    // RflktListener
    //


    private final Rflkt.Listener mRflktListener = new Rflkt.Listener() {

        // The end of the setup chain. It turns on sleep-on-disconnect (upgradeFirmware turns it
        // off), tells the UI the connection is ready with INTENT_ON_CON_END and "Received" set to
        // 1, and then reads settings and alarms, each only if its capability was captured.
        @Override
        public void onLoadComplete() {

            L.i("Load complete^^");

            SensorConnection mSeCon = getSensorConnection();
            if(mSeCon != null) {
                if (mSeCon.isConnected()) {
                    Rflkt rflktCap = (Rflkt) mSeCon.getCurrentCapability(CapabilityType.Rflkt);
                    if (rflktCap != null) {
                        rflktCap.sendSetSleepOnDisconnect(true);
                    }

                }
            }
            Intent intent = new Intent(MainService.INTENT_ON_CON_END);
            intent.putExtra("Received", 1);
            sendIntent(intent);
            if(IsOKP)
            {
                GetAllInformation();
            }
            if(IsOKA)
            {
                GetAlarmSetting();
            }


        }

        @Override
        public void onLoadProgressChanged(int percentComplete) {

            L.i("Progress change^^");
        }

        @Override
        public void onLoadFailed(LoadConfigResult loadConfigResult) {


        }

        @Override
        public void onButtonPressed(DisplayButtonPosition button, Rflkt.ButtonPressType pressType) {


        }

        @Override
        public void onButtonStateChanged(DisplayButtonPosition button, boolean isPressed) {


        }

        @Override
        public void onBacklightPercentReceived(int percent) {

        }

        // Converts the enum values to integers for the UI. DateFormat 0 to 2 cover the three
        // listed formats and 3 covers any other. TimeFormat is 0 for twelve-hour and 1 otherwise.
        // WatchFace is 0 for analog, 1 for digital and 2 otherwise. For example, DD_MM_YYYY,
        // TWELVE_HOUR, MONDAY and DIGITAL give 2, 0, 1 and 1.
        @Override
        public void onDisplayOptionsReceived(DisplayDateFormat dateFormat, DisplayTimeFormat timeFormat, DisplayDayOfWeek dayOfWeek, DisplayWatchFaceStyle watchFaceStyle) {
            L.i("Receive the DisplayOptions");

            Intent intent = new Intent(MainService.INTENT_ON_OPTION);

            if(dateFormat == DisplayDateFormat.YYYY_MM_DD)
            {
                intent.putExtra("DateFormat", 0);
            }
            else if(dateFormat == DisplayDateFormat.MM_DD_YYYY)
            {
                intent.putExtra("DateFormat", 1);
            }
            else if(dateFormat == DisplayDateFormat.DD_MM_YYYY)
            {
                intent.putExtra("DateFormat", 2);
            }
            else
            {
                intent.putExtra("DateFormat", 3);
            }

            if(timeFormat == DisplayTimeFormat.TWELVE_HOUR)
            {
                intent.putExtra("TimeFormat", 0);
            }
            else
            {
                intent.putExtra("TimeFormat", 1);
            }

            // Only SUNDAY and MONDAY set StartDay. For any other value the extra is absent and
            // receivers get their own default.
            if(dayOfWeek == DisplayDayOfWeek.SUNDAY)
            {
                intent.putExtra("StartDay", 0);
            }
            else if(dayOfWeek == DisplayDayOfWeek.MONDAY)
            {
                intent.putExtra("StartDay", 1);
            }

            if(watchFaceStyle == DisplayWatchFaceStyle.ANALOG)
            {
                intent.putExtra("WatchFace", 0);
            }
            else if(watchFaceStyle == DisplayWatchFaceStyle.DIGITAL)
            {
                intent.putExtra("WatchFace", 1);
            }
            else
            {
                intent.putExtra("WatchFace", 2);
            }

            sendIntent(intent);

        }

        @Override
        public void onDateReceived(Calendar calendar) {


        }

        @Override
        public void onPageIndexReceived(int pageIndex) {

        }

        @Override
        public void onAutoPageScrollRecieved() {

        }

        @Override
        public void onColorInvertedReceived(boolean inverted) {
            L.i("invert="+inverted);
            Intent intent = new Intent(MainService.INTENT_ON_INVERT);
            intent.putExtra("Invert", inverted);
            sendIntent(intent);

        }

        @Override
        public void onSleepOnDisconnectReceived(boolean sleepOnDisconnect) {

        }

        @Override
        public void onConfigVersionsReceived(int[] configVersions) {

        }

    };

    //
    //DeviceInfoListener
    //

    private DeviceInfo.Listener mDeviceInfoListener = new DeviceInfo.Listener() {

        // The intent is built for every reply, but only the device name, serial number and
        // firmware revision are broadcast, tagged with Type_Info "1", "2" or "3" as strings, not
        // integers.
        @Override
        public void onDeviceInfo(DeviceInfo.Type type, String value) {

            L.i("mDeviceInfoListener onDeviceInfo", type, value);

            Intent intent = new Intent(MainService.INTENT_ON_DEVICE_INFO);

            if (type == DeviceInfo.Type.DEVICE_NAME)
            {

                intent.putExtra("Type_Info", "1");
                // Any name containing "Boise" is reported to the UI as "Echo Fit", and other names
                // pass through as they are.
                if(value.contains("Boise"))
                {
                    intent.putExtra("DEVICE NAME", "Echo Fit");
                }
                else
                {
                    intent.putExtra("DEVICE NAME", value);
                }

                sendIntent(intent);
            }
            else if (type == DeviceInfo.Type.SERIAL_NUMBER)
            {

                intent.putExtra("Type_Info", "2");
                intent.putExtra("SERIAL_NUM", value);
                sendIntent(intent);
            }
            else if (type == DeviceInfo.Type.FIRMWARE_REVISION)
            {

                intent.putExtra("Type_Info", "3");
                // The firmware revision is prefixed with "4.". For example, a reported value "2.7"
                // is broadcast as "4.2.7".
                intent.putExtra("SOFT_VER", "4."+value);
                sendIntent(intent);
            }
        }
    };

    /**
     * Only onGetAlarms acts. The set and failure callbacks are empty, so a failed alarm request
     * produces no broadcast.
     */
    private final EchoFitAlarms.Listener mAlarmSetListener = new EchoFitAlarms.Listener() {



        @Override
        public void onGetAlarms(List<Alarm> alarms, int i) {

            // Clearing before copying makes the cache mirror the latest reply. For example, a
            // reply of three alarms after an earlier reply of five leaves three, not eight. The
            // int argument is not used.
            if(listObj != null) {listObj.clear();}
            for(int j = 0; j<alarms.size();j++)
            {
                listObj.add(alarms.get(j));
            }
            Intent intent = new Intent(MainService.INTENT_ON_ALARM);
            // MaxCount is the reply size, which equals the number of entries in the "Alarm" extra
            // just filled.
            intent.putExtra("Alarm", listObj);
            intent.putExtra("MaxCount", alarms.size());
            sendIntent(intent);
            L.i("Send Alarms!!!");

        }

        @Override
        public void onSetAlarms(EchoFitResult echoFitResult) {

        }

        @Override
        public void onGetAlarmsFailed() {

        }
    };

    private final EchoFitUserSettings.Listener mUserSetListener = new EchoFitUserSettings.Listener() {
        @Override
        public void onGetUserProfile(UserProfile userProfile) {

            // In the placeholder case the UI receives fixed defaults of 1.76 m, 75 kg, sex 0, and
            // 1 January 1970 with a zero-based month, instead of the device's values.
            Intent intent = new Intent(MainService.INTENT_ON_USERPROFILE);

            // These birth years mean the profile was never set up
            if(userProfile.getDateOfBirth().get(Calendar.YEAR) == 1910 || userProfile.getDateOfBirth().get(Calendar.YEAR) == 2047 || userProfile.getDateOfBirth().get(Calendar.YEAR) == 0) {
                // IsSetupW is also set by onGetGoals (a zero step goal), whose reply comes first.
                IsSetupW = true;
                intent.putExtra("u_height", 1.76f);
                intent.putExtra("u_weight", 75f);
                intent.putExtra("sex", 0);
                intent.putExtra("u_year", 1970);
                intent.putExtra("u_month", 0);
                intent.putExtra("u_day", 1);
                L.i("Got default value");
            }
            else
            {
                // Sex is 0 for MALE and 1 for anything else, which is the encoding SetUserProfile
                // accepts back.
                intent.putExtra("u_height", userProfile.getHeightMetres());
                intent.putExtra("u_weight", userProfile.getWeightKg());
                UserProfile.BiologicalSex s = userProfile.getBiologicalSex();

                if (s == UserProfile.BiologicalSex.MALE) {
                    intent.putExtra("sex", 0);
                } else {
                    intent.putExtra("sex", 1);
                }
                // The month is Calendar.MONTH, which is zero-based. For example, March arrives as
                // 2, and passing it back to SetUserProfile gives March again through Calendar.set.
                intent.putExtra("u_year", userProfile.getDateOfBirth().get(Calendar.YEAR));
                intent.putExtra("u_month", userProfile.getDateOfBirth().get(Calendar.MONTH));
                intent.putExtra("u_day", userProfile.getDateOfBirth().get(Calendar.DAY_OF_MONTH));
            }
            sendIntent(intent);
        }

        @Override
        public void onSetUserProfile(EchoFitResult echoFitResult) {

        }

        // A zero goal is treated as unset and replaced by a default: 10000 steps, 10000 for
        // distance, 2000 calories and 8 hours of sleep. Only the step goal decides IsSetupW, in
        // both directions.
        @Override
        public void onGetGoals(Goals goals) {

            Intent intent = new Intent(MainService.INTENT_ON_GOAL);
            if(goals.getDailySteps() == 0)
            {
                IsSetupW = true;
                intent.putExtra("step_goal", 10000);
            }
            else
            {
                IsSetupW = false;
                intent.putExtra("step_goal", goals.getDailySteps());
            }
            if(goals.getDailyDistanceMetres() == 0)
            {
                intent.putExtra("distance_goal", 10000);
            }
            else
            {
                intent.putExtra("distance_goal", goals.getDailyDistanceMetres());
            }
            if(goals.getDailyCalories() == 0)
            {
                // Receivers must read this extra with the key exactly as written here.
                intent.putExtra("Calroies_goal", 2000);
            }
            else
            {
                intent.putExtra("Calroies_goal", goals.getDailyCalories());
            }
            if(goals.getDailySleepHours() == 0)
            {
                intent.putExtra("sleep_goal", 8f);
            }
            else
            {
                intent.putExtra("sleep_goal", goals.getDailySleepHours());
            }
            sendIntent(intent);

        }

        @Override
        public void onSetGoals(EchoFitResult echoFitResult) {

        }

        // Only the single preference value is used, and the EnumSet argument is ignored. ENABLED
        // gives "Prefer" true, and anything else gives false.
        @Override
        public void onGetMobileAlertsPreference(MobileAlertsPreference alertsPreference, EnumSet<MobileAlertsPreference> set) {

            L.e("Get the info from Mobile!!");
            boolean result;
            if(alertsPreference == MobileAlertsPreference.ENABLED)
            {
                result = true;
            }
            else
            {
                result = false;
            }
            Intent intent = new Intent(MainService.INTENT_ON_MOBILE);
            intent.putExtra("Prefer", result);
            sendIntent(intent);

        }

        @Override
        public void onSetMobileAlertsPreference(EchoFitResult echoFitResult) {

        }

        // METRIC is broadcast as dis_unit true and anything else as false, which mirrors the
        // mapping in SetDistanceUnit.
        @Override
        public void onGetDistanceMeasurementSystem(DistanceMeasurementSystem distanceMeasurementSystem) {


            boolean unit = false;

            if(distanceMeasurementSystem == DistanceMeasurementSystem.METRIC)
            {
                unit = true;
            }
            else
            {
                unit = false;
            }
            Intent intent = new Intent(MainService.INTENT_ON_DIS_UNIT);
            intent.putExtra("dis_unit", unit);
            sendIntent(intent);

        }

        @Override
        public void onSetDistanceMeasurementSystem(EchoFitResult echoFitResult) {

        }

        @Override
        public void onGetDistanceMeasurementSystemFailed() {

        }

        @Override
        public void onGetGoalsFailed() {

        }

        @Override
        public void onGetMobileAlertsPreferenceFailed() {

        }

        @Override
        public void onGetUserProfileFailed() {

        }
    };

    /**
     * Every broadcast in this class goes through here. LocalBroadcastManager delivers only to
     * receivers registered in this app's process, not to other apps.
     */
    protected void sendIntent(Intent intent) {

        LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(this);
        lbManager.sendBroadcast(intent);
    }

    /**
     * Does nothing until startFirmwareForeground has created the builder, so progress reported
     * before that point only reaches the broadcasts. The progress maximum is fixed at 100, so the
     * percent value is used directly.
     */
    protected void updateFirmwareNotification(CharSequence text, int progressPercent) {

        if (mNotificationBuilder != null) {

            mNotificationBuilder
                    .setContentText(text)
                    .setProgress(100, progressPercent, false);

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(FIRMWARE_NOTIFICATION_ID, mNotificationBuilder.build());
        }
    }

    /**
     * Builds the notification with zero progress, makes tapping it open FunctionsActivity, and
     * promotes the service to the foreground under the shared notification id. The builder is kept
     * so later progress updates can reuse it.
     */
    private void startFirmwareForeground() {

        L.i("startFirmwareForeground");

        mNotificationBuilder = new NotificationCompat
                .Builder(this)
                .setSmallIcon(R.drawable.echo_icon_s)
                .setContentTitle(this.getText(R.string.notif_firmware_title))
                .setTicker(this.getText(R.string.notif_firmware_ticker_text))
                .setProgress(100, 0, false);

        Intent notificationIntent = new Intent(this, FunctionsActivity.class);

        // Request code 0 and flags 0 are used, so repeated calls produce the same PendingIntent
        // for FunctionsActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        mNotificationBuilder.setContentIntent(pendingIntent);

        Notification notification = mNotificationBuilder.build();

        startForeground(FIRMWARE_NOTIFICATION_ID, notification);
    }

    /**
     * Prepares the device before upgrading: it disables sleep-on-disconnect and stops the clock
     * poller, because the device may disconnect during the upgrade. Then it registers a progress
     * listener and starts the upgrade. A null version calls the no-argument upgradeFirmware, and a
     * non-null version requests that specific one.
     */
    public void upgradeFirmware(final SensorConnection sensorConnection, String version) {
        if (mHardwareConnector == null) return;

        final FirmwareUpgrade firmware = (FirmwareUpgrade)sensorConnection.getCurrentCapability(CapabilityType.FirmwareUpgrade);
        final Rflkt rflkt = (Rflkt)sensorConnection.getCurrentCapability(CapabilityType.Rflkt);


        if(rflkt !=null) {

            L.i("Sending Disconnect sleep on 222");

            rflkt.sendSetSleepOnDisconnect(false);
        }
        mRflktUpdatePoller.stop();


        if (firmware != null) {

            // The listener is attached before the upgrade starts, so progress from the very start
            // is delivered. Download and flash progress are both broadcast and also shown in the
            // notification.
            firmware.addListener(new FirmwareUpgrade.Listener() {

                @Override
                public void onFirmwareDownloadProgressChanged(int percentComplete, boolean isComplete) {




                    Intent intent = new Intent(MainService.INTENT_ON_FIRMWARE_DOWNLOAD_PROGRESS_CHANGED);
                    intent.putExtra("ConnectionParams", sensorConnection.getConnectionParams().serialize());
                    sendIntent(intent);

                    updateFirmwareNotification(
                            getText(R.string.notif_firmware_downloading_desc),
                            percentComplete);
                }

                @Override
                public void onFirmwareFlashProgressChanged(int percentComplete, boolean isComplete) {



                    Intent intent = new Intent(MainService.INTENT_ON_FIRMWARE_FLASH_PROGRESS_CHANGED);
                    intent.putExtra("ConnectionParams", sensorConnection.getConnectionParams().serialize());
                    intent.putExtra("Complete", isComplete);
                    sendIntent(intent);

                    // On completion the foreground state and its notification are removed.
                    // Intermediate flash progress updates the notification text and bar.
                    if (isComplete) {

                        Rflkt rflkt = (Rflkt)sensorConnection.getCurrentCapability(CapabilityType.Rflkt);



                        MainService.this.stopForeground(true);

                    } else {

                        updateFirmwareNotification(
                                getText(R.string.notif_firmware_flashing_desc),
                                percentComplete);
                    }
                }


                @Override
                public void onFirmwareUpgradeFailed(FirmwareUpgradeResult firmwareUpgradeResult) {



                    Intent intent = new Intent(MainService.INTENT_ON_FIRMWARE_UPGRADE_FAILED);
                    Rflkt rflkt = (Rflkt)sensorConnection.getCurrentCapability(CapabilityType.Rflkt);
                    intent.putExtra("ConnectionParams", sensorConnection.getConnectionParams().serialize());
                    sendIntent(intent);

                    // A failed upgrade also leaves the foreground state, after broadcasting
                    // INTENT_ON_FIRMWARE_UPGRADE_FAILED with the connection's parameters.
                    MainService.this.stopForeground(true);
                }
            });
            FirmwareUpgradeResult result;
            if(version !=null)
            {
                 result = firmware.upgradeFirmware(version);
            }
            else
            {
                 result = firmware.upgradeFirmware();
            }

            // The foreground notification is started only when the upgrade request itself
            // succeeded. The listener stays registered either way.
            if (result.success()) {

                startFirmwareForeground();

            }

        } else {

            L.e("upgradeFirmware FirmwareUpgrade capability not found");


        }
    }

    //
    // Misc Helpers
    //

    private static String getLocalBluetoothName() {
        // Any exception while reading the adapter name is caught and logged, leaving name null. A
        // null name, or one that is empty after trim(), falls back to Build.MODEL. For example, a
        // name of "  " becomes "" and the phone model is used.
        String name = null;
        try {
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            name = myDevice.getName().trim();
        } catch (Exception e) {
            L.e("getLocalBluetoothName", e.getMessage());
            e.printStackTrace();
        }
        if (name == null || name.isEmpty()) {
            name = android.os.Build.MODEL;
        }
        return name;
    }

    /**
     * Returns the UUID stored under "appUuid" in the private preferences file
     * "getPersistentAppUuid". A missing value, or one that fails UUID.fromString, is replaced by a
     * new random UUID. commit() writes it synchronously, so the next call returns the same UUID.
     */
    private UUID getPersistentAppUuid() {

        UUID uuid = null;
        SharedPreferences sm = getSharedPreferences("getPersistentAppUuid", Context.MODE_PRIVATE);

        String uuidString = sm.getString("appUuid", null);

        if (uuidString != null) {

            try {

                uuid = UUID.fromString(uuidString);

            } catch (Exception e) {
                L.e("getPersistentAppUuid", e.getMessage());
                e.printStackTrace();
            }
        }

        if (uuid == null) {

            uuid = UUID.randomUUID();

            SharedPreferences.Editor editor = sm.edit();
            editor.putString("appUuid", uuid.toString());
            editor.commit();
        }

        return uuid;
    }
}
