// Stand-in for ShareSDK's WeChat platform (cn.sharesdk.wechat.friends).
package cn.sharesdk.wechat.friends;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

	public static final String NAME = "Wechat";

	@Override
	public String getName() {
		return NAME;
	}

	/** WeChat's keys: sex an Integer (1 male, 2 female, 0 unknown), headimgurl, openid. */
	@Override
	protected HashMap<String, Object> userInfo(String userId, String nickname, int sex, String avatar) {
		HashMap<String, Object> res = super.userInfo(userId, nickname, sex, avatar);
		// WeChat's user info also has unionid, city, province and country, which are not added
		// here.
		res.put("openid", userId);
		res.put("sex", sex);
		res.put("headimgurl", avatar);
		return res;
	}
}
