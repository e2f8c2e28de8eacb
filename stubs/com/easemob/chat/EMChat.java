// Stand-in for the EaseMob chat SDK 2.x (com.easemob): SDK start-up. No chat server is reached;
// EMChatManager keeps everything locally.
package com.easemob.chat;

import android.content.Context;

public class EMChat {

	private static final EMChat instance = new EMChat();

	private Context appContext;
	private boolean debugMode;
	private boolean appInited;

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public Context getAppContext() {
		return appContext;
	}

	/** In debug mode EMChatManager logs each message it sends or receives. */
	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	/** The app says its listeners are in place. */
	public void setAppInited() {
		// Only a flag: nothing in EMChatManager waits on it, whereas the SDK holds back events
		// until this call.
		appInited = true;
	}

	public boolean isAppInited() {
		return appInited;
	}
}
