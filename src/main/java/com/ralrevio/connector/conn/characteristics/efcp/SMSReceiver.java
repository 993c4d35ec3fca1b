/*
 * Listens for incoming SMS and rebroadcasts each one inside this app. All parts of a message are
 * joined into one body before the app's broadcast is sent, so receivers see one message rather
 * than its fragments.
 */
package com.ralrevio.connector.conn.characteristics.efcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Turns the system's SMS_RECEIVED broadcast into an SMS broadcast for this app only, carrying
 * APPID, CateID, Title (the sender) and MessageBody (the text of all the message's parts) extras,
 * as CallStateListener does for calls.
 */
public class SMSReceiver extends BroadcastReceiver {

	/** Custom broadcast: an SMS arrived */
	public static final String SMS = "SMS";

	/** The notification category of a social message */
	private static final int CATEGORY_SOCIAL = 4;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only SMS_RECEIVED is handled; any other action reaching this receiver returns without
		// broadcasting.
		if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		// With no parts there is no sender or text to report, so nothing is sent.
		if (messages == null || messages.length == 0) return;
		// A long SMS comes as several parts from one sender.
		StringBuilder body = new StringBuilder();
		for (SmsMessage message : messages) {
			body.append(message.getDisplayMessageBody());
		}
		Intent it = new Intent(SMS);
		// Setting the package limits delivery to receivers in this app.
		it.setPackage(context.getPackageName());
		it.putExtra("APPID", "android.app.sms");
		// The category travels as an int extra, so receivers must read it with getIntExtra.
		it.putExtra("CateID", CATEGORY_SOCIAL);
		it.putExtra("Title", messages[0].getDisplayOriginatingAddress());
		it.putExtra("MessageBody", body.toString());
		context.sendBroadcast(it);
	}
}
