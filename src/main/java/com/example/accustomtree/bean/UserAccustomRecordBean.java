/*
 * Response bean for a user's profile counts and habits: result lists UserAccustomBean habits, each
 * with a listsing of AccustomRecordBean entries. All counts are strings.
 */
package com.example.accustomtree.bean;

import java.util.List;

public class UserAccustomRecordBean extends BaseJsonBean {

	private static final long serialVersionUID = -1780550420406625072L;
	public String imgsrc;
	public String usercode;
	public String signature;
	public String sex;
	public String dayFactorl;
	public String isgz;
	public String habitcount;
	public String friendcount;
	public String fanscount;
	public List<UserAccustomBean> result;

	public class UserAccustomBean {
		public String habit_id;
		public String title;
		public String createtime;
		public String clocktime;
		public String keepday;
		public List<AccustomRecordBean> listsing;

		/**
		 * Nested two levels deep: an AccustomRecordBean needs a UserAccustomBean, which in turn
		 * needs the outer bean.
		 */
		public class AccustomRecordBean {
			public String id;
			public String content;
			public String createtime;
			public String imgurl;
		}
	}
}
