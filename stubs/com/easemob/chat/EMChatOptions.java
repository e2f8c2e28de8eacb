// Stand-in for the EaseMob chat SDK 2.x (com.easemob): how new messages are announced.
package com.easemob.chat;

public class EMChatOptions {

	private boolean notifyBySoundAndVibrate = true;
	private boolean noticeBySound = true;
	private boolean noticedByVibrate = true;
	private boolean useSpeaker = true;
	private boolean showNotificationInBackground = true;

	/** Whether a new message is announced at all. */
	public void setNotifyBySoundAndVibrate(boolean value) {
		notifyBySoundAndVibrate = value;
	}

	public boolean getNotifyBySoundAndVibrate() {
		return notifyBySoundAndVibrate;
	}

	public void setNoticeBySound(boolean value) {
		noticeBySound = value;
	}

	public boolean getNoticedBySound() {
		return noticeBySound;
	}

	public void setNoticedByVibrate(boolean value) {
		noticedByVibrate = value;
	}

	public boolean getNoticedByVibrate() {
		return noticedByVibrate;
	}

	/** Voice messages play through the speaker rather than the earpiece. */
	public void setUseSpeaker(boolean value) {
		useSpeaker = value;
	}

	public boolean getUseSpeaker() {
		return useSpeaker;
	}

	public void setShowNotificationInBackgroud(boolean value) {
		showNotificationInBackground = value;
	}

	public boolean getShowNotificationInBackgroud() {
		return showNotificationInBackground;
	}
}
