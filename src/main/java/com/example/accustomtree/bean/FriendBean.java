/*
 * Response bean whose result holds a list of FriendInfo records with string fields.
 */
package com.example.accustomtree.bean;

import java.io.Serializable;
import java.util.List;

public class FriendBean extends BaseJsonBean {

	private static final long serialVersionUID = 6198498259454957460L;

	public List<FriendInfo> result;

	/**
	 * Non-static inner class: each instance needs an enclosing FriendBean, and serializing it also
	 * writes that bean.
	 */
	public class FriendInfo implements Serializable {
		private static final long serialVersionUID = -8983755508678454071L;
		public String id;
		public String friendid;
		public String uname;
		public String imgsrc;
		public String isMyFriend;
		public String sex;
		public String signature;
		public String usercode;
		public String birthday;
	}
}
