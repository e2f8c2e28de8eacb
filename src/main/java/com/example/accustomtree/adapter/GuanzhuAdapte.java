/*
 * Adds no behaviour of its own. The biaoshi string goes to the parent, where only "0" turns on the
 * unfollow button.
 */
package com.example.accustomtree.adapter;

import android.app.Activity;
import android.os.Handler;

import com.example.accustomtree.bean.FriendBean;

import java.util.List;

/**
 * 某人的关注列表（个人主页进入）。biaoshi "1" 是别人的列表，只显示；"0" 是自己的列表，
 * 每行可取消关注，成功后给宿主 handler 发 1002 重新加载：与 FriendlistAdapte 的行相同。
 */
public class GuanzhuAdapte extends FriendlistAdapte {

	public GuanzhuAdapte(Activity activity, Handler handler, List<FriendBean.FriendInfo> list, String biaoshi) {
		super(activity, handler, list, biaoshi);
	}
}
