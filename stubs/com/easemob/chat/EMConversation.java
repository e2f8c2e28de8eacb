// Stand-in for the EaseMob chat SDK 2.x (com.easemob): the messages exchanged with one partner.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

	/**
	 * Kept only in memory, unlike the SDK's conversations, which are stored in its local database.
	 */
	private final List<EMMessage> messages = new ArrayList<EMMessage>();
	private int unreadMsgCount;

	void addMessage(EMMessage message, boolean unread) {
		messages.add(message);
		if (unread) {
			unreadMsgCount++;
		}
	}

	public int getAllMsgCount() {
		return messages.size();
	}

	/** The conversation's own list, oldest first; it grows as messages come and go. */
	public List<EMMessage> getAllMessages() {
		return messages;
	}

	public int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public void markAllMessagesAsRead() {
		unreadMsgCount = 0;
	}

	/** The newest message, or null when there is none. */
	public EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}
}
