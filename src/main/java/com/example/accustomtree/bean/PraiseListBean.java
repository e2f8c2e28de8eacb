/*
 * Response bean whose result lists Praise entries, each made of string fields.
 */
package com.example.accustomtree.bean;

import java.io.Serializable;
import java.util.List;

public class PraiseListBean extends BaseJsonBean {
	
	private static final long serialVersionUID = -750076033546485781L;
	
	public List<Praise> result;
	/**
	 * Inner class bound to an enclosing PraiseListBean, which is serialized along with each
	 * Praise.
	 */
	public class Praise implements Serializable {
		private static final long serialVersionUID = 6463787333356292205L;
		public String sing_id;
		public String praise_id;
		public String user_id;
		public String imgsrc;
		public String signature;
		public String uname;
		public String ispraise;
		public String isgz;
		public String usercode;
	}
}
