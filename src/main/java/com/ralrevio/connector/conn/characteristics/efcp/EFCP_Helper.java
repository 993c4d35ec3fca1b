/*
 * Encodes requests for a BLE control point and sends them with executeWriteCommand: user profile,
 * goals, alert preference, alarms, distance units, file list, file download, file delete and
 * abort. processPacket decodes the replies and passes them to three listener sets through
 * mCallbackHandler. File transfers also feed events to a state object guarded by mMustLock, from
 * both the send methods and incoming part packets. The class also forwards phone notifications
 * from broadcast receivers. Each is stored under a random uid and announced, then the device asks
 * for attributes by uid and they are sent in frames. isSent allows one notification at a time, and
 * a 10-second timeout or the end of the body frees it.
 */
package com.ralrevio.connector.conn.characteristics.efcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.EchoFitAlarms;
import com.ralrevio.connector.capabilities.EchoFitFileDownload;
import com.ralrevio.connector.capabilities.EchoFitResult;
import com.ralrevio.connector.capabilities.EchoFitUserSettings;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.Packet.Type;
import com.ralrevio.connector.packets.efcp.EFCPE_FileDownloadErrorPacket;
import com.ralrevio.connector.packets.efcp.EFCPE_FileDownloadPartPacket;
import com.ralrevio.connector.packets.efcp.EFCPE_FileListDownloadPartPacket;
import com.ralrevio.connector.packets.efcp.EFCPE_SetNotification;
import com.ralrevio.connector.packets.efcp.EFCPR_AbortOperationPacket;
import com.ralrevio.connector.packets.efcp.EFCPR_BeginFileDownloadPacket;
import com.ralrevio.connector.packets.efcp.EFCPR_BeginFileListDownloadPacket;
import com.ralrevio.connector.packets.efcp.EFCPR_DeleteFilePacket;
import com.ralrevio.connector.packets.efcp.EFCPR_GetAlarmsPacket;
import com.ralrevio.connector.packets.efcp.EFCPR_GetDistanceMeasurementSystemPacket;
import com.ralrevio.connector.packets.efcp.EFCPR_GetGoalsPacket;
import com.ralrevio.connector.packets.efcp.EFCPR_GetMobileAlertsPreferencePacket;
import com.ralrevio.connector.packets.efcp.EFCPR_GetUserProfilePacket;
import com.ralrevio.connector.packets.efcp.EFCPR_Packet;
import com.ralrevio.connector.packets.efcp.EFCPR_SetAlarmsPacket;
import com.ralrevio.connector.packets.efcp.EFCPR_SetDistanceMeasurementSystemPacket;
import com.ralrevio.connector.packets.efcp.EFCPR_SetGoalsPacket;
import com.ralrevio.connector.packets.efcp.EFCPR_SetMobileAlertsPreferencePacket;
import com.ralrevio.connector.packets.efcp.EFCPR_SetUserProfilePacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The EFCP_Helper class implements the EFCP protocol.
 * 
 */
