/*
 * Backs an alarm list view with two parallel lists: mAppList holds the text shown in each row,
 * mAlarm holds the matching EchoFitAlarms.Alarm objects, and one position indexes both. getView
 * binds a recycled or newly inflated row and gives it an ItemTrash_Click that serves as both the
 * trash icon's click listener and the switch's listener. Deleting or toggling changes mAlarm
 * (delete also changes mAppList), then passes the whole alarm list to SetAlarm.SetAlarmValue and
 * calls SetAlarm.SensAlarmToD. The two lists must therefore stay the same length and order, or an
 * edit lands on the wrong alarm.
 */
package com.melvera.echoutility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.ralrevio.connector.capabilities.EchoFitAlarms;
import com.ralrevio.connector.conn.connections.SensorConnection;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

public class AlarmListAdapter extends BaseAdapter
{
    /**
     * Row data, one map per row, read with the keys in keyString. The constructor keeps the
     * caller's list by reference, so deletions here also change the caller's list.
     */
    private ArrayList<HashMap<String, Object>> mAppList;
    private LayoutInflater mInflater;
    private int AlarmCount;
    private Context mContext;
    /**
     * Map of the row most recently bound in getView.
     */
    HashMap<String, Object> appInfo;
    /**
     * Holder of the row most recently bound; getView reassigns it on each call.
     */
    private ItemView itemView;

    String[] GENRES = new String[] {
            "Repeat", "Monday" , "Tuesday", "Wednesday", "Thursday" , "Friday", "Saturday", "Sunday"};

    private static final String TAG = "AlarmListAdapter" ;
    /**
     * Map keys in this order: time text, weekday text, enabled-flag text.
     */
    private String[] keyString;
    /**
     * View ids in the row layout in this order: time text, weekday text, switch, trash icon;
     * getView reads all four.
     */
    private int[] valueViewID;
    private int selectitem;
    /**
     * Alarm objects parallel to mAppList, so index i describes row i.
     */
    private ArrayList<EchoFitAlarms.Alarm> mAlarm;

