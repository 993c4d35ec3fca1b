/*
 * Listens for posted status-bar notifications and rebroadcasts selected ones inside the app,
 * choosing the action and category from the source package name. A package name containing
 * "calendar" gives CateID 5, one containing "mail" gives CateID 6, and an exact match against four
 * fixed messaging packages gives CateID 0. The three checks are independent ifs, so one
 * notification can produce more than one broadcast. Titles and texts are read from the
 * notification's extras bundle.
 */
package com.ralrevio.connector.conn.characteristics.efcp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class MessageTransferring extends NotificationListenerService {

	private Context mContext;

	private static final String TAG = "MessageTrans";

	public final static String Calendar = "CalendarFor";

	/**
	 * Only stores the context. The platform creates listener services through the no-argument
	 * constructor, where mContext stays unset.
	 */
	public MessageTransferring(Context context) {
		mContext = context;
	}

	public MessageTransferring() {
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	@SuppressLint("NewApi")
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		Log.d(TAG,"openPPP=" + sbn.getPackageName());
				// Case-sensitive substring test on the package name, so any package whose name
				// contains "calendar" qualifies.
				if (sbn.getPackageName().contains("calendar")) {
				Notification mNotification = sbn.getNotification();
					Log.d(TAG, "open1=" + mNotification.extras.getString("android.title"));
					if (mNotification != null) {
						Intent intent = new Intent("com.wahoo.calendar");
						// getPackageName here is this service's own package, so delivery is
						// limited to this app.
						intent.setPackage(getPackageName());
						intent.putExtra("APPID", sbn.getPackageName());
						intent.putExtra("CateID", 5);
						intent.putExtra("Title", mNotification.extras.getString("android.title"));
						intent.putExtra("MessageBody", mNotification.extras.getString("android.text"));
						sendBroadcast(intent);
						Log.d(TAG, "send it out");
					}
					}
		if (sbn.getPackageName().contains("mail")) {
			Notification mNotification = sbn.getNotification();
			Log.d(TAG, "open1=" + mNotification.extras.getString("android.title"));
			if (mNotification != null) {
				Intent intent = new Intent("com.wahoo.email");
				intent.setPackage(getPackageName());
				intent.putExtra("APPID", sbn.getPackageName());
				intent.putExtra("CateID", 6);
				// For mail, the notification title becomes MessageBody, while Title is a fixed
				// string.
				intent.putExtra("MessageBody", mNotification.extras.getString("android.title"));
				intent.putExtra("Title", "You have mails");
				sendBroadcast(intent);
				Log.d(TAG, "send it out");
			}
		}
			// Exact package-name equality, unlike the substring tests above.
			if (sbn.getPackageName().equals("com.skype.raider") || sbn.getPackageName().equals("com.whatsapp")
					|| sbn.getPackageName().equals("jp.naver.line.android") ||sbn.getPackageName().equals("com.melvera.SmartGPS") ) {
				Notification mNotification = sbn.getNotification();
				Log.d(TAG, "open1=" + mNotification.extras.getString("android.title"));
				if (mNotification != null) {
					CharSequence title = mNotification.extras.getCharSequence("android.title");
					String contact = title != null ? title.toString() : "";
					// Prefers the ticker text and falls back to the "android.text" extra; if both
					// are null the content becomes "".
					CharSequence ticker = mNotification.tickerText;
					if (ticker == null) {
						ticker = mNotification.extras.getCharSequence("android.text");
					}
					String content = ticker != null ? ticker.toString() : "";
					// ticker text starts with the sender name; keep only the message part
					String message = content.startsWith(contact) ? content.substring(contact.length(), content.length()) : content;
					Log.d(TAG, "open2=" + message);
					Intent intent = new Intent("com.wahoo.message");
					intent.setPackage(getPackageName());
					intent.putExtra("APPID", sbn.getPackageName());
					// Category 0 marks chat messages, alongside 5 for calendar and 6 for mail
					// above.
					intent.putExtra("CateID", 0);
					intent.putExtra("Title", contact);
					intent.putExtra("MessageBody", message);
					sendBroadcast(intent);
					Log.d(TAG, "send it out");
				}
			}

		}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {

	}

}
