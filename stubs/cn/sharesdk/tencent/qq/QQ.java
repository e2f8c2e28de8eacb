// Stand-in for ShareSDK's QQ platform (cn.sharesdk.tencent.qq).
package cn.sharesdk.tencent.qq;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {

	public static final String NAME = "QQ";

	@Override
	public String getName() {
		return NAME;
	}

	/** QQ's keys: gender the text 男 or 女, figureurl. */
	@Override
	protected HashMap<String, Object> userInfo(String userId, String nickname, int sex, String avatar) {
		HashMap<String, Object> res = super.userInfo(userId, nickname, sex, avatar);
		res.put("gender", sex == 1 ? "男" : "女");
		// Only figureurl is set; QQ's user info also has figureurl_1, figureurl_2 and the
		// figureurl_qq_ keys.
		res.put("figureurl", avatar);
		return res;
	}
}
