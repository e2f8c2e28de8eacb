/*
 * Reuses the parent's rows and two-step request with three changes: the follow state comes from
 * each row's isMyFriend, userId is named as the follower in the fans request, and the host is sent
 * 1003 before the parent's 1002.
 */
package com.example.accustomtree.adapter;

import android.app.Activity;
import android.os.Handler;

import com.example.accustomtree.bean.FriendBean;

import java.util.List;

/**
 * 粉丝列表。panduan "2" 是自己的粉丝（从"我"进入），每行可回关或取消关注：isMyFriend "1"
 * 表示已关注对方。panduan "1" 是别人的粉丝，只显示。关系改好后给宿主 handler 发 1003（提示成功）
 * 和 1002（清空重载）。行与请求同 FriendlistAdapte。
 */
public class Homepage_fansAdapte extends FriendlistAdapte {
	/** 列表主人的本地 id，自己的列表里就是操作者 */
	private String userId;

	public Homepage_fansAdapte(Activity activity, Handler handler, List<FriendBean.FriendInfo> list, String userId, String panduan) {
		super(activity, handler, list, "2".equals(panduan));
		this.userId = userId;
	}

	@Override
	protected boolean isFollowed(FriendBean.FriendInfo info) {
		// Anything other than exactly "1", including null, counts as not followed, so the button
		// offers 关注 and the add requests are sent.
		return "1".equals(info.isMyFriend);
	}

	@Override
	protected String fansId() {
		return userId;
	}

	@Override
	protected void onChanged() {
		// Sent before 1002 on the same handler, so the host handles it before the reload message.
		handler.sendEmptyMessage(1003);
		super.onChanged();
	}
}
