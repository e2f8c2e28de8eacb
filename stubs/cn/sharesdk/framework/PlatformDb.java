// Stand-in for ShareSDK (cn.sharesdk): the account a platform has signed in, kept in memory.
package cn.sharesdk.framework;

public class PlatformDb {

	/**
	 * Only the user id is held, in memory, and it is lost with the process; ShareSDK's PlatformDb
	 * also keeps the token and profile and persists them.
	 */
	private String userId;

	/** The signed-in user's id, null when none is signed in. */
	public String getUserId() {
		return userId;
	}

	void putAccount(String userId) {
		this.userId = userId;
	}

	void removeAccount() {
		userId = null;
	}
}
