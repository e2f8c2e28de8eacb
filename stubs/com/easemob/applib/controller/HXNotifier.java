// Stand-in for HXNotifier of the EaseMob UI demo (com.easemob.applib): posts an Android
// notification for a new chat message, as the chat options allow.
package com.easemob.applib.controller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

public class HXNotifier {

	private static final String CHANNEL_ID = "chat_messages";

	protected Context appContext;
	protected NotificationManager notificationManager;

	void init(Context context) {
		appContext = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					"Chat messages", NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	/**
	 * One notification per sender, replaced by the sender's next message: the sender as title,
	 * the text (or [图片]/[语音]) as content, the unread count as number; a tap opens the app.
	 */
	public void onNewMsg(EMMessage message) {
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		// Only this switch is checked; the demo's HXNotifier also posts only while the app is in
		// the background, and plays the tone and vibration itself rather than through notification
		// defaults.
		if (!options.getNotifyBySoundAndVibrate()) {
			return;
		}
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26
				? new Notification.Builder(appContext, CHANNEL_ID)
				: new Notification.Builder(appContext);
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(message.getFrom())
				.setContentText(preview(message))
				.setNumber(EMChatManager.getInstance().getUnreadMsgsCount())
				.setWhen(message.getMsgTime())
				.setAutoCancel(true);
		int defaults = 0;
		if (options.getNoticedBySound()) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (options.getNoticedByVibrate()) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		builder.setDefaults(defaults);
		Intent launch = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
		if (launch != null) {
			builder.setContentIntent(PendingIntent.getActivity(appContext, 0, launch,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		notificationManager.notify(message.getFrom(), 0, builder.build());
	}

	private String preview(EMMessage message) {
		switch (message.getType()) {
		case IMAGE:
			return "[图片]";
		case VOICE:
			return "[语音]";
		default:
			return ((TextMessageBody) message.getBody()).getMessage();
		}
	}
}
