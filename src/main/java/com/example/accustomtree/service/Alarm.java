/*
 * Runs when a habit reminder broadcast arrives and chooses between an audible alarm and a
 * status-bar notification. onReceive reads the extras and calls ring or notify. ring plays a raw
 * sound and vibrates once. notify builds a notification, using a channel on Android 8 and later,
 * whose tap opens the sign-in screen.
 */
package com.example.accustomtree.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;

import com.example.accustomtree.R;
import com.example.accustomtree.accustom.activity.LoginActivity;

/**
 * Fires a habit reminder set by SettingAlarmActivity. Extras: "accustomName", the habit's name,
 * and "alarmType", 0 for an alarm (sound and vibration) and 1 for a status-bar notification.
 */
public class Alarm extends BroadcastReceiver {
	/**
	 * On Android 8 and later every reminder notification is posted to this channel; creating it
	 * again with the same id does not make a second channel.
	 */
	private static final String CHANNEL_ID = "habit_alarm";

	@Override
	public void onReceive(Context context, Intent intent) {
		String accustomName = intent.getStringExtra("accustomName");
		// When the extra is missing, the value falls back to 1, so the reminder becomes a
		// notification.
		int alarmType = intent.getIntExtra("alarmType", 1);
		if (alarmType == 0) {
			ring(context);
		} else {
			notify(context, accustomName);
		}
	}

	/** 闹铃: plays the reminder sound once and vibrates. */
	private void ring(Context context) {
		// create returns null when the sound cannot be opened; the vibration still reminds.
		MediaPlayer player = MediaPlayer.create(context.getApplicationContext(), R.raw.tx);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Frees the player once the sound ends; without this each alarm would keep its
					// player.
					mp.release();
				}
			});
			player.start();
		}

		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// The pattern starts at once, vibrates 800 ms, pauses 400 ms and vibrates 800 ms again; -1
		// plays it once with no repeat.
		vibrator.vibrate(new long[] { 0, 800, 400, 800 }, -1);
	}

	/** 通知栏提醒: a notification naming the habit; a tap opens the app through the sign-in screen. */
	private void notify(Context context, String accustomName) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.chat_alarm), NotificationManager.IMPORTANCE_DEFAULT);
			manager.createNotificationChannel(channel);
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		Intent launch = new Intent(context, LoginActivity.class);
		// Needed because the activity is started from a receiver's context, which is not an
		// activity.
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT means every reminder shares one PendingIntent to
		// the same screen.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launch,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.tree)
				.setContentTitle(context.getString(R.string.chat_alarm))
				.setContentText(accustomName)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		// The id comes from the current time cut to int, so each reminder adds a separate
		// notification instead of replacing the last.
		manager.notify((int) System.currentTimeMillis(), builder.build());
	}
}