    /**
     * Copies from and to into private arrays, so later changes to the caller's arrays don't change
     * which keys and views are used; the alarm list is kept by reference. getView inflates
     * R.layout.list_group, so the ids in to must exist in that layout.
     */
    public AlarmListAdapter(Context c, ArrayList<HashMap<String, Object>> appList, int resource,
                            String[] from, int[] to, ArrayList<EchoFitAlarms.Alarm>Alarm ,
                            int AlarmCount)
    {
        mAppList = appList;
        mContext = c;

        this.mAlarm = Alarm;
        this.AlarmCount = AlarmCount;

        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        keyString = new String[from.length];
        valueViewID = new int[to.length];
        System.arraycopy(from, 0, keyString, 0, from.length);
        System.arraycopy(to, 0, valueViewID, 0, to.length);
    }
    public int getCount()
    {
        Log.d(TAG ,"getcount:" + mAppList.size());
        return mAppList.size();

    }
    public Object getItem(int position){
        Log.d(TAG ," mAppList.get(position):"+ String.valueOf(mAppList.get(position)));
        return mAppList.get(position);

    }
    public long getItemId(int position)
    {
        Log.d(TAG ," getItemId:"+ position);
        return position;
    }
    /**
     * Replaces mAlarm with a new list holding the same Alarm objects, so later adds or removes on
     * the caller's list don't reach the adapter. mAppList is left as it is, so the caller must
     * keep it aligned. Nothing is redrawn here; the caller must call notifyDataSetChanged if the
     * rows should update.
     */
    public void SetAlarmInstance(ArrayList<EchoFitAlarms.Alarm> mAlarm, int AlarmCount)
    {
        this.mAlarm = new ArrayList<EchoFitAlarms.Alarm>();
        for(int i = 0; i<mAlarm.size(); i++) {
            this.mAlarm.add(mAlarm.get(i));
        }
        this.AlarmCount = AlarmCount;
    }
    public View getView(int position, View convertView, ViewGroup parent)
    {

       // A recycled row carries its ItemView in its tag, so the findViewById lookups run only once
       // for each inflated row.
       if (convertView != null) {
            itemView = (ItemView) convertView.getTag();
        }else{
            convertView = mInflater.inflate(R.layout.list_group, null);
            itemView = new ItemView();
            itemView.ItemTime = (TextView)convertView.findViewById(valueViewID[0]);
            itemView.ItemWeekday = (TextView)convertView.findViewById(valueViewID[1]);
            itemView.ItemSwitch = (Switch)convertView.findViewById(valueViewID[2]);

            itemView.ItemTrash = (ImageView)convertView.findViewById(valueViewID[3]);
            convertView.setTag(itemView);
        }


       appInfo = mAppList.get(position);
       selectitem = (int)getItemId(position);
       if (appInfo != null) {
            String time         = (String)appInfo.get(keyString[0]);
            String weekday      = (String)appInfo.get(keyString[1]);
            String IsEnabled    = (String)appInfo.get(keyString[2]);

            itemView.ItemTime.setText(time);
            itemView.ItemTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            itemView.ItemWeekday.setText(weekday);
            itemView.ItemTrash.setOnClickListener(new ItemTrash_Click(position));
           // Detach the listener before setChecked. A recycled row still holds the previous row's
           // listener, and setChecked would fire it and push an alarm change for the wrong
           // position.
           itemView.ItemSwitch.setOnCheckedChangeListener(null);
           // Any flag text containing "1" turns the switch on: "1" gives on and "0" gives off. A
           // null flag would throw here.
           if(IsEnabled.contains("1")){
               itemView.ItemSwitch.setChecked(true);
           }else{
               itemView.ItemSwitch.setChecked(false);
           }

        }
        // Set the onCheckedChangeListener
        itemView.ItemSwitch.setOnCheckedChangeListener(new ItemTrash_Click(position));
        itemView.ItemSwitch.setFocusable(false);

         return convertView;
    }
    /**
     * Listener tied to one row position: onClick confirms and deletes that alarm, and
     * onCheckedChanged changes its enabled flag. In this file, instances are created only in
     * getView and used only as listeners.
     */
    class ItemTrash_Click extends SeviceActivity implements View.OnClickListener ,
            CompoundButton.OnCheckedChangeListener
    {
        private int position;
        private SetAlarm setAlarm;
        private int AlarmCount;

        public ItemTrash_Click(int position)
        {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG ,"Trash is clicked="+ position  );
            // Nothing changes until the positive button is pressed.
            AlertDialog.Builder del= new AlertDialog.Builder(v.getContext());
            del.setTitle(R.string.ID_TEXT_DEL_ALARM);//標題
            del.setMessage(R.string.ID_TEXT_DEL_ALARM_DESCRIPTION);
            //Cancel will automatically dismiss, and click listener can be null
            del.setNegativeButton(R.string.ID_TEXT_CANCEL,null);
            del.setPositiveButton(R.string.ID_TEXT_DONE ,new AlertDialog.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG ,"delete the alarm:"+ position  );
                    // Removes the same index from both lists to keep them aligned. For example,
                    // with three alarms and position 1, both lists drop to two entries and
                    // AlarmCount becomes 2.
                    AlarmListAdapter.this.mAppList.remove(position);
                    AlarmListAdapter.this.mAlarm.remove(position);
                    AlarmCount = AlarmListAdapter.this.mAlarm.size();
                    // SetAlarmValue receives the full remaining list and its size before
                    // SensAlarmToD is called.
                    SetAlarm.SetAlarmValue(AlarmListAdapter.this.mAlarm,AlarmCount);
                    SetAlarm.SensAlarmToD();
                    // Rebinding gives each row a listener with its new position. Until then, rows
                    // after the deleted one hold positions that are one too high.
                    AlarmListAdapter.this.notifyDataSetChanged();
                }
            });
            del.show();//顯示
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            int hr = AlarmListAdapter.this.mAlarm.get(position).getHour();
            int min = AlarmListAdapter.this.mAlarm.get(position).getMinute();
            EnumSet<EchoFitAlarms.DayOfWeek> repeatDays =
                    AlarmListAdapter.this.mAlarm.get(position).getRepeatDays();
            boolean Isenabled = isChecked;
            boolean IsRepeat = AlarmListAdapter.this.mAlarm.get(position).isRepeatEnabled();
            EchoFitAlarms.Alarm alarm = new EchoFitAlarms.Alarm(hr,
                    min,
                    repeatDays ,
                    IsRepeat,
                    Isenabled);
            AlarmListAdapter.this.mAlarm.set(position,alarm);
            // Passes the position and new flag to SetAlarm.changeMapValue, then sends the whole
            // list with its current size, as delete does.
            SetAlarm.changeMapValue(position , Isenabled);

            SetAlarm.SetAlarmValue(AlarmListAdapter.this.mAlarm, AlarmListAdapter.this.mAlarm.size());
            SetAlarm.SensAlarmToD();

        }

        /**
         * The SeviceActivity callbacks from here down are left empty in this listener.
         */
        @Override
        protected void onFirmwareUpgradeFailed(SensorConnection sensorConnection) {

        }

        @Override
        protected void onFirmwareFlashProgressChanged(SensorConnection sensorConnection) {

        }

        @Override
        protected void onConLoadComplete() {

        }

        @Override
        protected void onFirmwareFlashDone() {

        }

        @Override
        protected void onFirmwareDownloadProgressChanged(SensorConnection sensorConnection) {

        }

        @Override
        protected void onFirmwareUpdateRequired(SensorConnection sensorConnection) {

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
        protected void onFoundHRM() {

        }

        @Override
        protected void onUserProfile(float userHeight, float userWeight, int sex, int birthdayyear, int birthdaymonth, int birthdayday) {

        }

        @Override
        protected void onGoal(int stepgoal, int disgoal, int coloriegoal, float sleepgoal) {

        }

        @Override
        protected void onOptionReceive(int accelerometer, int disunit, int colorIndex, int unitSystem) {

        }

        @Override
        protected void onDeviceInfo(int a, String Value) {

        }

        @Override
        protected void onGetAlarm(ArrayList<EchoFitAlarms.Alarm> mAlarm, int AlarmCount) {

        }

        @Override
        protected void onReceiveDeviceInfo() {

        }

        @Override
        protected void onColorReceived(boolean mColorReceived) {

        }

        @Override
        protected void onFoundEcho() {

        }

        @Override
        protected void onDisUnit(boolean disunit) {

        }

        @Override
        protected void onMobilePrefer(boolean mobilePrefer) {

        }

        @Override
        protected void onConAccept() {

        }

        @Override
        protected void onConReject() {

        }
    };
    /**
     * Holds the four views of one row and is stored in that row's tag.
     */
    private class ItemView
    {
        TextView ItemWeekday;
        TextView ItemTime;
        Switch ItemSwitch;
        ImageView ItemTrash;
    }
}
