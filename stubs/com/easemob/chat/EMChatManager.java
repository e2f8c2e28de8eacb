// Stand-in for the EaseMob chat SDK 2.x (com.easemob): a local chat manager. No chat server can
// be reached, so login keeps the user, sendMessage files the message under its partner, and
// receive(EMMessage) is where the absent server would push a message in.
package com.easemob.chat;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {

	private static final String TAG = "EMChatManager";
	private static final EMChatManager instance = new EMChatManager();

	private final EMChatOptions chatOptions = new EMChatOptions();
	private final Map<String, EMConversation> conversations = new HashMap<String, EMConversation>();
	private final List<EMEventListener> eventListeners = new ArrayList<EMEventListener>();
	/** Each listener's event filter, null for all events. */
	private final List<List<EMNotifierEvent.Event>> eventFilters = new ArrayList<List<EMNotifierEvent.Event>>();
	private final List<EMConnectionListener> connectionListeners = new ArrayList<EMConnectionListener>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String currentUser;

	public static EMChatManager getInstance() {
		return instance;
	}

	public EMChatOptions getChatOptions() {
		return chatOptions;
	}

	/** The listener gets only the events named. */
	public void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
		eventListeners.add(listener);
		eventFilters.add(Arrays.asList(events));
	}

	/** The listener gets every event. */
	public void registerEventListener(EMEventListener listener) {
		eventListeners.add(listener);
		eventFilters.add(null);
	}

	public void addConnectionListener(EMConnectionListener listener) {
		connectionListeners.add(listener);
	}

	/** Keeps userName as the current user, then reports success and the connection. */
	public void login(String userName, String password, EMCallBack callback) {
		currentUser = userName;
		callback.onSuccess();
		for (EMConnectionListener listener : new ArrayList<EMConnectionListener>(connectionListeners)) {
			listener.onConnected();
		}
	}

	/** The logged-in user's name; null before login. */
	public String getCurrentUser() {
		return currentUser;
	}

	/** The conversation with userName, created empty on first use. */
	public synchronized EMConversation getConversation(String userName) {
		EMConversation conversation = conversations.get(userName);
		if (conversation == null) {
			conversation = new EMConversation();
			conversations.put(userName, conversation);
		}
		return conversation;
	}

	/** Unread messages over all conversations. */
	public synchronized int getUnreadMsgsCount() {
		int count = 0;
		for (EMConversation conversation : conversations.values()) {
			count += conversation.getUnreadMsgCount();
		}
		return count;
	}

	/** Sends as the current user: the message joins the conversation with its receiver. */
	public void sendMessage(EMMessage message, EMCallBack callback) {
		message.setFrom(currentUser);
		getConversation(message.getTo()).addMessage(message, false);
		if (EMChat.getInstance().isDebugMode()) {
			Log.d(TAG, "sent " + message);
		}
		callback.onSuccess();
	}

	/**
	 * A message arrives from its sender: on the main thread it joins the conversation with the
	 * sender as unread, and the listeners registered for EventNewMessage are told.
	 */
	public void receive(final EMMessage message) {
		Runnable deliver = new Runnable() {
			@Override
			public void run() {
				getConversation(message.getFrom()).addMessage(message, true);
				if (EMChat.getInstance().isDebugMode()) {
					Log.d(TAG, "received " + message);
				}
				notifyEvent(new EMNotifierEvent(EMNotifierEvent.Event.EventNewMessage, message));
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver.run();
		} else {
			mainHandler.post(deliver);
		}
	}

	private void notifyEvent(EMNotifierEvent event) {
		// A copy, since a listener may register another one while being told.
		List<EMEventListener> listeners = new ArrayList<EMEventListener>(eventListeners);
		List<List<EMNotifierEvent.Event>> filters = new ArrayList<List<EMNotifierEvent.Event>>(eventFilters);
		for (int i = 0; i < listeners.size(); i++) {
			if (filters.get(i) == null || filters.get(i).contains(event.getEvent())) {
				listeners.get(i).onEvent(event);
			}
		}
	}
}
