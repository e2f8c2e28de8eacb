// Stand-in for ShareSDK (cn.sharesdk): a sign-in and share platform. No platform can be reached,
// so the account comes from Java system properties:
//   sharesdk.userId       the account's user id; unset: showUser reports onError
//   sharesdk.nickname     its nickname
//   sharesdk.sex          1 = male, 2 = female (0 or unset: unknown)
//   sharesdk.avatar       its avatar url
//   sharesdk.clientValid  whether the platform's app is installed (default true)
// Callbacks come on a background thread.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {

	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;
	public static final int SHARE_WEBPAGE = 4;

	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;
	private boolean ssoDisabled;

	public abstract String getName();

	/** The user info map the platform reports; each platform adds its own keys. */
	protected HashMap<String, Object> userInfo(String userId, String nickname, int sex, String avatar) {
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("nickname", nickname);
		return res;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** true: sign in through the web page rather than the platform's app. */
	public void SSOSetting(boolean disable) {
		ssoDisabled = disable;
	}

	public boolean isSSODisabled() {
		return ssoDisabled;
	}

	public boolean isClientValid() {
		// Reads sharesdk.clientValid here; ShareSDK itself checks whether the platform's app is
		// installed on the device.
		return Boolean.parseBoolean(System.getProperty("sharesdk.clientValid", "true"));
	}

	/** Whether an account is signed in. */
	public boolean isValid() {
		// True as soon as showUser has stored a user id; ShareSDK's isValid also needs a stored
		// token that has not expired.
		return db.getUserId() != null;
	}

	/** Callbacks reach the app on the main thread, where its listeners toast. */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	public void removeAccount() {
		db.removeAccount();
	}

	/**
	 * Signs in the account of the system properties and reports its info to onComplete with
	 * ACTION_USER_INFOR; with no sharesdk.userId set, reports onError. account: null for the
	 * signed-in user, the only one this stand-in knows.
	 */
	public void showUser(String account) {
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				// No app or web sign-in runs here, so SSOSetting and the account argument change
				// nothing.
				String userId = System.getProperty("sharesdk.userId");
				if (userId == null) {
					listener.onError(Platform.this, ACTION_USER_INFOR,
							new Throwable(getName() + ": no account (sharesdk.userId) to sign in"));
					return;
				}
				String nickname = System.getProperty("sharesdk.nickname");
				db.putAccount(userId);
				listener.onComplete(Platform.this, ACTION_USER_INFOR, userInfo(userId, nickname,
						Integer.getInteger("sharesdk.sex", 0), System.getProperty("sharesdk.avatar")));
			}
		});
	}

	/**
	 * Reports onComplete with ACTION_SHARE and the fields shared; onError when the platform's app
	 * is not installed (sharesdk.clientValid false), since sharing goes through it.
	 */
	public void share(final ShareParams params) {
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				if (!isClientValid()) {
					listener.onError(Platform.this, ACTION_SHARE, new Throwable(getName() + ": the app is not installed"));
					return;
				}
				listener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>(params.fields));
			}
		});
	}

	/** The platform's NAME. */
	@Override
	public String toString() {
		return getName();
	}

	public static class ShareParams {

		final HashMap<String, Object> fields = new HashMap<String, Object>();

		public void setTitle(String title) {
			fields.put("title", title);
		}

		public void setTitleUrl(String titleUrl) {
			fields.put("titleUrl", titleUrl);
		}

		public void setText(String text) {
			fields.put("text", text);
		}

		public void setImageUrl(String imageUrl) {
			fields.put("imageUrl", imageUrl);
		}

		public void setSite(String site) {
			fields.put("site", site);
		}

		public void setSiteUrl(String siteUrl) {
			fields.put("siteUrl", siteUrl);
		}

		public void setUrl(String url) {
			fields.put("url", url);
		}

		public void setShareType(int shareType) {
			fields.put("shareType", shareType);
		}
	}
}
