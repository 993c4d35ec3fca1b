/*
 * Turns the platform's phone-state broadcasts into app-local "incoming call" and "missed call"
 * broadcasts. onReceive first calls doReceivePhone, which reads the live call state from
 * TelephonyManager and sets catchstate. The static laststate keeps the previous state across
 * receiver instances, which is how a ringing-then-idle sequence is recognised as missed. Both
 * outgoing intents carry the extras APPID, CateID, Title and MessageBody.
 */
package com.ralrevio.connector.conn.characteristics.efcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallStateListener extends BroadcastReceiver {
	private static final String TAG = "CallStateListener";

	/** 自定义广播： 未接来电广播 */
	public static final String MISS_CALL = "MISS_CALL";
	/** 自定义广播： 来电广播 */
	public static final String INCOMING_CALL = "INCOMING_CALL";

	/** 上一次返回电话的状态 */
	private static int laststate = 0;

	/**
	 * Outcome of the latest doReceivePhone call: 0 nothing to report, 1 missed call, 2 incoming
	 * call; reset to 0 on every call.
	 */
	public int catchstate=0;
	/**
	 * Number recorded when this instance saw RINGING; the missed-call broadcast sends it as is, so
	 * it is null if this instance never saw the ringing state.
	 */
	public String phoneNo;
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
			// Must run before the checks below, because it is the only place catchstate is set.
			doReceivePhone(context, intent);
			if (catchstate == 1) {
				Intent it = new Intent(MISS_CALL);
				// Restricting the intent to this app's own package keeps the broadcast inside the
				// app.
				it.setPackage(context.getPackageName());
				it.putExtra("APPID", "android.app.telephony");
				it.putExtra("CateID", 2);
				it.putExtra("Title", "Miss Call");
				it.putExtra("MessageBody", phoneNo);
				context.sendBroadcast(it);
			}
			else if (catchstate == 2){
				Intent it = new Intent(INCOMING_CALL);
				it.setPackage(context.getPackageName());
				it.putExtra("APPID", "android.app.telephony");
				it.putExtra("CateID", 1);
				it.putExtra("Title", "Incoming Call");
				// Incoming calls take the number straight from the current intent, not from
				// phoneNo.
				it.putExtra("MessageBody", intent.getStringExtra("incoming_number"));
				context.sendBroadcast(it);
			}
		}

	}

	/**
	 * 处理电话广播.
	 */
	public void doReceivePhone(Context context, Intent intent) {
		String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The decision uses the current call state from the service, not a state extra on the
		// intent.
		int state = telephony.getCallState();
		catchstate = 0;
		switch (state) {

		case TelephonyManager.CALL_STATE_RINGING:
			Log.d(TAG, "Incoming Call");
			// 记录来电号码
			phoneNo = phoneNumber;
			catchstate = 2;
			break;
		}

		// Example: RINGING followed by IDLE gives catchstate 1. RINGING, then OFFHOOK, then IDLE
		// does not, because laststate is OFFHOOK by the time IDLE arrives.
		if (laststate == TelephonyManager.CALL_STATE_RINGING
				&& state == TelephonyManager.CALL_STATE_IDLE) {
			Log.d(TAG, "Miss Call");
			catchstate = 1;

		}
		// Updated only after the comparison above, so that comparison sees the state from the
		// previous broadcast.
		laststate = state;
	}

}