public class EFCP_Helper extends ControlPointHelper implements
                         EchoFitUserSettings,
                         EchoFitAlarms,
                         EchoFitFileDownload {
	
    /**
     * Static and package-visible, so other classes in this package can log under the same tag.
     */
    static final Logger L = new Logger("EFCP_Helper");
    	
	/**
	 * The uid of the notification in flight. Each broadcast in messageReceiver overwrites it with
	 * getUID(), and the timeout runnable removes the entry stored under its value at that moment.
	 */
	private int uid = 0;
	
    /**
     * Copy-on-write sets let listeners be added or removed from any thread, even while a notify
     * runnable is iterating, because iteration walks a snapshot. A listener added twice is held
     * once.
     */
    private final CopyOnWriteArraySet<EchoFitUserSettings.Listener> mUserSettingsListeners = new CopyOnWriteArraySet<EchoFitUserSettings.Listener>();
    private final CopyOnWriteArraySet<EchoFitAlarms.Listener> mAlarmsListeners = new CopyOnWriteArraySet<EchoFitAlarms.Listener>();
    private final CopyOnWriteArraySet<EchoFitFileDownload.Listener> mFileDownloadListeners = new CopyOnWriteArraySet<EchoFitFileDownload.Listener>();
    
    // Lock enforces state machine is single threaded.
    
    private static class MustLock {
    	/**
    	 * The current state. It is read and replaced only while holding the enclosing MustLock
    	 * instance.
    	 */
    	public State mState;
    }
    
    /**
     * gotoState and handleEvent both lock this object. If a state calls gotoState from inside its
     * handleEvent on the same thread, Java's reentrant monitor lets the call proceed.
     */
    private final EFCP_Helper.MustLock mMustLock = new EFCP_Helper.MustLock(); // synchronize on this before all interaction with State_
    
    /**
     * Replaces the current state and logs the old and new states. On the first call, from the
     * constructor, the old state prints as null.
     */
    void gotoState(State state) {
		synchronized (mMustLock) {
			L.d(mMustLock.mState + " -> " + state);
			mMustLock.mState = state;
		}
	}

    /**
     * Runs state logic one thread at a time, so a user request and an incoming packet cannot drive
     * the state at once. A call before any state is set would throw NullPointerException; the
     * constructor sets State_Ready before returning.
     */
    private void handleEvent(Event event) {
		synchronized (mMustLock) {
			mMustLock.mState.handleEvent(event);
		}
	}
    
    /**
     * Construct a EFCP_Helper.
     * 
     * @param context
     *            Context used to register the notification receivers
     * @param observer
     *            ControlPointHelper.Observer for callbacks from this
     *            ControlPointHelper
     * @param characteristic
     *            BTLECharacteristic of the control point
     */
    public EFCP_Helper(Context context, Observer observer,
            BTLECharacteristic characteristic) {
        super(observer, characteristic);
        mContext = context;
        mMessageService = new MessageTransferring();
        // Handler() binds to the Looper of the constructing thread, so the constructor must run on
        // a thread that has one. The 10-second notification timeouts run on that thread.
        mhandle = new Handler();      
        // These registrations are undone in onDeviceDisconnecting. Each receiver must be
        // registered there, or unregisterReceiver throws IllegalArgumentException.
        mContext.registerReceiver(messageReceiver, makeGattUpdateIntentFilter());
		mContext.registerReceiver(mCallState, callIntentFilter());
		mContext.registerReceiver(mSMSRe, sMSIntentFilter());
		// The state is set last, after the receivers exist; the file-transfer paths through
		// handleEvent need a non-null state.
		gotoState(new State_Ready(this));
    }
    /**
     * Returns an id from 1 to 1000. Math.random() lies in [0,1), so 1000*r+1 lies in [1,1001) and
     * the cast truncates; for example r=0.9995 gives 1000. Ids can repeat between calls.
     */
    public int getUID() {
		return (int)(1000*Math.random()+1) ;		
	}
    /**
     * One pending notification: the id the device quotes back and the text fields sent when the
     * device asks for an attribute. cateID is also the category byte in the set and delete
     * commands.
     */
    public class PackageContent {
    	int uid;
    	String appID;
    	String messageTitle;
    	String messageBody;
    	int cateID;
    }
    
    /**
     * Pending notifications, looked up by uid. Entries are added by the messageReceiver runnables
     * and removed through removeContent.
     */
    private ArrayList<PackageContent> mPacket = new ArrayList<PackageContent>();
    
    /**
     * Linear scan for the entry with the given uid. If none matches, the loop ends on the last
     * entry and that entry is returned. With an empty list, the fresh PackageContent is returned,
     * with null strings and uid 0. Callers never get null.
     */
    public PackageContent findContent(int uid) {
    	PackageContent m=new PackageContent();
    	for(int i=0;i<mPacket.size();i++){
    		m=mPacket.get(i);
    		if(m.uid==uid)
    			break;
    	}
    	
    	
		return m;
	}
    /**
     * Removes only the first entry whose uid matches. When none matches, i ends equal to size(),
     * so the guard leaves the list as it is.
     */
    public void removeContent(int uid) {
    	PackageContent m=new PackageContent();
    	int i=0;
    	for(i=0;i<mPacket.size();i++){
    		m=mPacket.get(i);
    		if(m.uid==uid)
    			break;
    	}
    	if(i<mPacket.size())
    		mPacket.remove(i);   	
    	
	}
    
    
    /**
     * Converts a big-endian 4-byte UID to an integer.
     * 
     * @param uid UID bytes, most significant first
     */
    public int convertUIDToInt(byte[] uid) {
		// Each byte is masked with 0xff before shifting, so a negative byte does not sign-extend
		// into the upper bits. For example, {0x00,0x00,0x01,0x2C} gives 300 and
		// {0xFF,0xFF,0xFF,0xFE} gives -2. The array needs at least four elements; any further
		// bytes are ignored.
		int res=((uid[0]&0xff)<<24)|((uid[1]&0xff)<<16)
		|((uid[2]&0xff)<<8)|(uid[3]&0xff);
		return res;
	}
    
    
    
 /**
  * The int UID is split into four bytes, highest first, the inverse of convertUIDToInt; UID 300
  * goes out as 00 00 01 2C. Only the low 8 bits of cateID are sent. The write's success flag is
  * not passed back to the caller.
  */
 public void sendDelNotification(int cateID,int Uid) {
    	// 0xC8 start byte, command, category ID and big-endian UID
    	byte [] data=new byte[]{(byte) 0xC8,0x00,0x02,0x01,(byte)cateID,0x01,
    			(byte)(Uid >>24),(byte)(Uid >>16),(byte)(Uid >>8),(byte)Uid};
    	executeWriteCommand(data, Packet.Type.EFCPE_SetNotification).success();
    	
    }
    /**
     * Same layout as sendDelNotification apart from the third byte. A later EFCPE_SetNotification
     * packet carrying this UID makes processPacket send the requested attribute.
     */
    public void sendSetNotification(int cateID,int UID){
    	// 0xC8 start byte, command, category ID and big-endian UID
    	byte [] data=new byte[]{(byte) 0xC8,0x00,0x03,0x01,(byte)cateID,0x01,
    			(byte)(UID >>24),(byte)(UID >>16),(byte)(UID >>8),
    			(byte)UID};
    	executeWriteCommand(data, Packet.Type.EFCPE_SetNotification).success();
       
    	
    }
    /**
     * Sends one text attribute of a notification. The header is three fixed bytes, then the UID
     * highest byte first, the attribute id, and the content's byte length as two bytes. The
     * continuation frames each start again with 0xC8 0x01 and are posted on a Handler at 300 ms
     * steps.
     */
    public void sendDataNotification(int uid,int attID ,String content) {
  
    	ByteArrayOutputStream bao = new ByteArrayOutputStream();
		byte [] sendbuff = new byte [4];
		int k = 0;
		sendbuff[0] = (byte)(uid >> 24);
		sendbuff[1] = (byte)(uid >> 16);
		sendbuff[2] = (byte)(uid >> 8);
		sendbuff[3] = (byte)uid ;

		try{
		bao.write(0xC8);
		bao.write(0x01);
		bao.write(0x00);
		bao.write(sendbuff);
		// write(int) keeps only the low 8 bits, so attID survives only in the range 0 to 255.
		bao.write(attID);
	       
		// A notification's text may be missing, or not a plain string; it is sent empty.
		byte [] buffer = content == null ? new byte [0] : content.getBytes();
		// p counts bytes, not characters. getBytes() uses the platform default charset, so a
		// non-ASCII character can take several bytes and may be split across two frames.
		int p = buffer.length;
		byte []  length = new byte [2];
		// The length goes out low byte first, the opposite of the UID: 300 bytes is sent as 2C 01.
		// Only 16 bits are sent, so a length of 65536 or more wraps.
		length[1] = (byte)(p >> 8);
		length[0] = (byte)p;
		bao.write(length);
		
		// The first frame carries the header and up to 10 content bytes;
		// the rest follows in frames of up to 18 bytes.
		if(p>10){
			byte [] buffer1 = new byte [10];
			System.arraycopy(buffer, 0, buffer1, 0, 10);
			bao.write(buffer1);
			final byte [] sendBuff = bao.toByteArray(); 
			// Debug dump of the first frame, one hex byte per log line.
			for (int k1 = 0; k1 < sendBuff.length; k1++) {
				Log.d("EFCP_Helper","data3=" + Integer.toHexString(sendBuff[k1]&0xff));
		     	}
			// The first frame is sent at once; the continuation frames below are delayed so they
			// come after it.
			executeWriteCommand(sendBuff, Packet.Type.EFCPE_SetNotification).success();
			
			 // The index of the last continuation frame, (p-10)/18 rounded down. With p=45,
			 // k=35/18=1: i=0 sends bytes 10..27 after 300 ms and i=1 sends the remaining 17
			 // bytes, 28..44, after 600 ms.
			 k = (p-10)/18;
			Log.d("EFCP_Helper","p="+p+"k="+k);
			// The loop runs k+1 times. When p-10 is an exact multiple of 18 the last pass has no
			// bytes left and sends nothing; for example, p=28 gives k=1 and a single 18-byte
			// frame.
			for ( int i = 0; i <= k; i++) {
				// One part every 300 ms, so a part is sent before the next one is queued
				final long delay = 300L * (i + 1);
				// bao is reused. Reset clears the previous frame, so each continuation carries
				// only the two prefix bytes and its slice.
				bao.reset();
				bao.write(0xC8);
				bao.write(0x01);
				// A full 18-byte slice is sent when at least 18 bytes remain after offset 10+18i;
				// otherwise the tail is sent.
				if((p-10-i*18)>=18)
				{
					byte [] buffer2 = new byte [18];
					System.arraycopy(buffer, i*18+10, buffer2, 0, 18);
					bao.write(buffer2);
					// Copied into a final array so the delayed runnable sends this frame's bytes,
					// not whatever bao holds when it fires.
					final byte [] sendBuff2 = bao.toByteArray();
					// Handler() binds to the calling thread's Looper; if that thread has none,
					// construction throws RuntimeException.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run(){
							executeWriteCommand(sendBuff2, Packet.Type.EFCPE_SetNotification).success();
						}

			    		}, delay);
					
					
				}		
				else if(((p-10-i*18))!=0)
					{
					
					// The tail frame holds p-10-18i bytes, between 1 and 17.
					byte [] buffer2 = new byte [p-10-i*18];
					System.arraycopy(buffer, i*18+10, buffer2, 0, p-10-i*18);
					bao.write(buffer2);
					final byte [] sendBuff2 = bao.toByteArray();
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run(){	
							executeWriteCommand(sendBuff2, Packet.Type.EFCPE_SetNotification).success();
				    		}

			    		}, delay);

					}
				}
			return;
		}
		else {
			// Content of 10 bytes or fewer, empty content included, fits entirely in one frame
			// after the length bytes.
			bao.write(buffer);
			final byte [] sendBuff = bao.toByteArray(); 
			executeWriteCommand(sendBuff, Packet.Type.EFCPE_SetNotification).success();
			return;
		}	
		} 
			catch (IOException e) {
				// ByteArrayOutputStream does no real I/O; the catch is required only because
				// write(byte[]) is declared to throw IOException.
				Log.e("EFCP_Helper", e.toString());
			}

	}
    
   
   /**
    * Sends a length attribute. len is written as decimal text with the same header as
    * sendDataNotification, in one frame whatever the digit count. Example: len=1234 becomes the
    * four ASCII digits 1, 2, 3, 4 with length bytes 04 00.
    */
   public void sendDataSizeNotification(int uid,int attID, int len) {
	
	   ByteArrayOutputStream bao = new ByteArrayOutputStream();
   
		byte [] sendbuff = new byte [4];
		sendbuff[0] = (byte)(uid >> 24);
		sendbuff[1] = (byte)(uid >> 16);
		sendbuff[2] = (byte)(uid >> 8);
		sendbuff[3] = (byte) uid ;
		try{
		bao.write(0xC8);
		bao.write(0x01);
		bao.write(0x00);
		bao.write(sendbuff);
		bao.write(attID);
		 
		String size = Integer.toString(len);
		byte [] buffer = size.getBytes();
		int p = buffer.length;
		byte []  length = new byte [2];
		length[1] = (byte)(p >> 8);
		length[0] = (byte)p;
		bao.write(length);
		bao.write(buffer); 
		final byte [] sendBuff = bao.toByteArray();
 
		executeWriteCommand(sendBuff, Packet.Type.EFCPE_SetNotification).success();
		
		
		}catch(IOException e){
		 Log.e("EFCP_Helper", e.toString()); 
		}
	}
  
    
	/**
	 * 通话状态接收器
	 */
    private CallStateListener mCallState = new CallStateListener();
    /**
     * Registered in the constructor with the SMS-received filter and unregistered in
     * onDeviceDisconnecting.
     */
    private SMSReceiver mSMSRe = new SMSReceiver();
    private MessageTransferring mMessageService;
	/**
	 * Filter for the platform's phone-state broadcast, used with mCallState. Delivery of this
	 * broadcast requires the READ_PHONE_STATE permission.
	 */
	private static IntentFilter callIntentFilter() {

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		return intentFilter;
	} 
	
	/**
	 * Filter for the platform's SMS-received broadcast, used with mSMSRe. Delivery requires the
	 * RECEIVE_SMS permission.
	 */
	private static IntentFilter sMSIntentFilter() {

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		return intentFilter;
	} 

	/**
	 * Six custom action strings, each handled by a branch of messageReceiver. An action added here
	 * without a matching branch would be received and ignored.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		L.d("PPPP12345");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("INCOMING_CALL");
		intentFilter.addAction("MISS_CALL");
		intentFilter.addAction("SMS");
		intentFilter.addAction("com.wahoo.calendar");
		intentFilter.addAction("com.wahoo.email");
		intentFilter.addAction("com.wahoo.message");
		return intentFilter;
	}

	/**
	 * The Context that owns the three receivers; the same instance unregisters them.
	 */
	private Context mContext;
	/**
	 * Handler on the constructing thread that carries the 10-second timeout runnable;
	 * processNotification cancels the timeout on this handler.
	 */
	private Handler mhandle;
	/**
	 * All six actions take the same path: read CateID (default 0), APPID, Title and MessageBody,
	 * draw a new uid, then post a zero-delay runnable. That runnable stores the content and
	 * announces it only when no notification is outstanding; a broadcast arriving while isSent is
	 * true is dropped.
	 */
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Absent string extras come back as null, and sendDataNotification sends null as empty
			// content.
			if (action.equals("INCOMING_CALL")) {

				final int cateID = intent.getIntExtra("CateID", 0);
				final String appID = intent.getStringExtra("APPID");
				final String title = intent.getStringExtra("Title");
				final String messageBody = intent.getStringExtra("MessageBody");
				// The runnable reads this field, not a local copy, so it stores whichever uid is
				// current when it runs.
				uid=getUID();
				// A zero-delay post still defers the work until onReceive returns and the Looper
				// reaches the message.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Only one notification is outstanding at a time. The flag is cleared by
						// the timeout runnable, or by processNotification after the body has been
						// sent.
						if (!isSent) {
							PackageContent m = new PackageContent();
							m.uid = uid;
							m.appID = appID;
							m.cateID = cateID;
							m.messageTitle = title;
							m.messageBody = messageBody;
							mPacket.add(m);

							sendSetNotification(cateID, uid);

							isSent = true;
							isQuene = true;
							// If the exchange has not finished within 10 s, runnable drops the
							// entry and reopens the slot.
							mhandle.postDelayed(runnable, 10000);
						}
					}
				}, 0);
			}
			// These are separate if statements, but an action equals at most one string, so at
			// most one branch runs per broadcast. This branch follows the INCOMING_CALL flow.
			if (action.equals("MISS_CALL")) {

				final int cateID = intent.getIntExtra("CateID", 0);
				final String appID = intent.getStringExtra("APPID");
				final String title = intent.getStringExtra("Title");
				final String messageBody = intent.getStringExtra("MessageBody");
				uid=getUID();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isSent) {
							PackageContent m = new PackageContent();
							m.uid = uid;
							m.appID = appID;
							m.cateID = cateID;
							m.messageTitle = title;
							m.messageBody = messageBody;
							mPacket.add(m);

							sendSetNotification(cateID, uid);

							isSent = true;
							isQuene = true;
							mhandle.postDelayed(runnable, 10000);
						}
					}
				}, 0);
				
			}
			// Same flow as the call branches; only the action string differs.
			if (action.equals("SMS")) {

				final int cateID = intent.getIntExtra("CateID", 0);
				final String appID = intent.getStringExtra("APPID");
				final String title = intent.getStringExtra("Title");
				final String messageBody = intent.getStringExtra("MessageBody");
				uid=getUID();

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isSent) {
							PackageContent m = new PackageContent();
							m.uid = uid;
							m.appID = appID;
							m.cateID = cateID;
							m.messageTitle = title;
							m.messageBody = messageBody;
							mPacket.add(m);

							sendSetNotification(cateID, uid);

							isSent = true;
							isQuene = true;
							mhandle.postDelayed(runnable, 10000);
						}
					}
				}, 0);
				
			}
			
			// Same store, announce and timeout sequence, with an extra debug log line.
			if (action.equals("com.wahoo.calendar")) {
				Log.d("EFCP_Helper","here comes");
				final int cateID = intent.getIntExtra("CateID", 0);
				final String appID = intent.getStringExtra("APPID");
				final String title = intent.getStringExtra("Title");
				final String messageBody = intent.getStringExtra("MessageBody");
				uid=getUID();
				Handler handler = new Handler();
				
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isSent) {
							PackageContent m = new PackageContent();
							m.uid = uid;
							m.appID = appID;
							m.cateID = cateID;
							m.messageTitle = title;
							m.messageBody = messageBody;
							mPacket.add(m);

							sendSetNotification(cateID, uid);

							isSent = true;
							isQuene = true;
							mhandle.postDelayed(runnable, 10000);
						}
					}
				}, 0);
				
			}
			// Same flow again, for the email action string.
			if(action.equals("com.wahoo.email")){
			Log.d("EFCP_Helper","here comes");
			final int cateID = intent.getIntExtra("CateID", 0);
			final String appID = intent.getStringExtra("APPID");
			final String title = intent.getStringExtra("Title");
			final String messageBody = intent.getStringExtra("MessageBody");
			uid=getUID();
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isSent) {
						PackageContent m = new PackageContent();
						m.uid = uid;
						m.appID = appID;
						m.cateID = cateID;
						m.messageTitle = title;
						m.messageBody = messageBody;
						mPacket.add(m);

						sendSetNotification(cateID, uid);

						isSent = true;
						isQuene = true;
						mhandle.postDelayed(runnable, 10000);
					}
				}
			}, 0);
			
		}
			// Same flow again, for the message action string.
			if(action.equals("com.wahoo.message")){
				Log.d("EFCP_Helper","here comes");
				final int cateID = intent.getIntExtra("CateID", 0);
				final String appID = intent.getStringExtra("APPID");
				final String title = intent.getStringExtra("Title");
				final String messageBody = intent.getStringExtra("MessageBody");
				uid=getUID();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isSent) {
							PackageContent m = new PackageContent();
							m.uid = uid;
							m.appID = appID;
							m.cateID = cateID;
							m.messageTitle = title;
							m.messageBody = messageBody;
							mPacket.add(m);

							sendSetNotification(cateID, uid);

							isSent = true;
							isQuene = true;
							mhandle.postDelayed(runnable, 10000);
						}
					}
				}, 0);
				
			}
			
			
			
		}
	};

	/**
	 * True from the announcement of a notification until its timeout, or until 3 s after its body
	 * has been sent; while it is true, new broadcasts are ignored.
	 */
	private boolean isSent=false;
	private boolean isQuene = false;
	/**
	 * Timeout action posted on mhandle. It removes the entry for the uid field's current value and
	 * reopens the slot; processNotification cancels it with removeCallbacks when the body path
	 * completes.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			removeContent(uid);
			isSent = false;
			isQuene = false;
		}
	};

	private static final String catchCalendar="com.wahoo.calendar";

	private static final String catchEmail="com.wahoo.email";
	private static final String catchMessage="com.wahoo.message";

	private static final String TAG = "EFCP_Helper";
	
    /**
     * Each add/remove pair touches one listener set. Adding a listener that is already present has
     * no effect, and removing an absent one is ignored.
     */
    @Override
    public void addListener(EchoFitUserSettings.Listener listener) {
        mUserSettingsListeners.add(listener);
    }

    @Override
    public void removeListener(EchoFitUserSettings.Listener listener) {
        mUserSettingsListeners.remove(listener);
    }

    @Override
    public void addListener(EchoFitAlarms.Listener listener) {
        mAlarmsListeners.add(listener);
    }

    @Override
    public void removeListener(EchoFitAlarms.Listener listener) {
        mAlarmsListeners.remove(listener);
    }

    @Override
    public void addListener(EchoFitFileDownload.Listener listener) {
        mFileDownloadListeners.add(listener);
    }

    @Override
    public void removeListener(EchoFitFileDownload.Listener listener) {
        mFileDownloadListeners.remove(listener);
    }
    
    /**
     * Get requests encode to a single byte and set requests to a byte array; both go through
     * executeWriteCommand. The returned boolean comes from the write's result; the device's reply
     * arrives later through processPacket.
     */
    @Override
    public boolean sendGetUserProfile() {
    	L.i("sendGetUserProfile");
    	byte data = EFCPR_GetUserProfilePacket.encodeRequest();
        return executeWriteCommand(data, Type.EFCPR_GetUserProfilePacket).success();
    }
    
    /**
     * The reply comes back as an EFCPR_SetUserProfilePacket, whose response code
     * resultFromResponseCode maps for listeners.
     */
    @Override
    public boolean sendSetUserProfile(UserProfile userProfile) {
    	L.i("sendSetUserProfile");
    	byte [] data = EFCPR_SetUserProfilePacket.encodeRequest(userProfile);
        return executeWriteCommand(data, Type.EFCPR_SetUserProfilePacket).success();
    }
    
    @Override
    public boolean sendGetGoals() {
    	L.i("sendGetGoals");
    	byte data = EFCPR_GetGoalsPacket.encodeRequest();
        return executeWriteCommand(data, Type.EFCPR_GetGoalsPacket).success();
    }

    @Override
    public boolean sendSetGoals(Goals goals) {
    	L.i("sendSetGoals");
    	byte [] data = EFCPR_SetGoalsPacket.encodeRequest(goals);
        return executeWriteCommand(data, Type.EFCPR_SetGoalsPacket).success();
    }
    
    @Override
    public boolean sendGetMobileAlertsPreference() {
    	L.i("sendGetMobileAlertsPreference");
    	byte data = EFCPR_GetMobileAlertsPreferencePacket.encodeRequest();
        return executeWriteCommand(data, Type.EFCPR_GetMobileAlertsPreferencePacket).success();
    }
    
    @Override
    public boolean sendSetMobileAlertsPreference(MobileAlertsPreference mobileAlertsPreference) {
    	L.i("sendSetMobileAlertsPreference");
    	byte [] data = EFCPR_SetMobileAlertsPreferencePacket.encodeRequest(mobileAlertsPreference);
        return executeWriteCommand(data, Type.EFCPR_SetMobileAlertsPreferencePacket).success();
    }
    
    @Override
    public boolean sendGetAlarms() {
    	L.i("sendGetAlarms");
    	byte data = EFCPR_GetAlarmsPacket.encodeRequest();
        return executeWriteCommand(data, Type.EFCPR_GetAlarmsPacket).success();
    }

    @Override
    public boolean sendSetAlarms(List<Alarm> alarms) {
    	L.i("sendSetAlarms");
    	byte [] data = EFCPR_SetAlarmsPacket.encodeRequest(alarms);
        return executeWriteCommand(data, Type.EFCPR_SetAlarmsPacket).success();
    }
     
    /**
     * Delegates to sendAbortOperationPacket, which is package-visible and can also be called
     * without this log line.
     */
    @Override
    public boolean sendAbort() {
    	L.i("sendAbort");
    	return sendAbortOperationPacket();
    }
    
    /**
     * The state machine sees the request before the command is written, so a quick reply or part
     * packet finds the state already changed. The event is raised even if the write then fails.
     */
    @Override
    public boolean sendGetFileList() {
    	L.i("sendGetFileList");
    	
    	handleEvent(new Event.Event_UsrGetFileList());
    	
    	byte data = EFCPR_BeginFileListDownloadPacket.encodeRequest();
        return executeWriteCommand(data, Type.EFCPR_BeginFileListDownloadPacket).success();
    }
    
    /**
     * The output stream travels inside the event to the state machine; this method only passes it
     * along.
     */
    @Override
	public boolean sendGetFile(FileInfo fileInfo, OutputStream outputStream) {
    	L.i("sendGetFile");
    	
    	handleEvent(new Event.Event_UsrGetFile(fileInfo, outputStream));
    	    	
    	byte [] data = EFCPR_BeginFileDownloadPacket.encodeRequest(fileInfo.getFileName(), fileInfo.getFileType());
        return executeWriteCommand(data, Type.EFCPR_BeginFileDownloadPacket).success();
	}
    
    /**
     * Delete raises no state-machine event; its reply only triggers notifyDelete.
     */
    @Override
    public boolean sendDeleteFile(FileInfo fileInfo) {
    	L.i("sendDeleteFile");
    	byte [] data = EFCPR_DeleteFilePacket.encodeRequest(fileInfo.getFileName(), fileInfo.getFileType());
        return executeWriteCommand(data, Type.EFCPR_DeleteFilePacket).success();
    }
    
    @Override
    public boolean sendGetDistanceMeasurementSystem() {
    	L.i("sendGetDistanceMeasurementSystem");
    	byte data = EFCPR_GetDistanceMeasurementSystemPacket.encodeRequest();
        return executeWriteCommand(data, Type.EFCPR_GetDistanceMeasurementSystemPacket).success();
    }
    
    @Override
    public boolean sendSetDistanceMeasurementSystem(DistanceMeasurementSystem distanceMeasurementSystem) {
    	L.i("sendSetDistanceMeasurementSystem");
    	byte [] data = EFCPR_SetDistanceMeasurementSystemPacket.encodeRequest(distanceMeasurementSystem);
        return executeWriteCommand(data, Type.EFCPR_SetDistanceMeasurementSystemPacket).success();
    }
    
    /**
     * Capabilities are registered only once the device connects, after the superclass has handled
     * the connection.
     */
    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        
        registerCapability(Capability.CapabilityType.EchoFitUserSettings);
        registerCapability(Capability.CapabilityType.EchoFitAlarms);
        registerCapability(Capability.CapabilityType.EchoFitFileDownload);
    }

    /** The user's disconnect ends this helper's link; the receivers it registered go with it. */
    @Override
    public void onDeviceDisconnecting() {
        super.onDeviceDisconnecting();
        // Each receiver must still be registered here; unregisterReceiver throws
        // IllegalArgumentException for one that is not.
        mContext.unregisterReceiver(messageReceiver);
        mContext.unregisterReceiver(mCallState);
        mContext.unregisterReceiver(mSMSRe);
    }

    /**
     * Dispatches decoded packets by type. Simple replies map to one notify call. For the abort and
     * begin-transfer replies, listeners are notified first and the state machine second. Part and
     * error packets go only to the state machine, and unlisted types return without action.
     */
    @Override
    public void processPacket(Packet packet) {
    	switch (packet.getType()) {
        case EFCPR_GetUserProfilePacket: {
        	final EFCPR_GetUserProfilePacket efcpGetUserProfilePacket = (EFCPR_GetUserProfilePacket) packet;
            
            notifyGetUserProfile(efcpGetUserProfilePacket.getUserProfile());
            
            break;
        }
        case EFCPR_SetUserProfilePacket: {
        	final EFCPR_SetUserProfilePacket efcpSetUserProfilePacket = (EFCPR_SetUserProfilePacket) packet;
            
            notifySetUserProfile(resultFromResponseCode(efcpSetUserProfilePacket.getRspCode()));
            
            break;
        }
        case EFCPR_GetGoalsPacket: {
        	final EFCPR_GetGoalsPacket efcpGetGoalsPacket = (EFCPR_GetGoalsPacket) packet;
            
            notifyGetGoals(efcpGetGoalsPacket.getGoals());
            
            break;
        }
        case EFCPR_SetGoalsPacket: {
        	final EFCPR_SetGoalsPacket efcpSetGoalsPacket = (EFCPR_SetGoalsPacket) packet;
            
            notifySetGoals(resultFromResponseCode(efcpSetGoalsPacket.getRspCode()));
            
            break;
        }
        case EFCPR_GetMobileAlertsPreferencePacket: {
        	final EFCPR_GetMobileAlertsPreferencePacket efcpGetMobileAlertsPreferencePacket = (EFCPR_GetMobileAlertsPreferencePacket) packet;
            
            notifyGetMobileAlertsPreference(
            		efcpGetMobileAlertsPreferencePacket.getSupportedMobileAlertsPreferences(),
            		efcpGetMobileAlertsPreferencePacket.getMobileAlertsPreference());
            
            break;
        }
        case EFCPR_SetMobileAlertsPreferencePacket: {
        	final EFCPR_SetMobileAlertsPreferencePacket efcpSetMobileAlertsPreferencePacket = (EFCPR_SetMobileAlertsPreferencePacket) packet;
            
            notifySetMobileAlertsPreference(resultFromResponseCode(efcpSetMobileAlertsPreferencePacket.getRspCode()));
            
            break;
        }
        case EFCPR_GetAlarmsPacket: {
        	final EFCPR_GetAlarmsPacket efcpGetAlarmsPacket = (EFCPR_GetAlarmsPacket) packet;
            
            notifyGetAlarms(efcpGetAlarmsPacket.getAlarms(), efcpGetAlarmsPacket.getMaxAlarmCount());
            
            break;
        }
        case EFCPR_SetAlarmsPacket: {
        	final EFCPR_SetAlarmsPacket efcpSetAlarmsPacket = (EFCPR_SetAlarmsPacket) packet;
            
            notifySetAlarms(resultFromResponseCode(efcpSetAlarmsPacket.getRspCode()));
            
            break;
        }
        // Listeners hear the abort result before the state machine reacts to it.
        case EFCPR_AbortOperationPacket: {
        	final EFCPR_AbortOperationPacket efcpAbortOperationPacket = (EFCPR_AbortOperationPacket) packet;
            
            notifyAbortOperation(efcpAbortOperationPacket.getOperationType(), resultFromResponseCode(efcpAbortOperationPacket.getRspCode()));
           
            handleEvent(new Event.Event_RspAbortOperation(efcpAbortOperationPacket));
            break;
        }
        
        // The device asks for one attribute of a pending notification by UID, and
        // processNotification sends it.
        case EFCPE_SetNotification: {
        	final EFCPE_SetNotification mSetNotification=(EFCPE_SetNotification) packet;
        	processNotification(mSetNotification.getUID(),mSetNotification.getAttID());
        	isQuene = false;
        	break;
        }
        
        // The file count goes to listeners; the same packet is then handed to the state machine,
        // which receives the list parts that follow.
        case EFCPR_BeginFileListDownloadPacket: {
            final EFCPR_BeginFileListDownloadPacket efcpBeginFileListDownloadPacket = (EFCPR_BeginFileListDownloadPacket) packet;
            
            notifyBeginFileListDownload(
                    efcpBeginFileListDownloadPacket.getFileCount(), 
                    downloadResultFromResponseCode(efcpBeginFileListDownloadPacket.getRspCode()));

            handleEvent(new Event.Event_RspBeginFileListDownload(efcpBeginFileListDownloadPacket));
                        
            break;
        }
        case EFCPR_BeginFileDownloadPacket: {
            final EFCPR_BeginFileDownloadPacket efcpBeginFileDownloadPacket = (EFCPR_BeginFileDownloadPacket) packet;
            
            notifyBeginFileDownload(
                    efcpBeginFileDownloadPacket.getFileSize(), 
                    downloadResultFromResponseCode(efcpBeginFileDownloadPacket.getRspCode()));
            
            handleEvent(new Event.Event_RspBeginFileDownload(efcpBeginFileDownloadPacket));
                        
            break;
        }
        case EFCPR_DeleteFilePacket: {
            final EFCPR_DeleteFilePacket efcpDeleteFilePacket = (EFCPR_DeleteFilePacket) packet;

            notifyDelete(resultFromResponseCode(efcpDeleteFilePacket.getRspCode()));
                        
            break;
        }
        case EFCPR_GetDistanceMeasurementSystemPacket: {
        	final EFCPR_GetDistanceMeasurementSystemPacket efcpGetDistanceMeasurementSystemPacket = (EFCPR_GetDistanceMeasurementSystemPacket) packet;
            
            notifyGetDistanceMeasurementSystem(efcpGetDistanceMeasurementSystemPacket.getDistanceMeasurementSystem());
            
            break;
        }
        case EFCPR_SetDistanceMeasurementSystemPacket: {
        	final EFCPR_SetDistanceMeasurementSystemPacket efcpSetDistanceMeasurementSystemPacket = (EFCPR_SetDistanceMeasurementSystemPacket) packet;
            
            notifySetDistanceMeasurementSystem(resultFromResponseCode(efcpSetDistanceMeasurementSystemPacket.getRspCode()));
            
            break;
        }
        // List parts, file parts and transfer errors go only to the state machine; no listener is
        // notified here.
        case EFCPE_FileListDownloadPartPacket: {
            final EFCPE_FileListDownloadPartPacket efcpFileListDownloadPartPacket = (EFCPE_FileListDownloadPartPacket) packet;
            
            handleEvent(new Event.Event_EvtFileListPart(efcpFileListDownloadPartPacket));
                        
            break;
        }
        case EFCPE_FileDownloadPartPacket: {
            final EFCPE_FileDownloadPartPacket efcpFileDownloadPartPacket = (EFCPE_FileDownloadPartPacket) packet;
                
            handleEvent(new Event.Event_EvtFilePart(efcpFileDownloadPartPacket));
            
            break;
        }
        case EFCPE_FileDownloadErrorPacket: {
            final EFCPE_FileDownloadErrorPacket efcpFileDownloadErrorPacket = (EFCPE_FileDownloadErrorPacket) packet;
            
            handleEvent(new Event.Event_EvtFileError(efcpFileDownloadErrorPacket));
            
            break;
        }       
        default:
            return;
        }
    }
     
    /**
     * Empties all three listener sets at once.
     */
    @Override
    protected void clearListeners() {
        mUserSettingsListeners.clear();
        mAlarmsListeners.clear();
        mFileDownloadListeners.clear();
    }
    
    /**
     * Only InvalidParameter keeps its own meaning; OpCodeNotSupported, OperationFailed and any
     * other code all become FAILED. Example: a SetGoals reply with InvalidParameter reaches
     * listeners as INVALID_PARAMETER.
     */
    private EchoFitResult resultFromResponseCode(EFCPR_Packet.EFCP_RspCode rspCode) {
        switch (rspCode) {
        case Success:
            return EchoFitResult.SUCCESS;
        case OpCodeNotSupported:
            return EchoFitResult.FAILED;
        case InvalidParameter:
            return EchoFitResult.INVALID_PARAMETER;
        case OperationFailed:
            return EchoFitResult.FAILED;
        default:
            return EchoFitResult.FAILED;  
        }
    }
    
    /**
     * Coarser than resultFromResponseCode: every code except Success becomes FAILURE, so listeners
     * cannot tell an unsupported opcode from a failed operation.
     */
    private DownloadResult downloadResultFromResponseCode(EFCPR_Packet.EFCP_RspCode rspCode) {
        switch (rspCode) {
        case Success:
            return DownloadResult.SUCCESS;
        case OpCodeNotSupported:
            return DownloadResult.FAILURE;
        case InvalidParameter:
            return DownloadResult.FAILURE;
        case OperationFailed:
            return DownloadResult.FAILURE;
        default:
            return DownloadResult.FAILURE;  
        }
    }
    
    /**
     * Each notify method follows one pattern. It logs, skips posting when the set is empty, then
     * posts one runnable to mCallbackHandler that calls every listener, so callbacks run on that
     * handler's thread. A null value is the failure signal and becomes the matching Failed
     * callback.
     */
    private void notifyGetUserProfile(final UserProfile userProfile) {
    	L.d("notifyGetUserProfile", userProfile);
        if (!mUserSettingsListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Iterates a snapshot, so a listener removed during a callback may still
                    // receive this one.
                    for (EchoFitUserSettings.Listener listener : mUserSettingsListeners) {
                        if (userProfile != null) {
                            listener.onGetUserProfile(userProfile);
                        }
                        else {
                            listener.onGetUserProfileFailed();
                        }
                    }
                }
            });
        }
    }
    
    private void notifySetUserProfile(final EchoFitResult result) {
    	L.d("notifySetUserProfile", result);
        if (!mUserSettingsListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EchoFitUserSettings.Listener listener : mUserSettingsListeners) {
                        listener.onSetUserProfile(result);
                    }
                }
            });
        }
    }
    
    /**
     * Null goals mean the reply carried none, and every listener then gets onGetGoalsFailed.
     */
    private void notifyGetGoals(final Goals goals) {
    	L.d("notifyGetGoals", goals);
        if (!mUserSettingsListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EchoFitUserSettings.Listener listener : mUserSettingsListeners) {
                        if (goals != null) {
                            listener.onGetGoals(goals);
                        }
                        else {
                            listener.onGetGoalsFailed();
                        }
                    }
                }
            });
        }
    }
    
    private void notifySetGoals(final EchoFitResult result) {
    	L.d("notifySetGoals", result);
        if (!mUserSettingsListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EchoFitUserSettings.Listener listener : mUserSettingsListeners) {
                        listener.onSetGoals(result);
                    }
                }
            });
        }
    }
    
    /**
     * Listeners get the preference first and the supported set second, the reverse of this
     * method's parameter order; supportedPreferences is passed through even if null.
     */
    private void notifyGetMobileAlertsPreference(
    		final EnumSet<MobileAlertsPreference> supportedPreferences,
			final MobileAlertsPreference preference) {
    	L.d("notifyGetMobileAlertsPreference", preference);
        if (!mUserSettingsListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EchoFitUserSettings.Listener listener : mUserSettingsListeners) {
                    	if (preference != null) {
                            listener.onGetMobileAlertsPreference(
                            		preference, supportedPreferences);
                        }
                        else {
                            listener.onGetMobileAlertsPreferenceFailed();
                        }
                    }
                }
            });
        }
    }
    
    private void notifySetMobileAlertsPreference(final EchoFitResult result) {
    	L.d("notifySetMobileAlertsPreference", result);
        if (!mUserSettingsListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EchoFitUserSettings.Listener listener : mUserSettingsListeners) {
                        listener.onSetMobileAlertsPreference(result);
                    }
                }
            });
        }
    }
    
    /**
     * maxAlarmCount is passed alongside the list; when the list is null, onGetAlarmsFailed is sent
     * and the count is dropped.
     */
    private void notifyGetAlarms(final List<Alarm> alarms, final int maxAlarmCount) {
    	L.d("notifyGetAlarms", alarms);
        if (!mAlarmsListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EchoFitAlarms.Listener listener : mAlarmsListeners) {
                        if (alarms != null) {
                            listener.onGetAlarms(alarms, maxAlarmCount);
                        }
                        else {
                            listener.onGetAlarmsFailed();
                        }
                    }
                }
            });
        }
    }
    
    private void notifySetAlarms(final EchoFitResult result) {
    	L.d("notifySetAlarms", result);
        if (!mAlarmsListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EchoFitAlarms.Listener listener : mAlarmsListeners) {
                        listener.onSetAlarms(result);
                    }
                }
            });
        }
    }
    
    /**
     * A null operation type counts as failure, and listeners receive the mapped result. A non-null
     * type calls onAbort whatever the result says.
     */
    private void notifyAbortOperation(final AsynchronousOperationType operationType, final EchoFitResult result) {
    	L.d("notifyAbortOperation", operationType, result);
        if (!mFileDownloadListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EchoFitFileDownload.Listener listener : mFileDownloadListeners) {
                        if (operationType != null) {
                        	listener.onAbort(operationType);
                        }
                        else {
                        	listener.onAbortFailed(result);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * The branch depends on result.success(), so fileCount reaches listeners only when the code
     * was Success.
     */
    private void notifyBeginFileListDownload(final int fileCount, final DownloadResult result) {
        L.d("notifyBeginFileListDownload", fileCount, result);
        if (!mFileDownloadListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EchoFitFileDownload.Listener listener : mFileDownloadListeners) {
                        if (result.success()) {
                        	listener.onGetFileListStarted(fileCount);
                        }
                        else {
                        	listener.onGetFileListFailed(result);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Same split as the list variant: fileSize reaches listeners only on a Success code.
     */
    private void notifyBeginFileDownload(final long fileSize, final DownloadResult result) {
        L.d("notifyBeginFileDownload", fileSize, result);
        if (!mFileDownloadListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EchoFitFileDownload.Listener listener : mFileDownloadListeners) {
                        if (result.success()) {
                        	listener.onGetFileStarted(fileSize);
                        }
                        else {
                        	listener.onGetFileFailed(result);
                        }
                    }
                }
            });
        }
    }
    
    private void notifyDelete(final EchoFitResult result) {
        L.d("notifyDelete", result);
        if (!mFileDownloadListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EchoFitFileDownload.Listener listener : mFileDownloadListeners) {
                    	listener.onDeleteFile(result);
                    }
                }
            });
        }
    }
    
    private void notifyGetDistanceMeasurementSystem(final DistanceMeasurementSystem distanceMeasurementSystem) {
    	L.d("notifyGetDistanceMeasurementSystem", distanceMeasurementSystem);
        if (!mUserSettingsListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EchoFitUserSettings.Listener listener : mUserSettingsListeners) {
                        if (distanceMeasurementSystem != null) {
                            listener.onGetDistanceMeasurementSystem(distanceMeasurementSystem);
                        }
                        else {
                            listener.onGetDistanceMeasurementSystemFailed();
                        }
                    }
                }
            });
        }
    }
    
    private void notifySetDistanceMeasurementSystem(final EchoFitResult result) {
    	L.d("notifySetDistanceMeasurementSystem", result);
        if (!mUserSettingsListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EchoFitUserSettings.Listener listener : mUserSettingsListeners) {
                        listener.onSetDistanceMeasurementSystem(result);
                    }
                }
            });
        }
    }
    
    /**
     * Package-visible, unlike the notify methods above, so other code in this package can report
     * progress; the value is passed through unchanged.
     */
    void notifyFileListDownloadProgress(final int progress) {
        L.d("notifyFileListDownloadProgress", progress);
        if (!mFileDownloadListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EchoFitFileDownload.Listener listener : mFileDownloadListeners) {
                        listener.onGetFileListProgress(progress);
                    }
                }
            });
        }
    }
    
    /**
     * fileInfos is captured by reference and read when the runnable runs on the callback handler,
     * not when this method is called.
     */
    void notifyFileListDownloadComplete(final Collection<FileInfo> fileInfos) {
        L.d("notifyFileListDownloadComplete", fileInfos);
        if (!mFileDownloadListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EchoFitFileDownload.Listener listener : mFileDownloadListeners) {
                        listener.onGetFileList(fileInfos);
                    }
                }
            });
        }
    }
    
    void notifyFileDownloadProgress(final int progress) {
        L.d("notifyFileDownloadProgress", progress);
        if (!mFileDownloadListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EchoFitFileDownload.Listener listener : mFileDownloadListeners) {
                        listener.onGetFileProgress(progress);
                    }
                }
            });
        }
    }
    
    void notifyFileDownloadComplete() {
        L.d("notifyFileDownloadComplete");
        if (!mFileDownloadListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EchoFitFileDownload.Listener listener : mFileDownloadListeners) {
                        listener.onGetFileComplete();
                    }
                }
            });
        }
    }


    /**
     * Failure counterparts for the two transfers, without the success branching of the begin
     * replies.
     */
    void notifyFileListDownloadFailed(final DownloadResult result) {
        L.d("notifyFileListDownloadFailed");
        if (!mFileDownloadListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EchoFitFileDownload.Listener listener : mFileDownloadListeners) {
                        listener.onGetFileListFailed(result);
                    }
                }
            });
        }
    }

    void notifyFileDownloadFailed(final DownloadResult result) {
        L.d("notifyFileDownloadFailed");
        if (!mFileDownloadListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EchoFitFileDownload.Listener listener : mFileDownloadListeners) {
                        listener.onGetFileFailed(result);
                    }
                }
            });
        }
    }

	/**
	 * Answers the device's request for one attribute of a pending notification. Ids 0, 1 and 3
	 * send appID, messageTitle and messageBody as text, 4 sends the body's byte length as decimal
	 * text, and any other id sends nothing. After the body, a 3-second delay comes before the
	 * delete command, the removal of the entry and the release of the slot.
	 */
	void processNotification(final int uid,int catID) {
		// An unknown uid yields the last stored entry, or, with none stored, an entry whose null
		// fields are sent as empty text.
		final PackageContent pack = findContent(uid);
		if(catID==0){
			sendDataNotification(uid,0,pack.appID);
		}
		else if(catID==1){
			sendDataNotification(uid,1,pack.messageTitle);
		}
		else if(catID==3){
			sendDataNotification(uid,3,pack.messageBody);	
			// For a body of up to 171 bytes, k is at most 8, so every continuation frame is due by
			// 2700 ms, before this 3000 ms step.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

						sendDelNotification(pack.cateID,uid);

						removeContent(uid);
						isSent = false;
						// Cancels the pending 10-second timeout, since the slot is released here.
						mhandle.removeCallbacks(runnable);

				}
			}, 3000);
		}
		else if(catID==4){
			// The body's byte count under the default charset, the same count sendDataNotification
			// uses as p; a null body reports 0.
			sendDataSizeNotification(uid,4,pack.messageBody == null ? 0 : pack.messageBody.getBytes().length);
		}
	}
	
	/**
	 * Package-visible, and free of the log line in sendAbort; the abort reply is handled in
	 * processPacket.
	 */
	boolean sendAbortOperationPacket() {
    	byte data = EFCPR_AbortOperationPacket.encodeRequest();
        return executeWriteCommand(data, Type.EFCPR_AbortOperationPacket).success();
    }

}
