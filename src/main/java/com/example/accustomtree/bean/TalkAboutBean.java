/*
 * Post model filled from a string map by toBean, with nested comment and praise lists. Scalar
 * fields copy straight from map keys. The listcomment and listpraise values arrive as JSON array
 * text; toBean wraps each in an object, parses it through BaseBean and converts the rows into
 * CommentBean and PraiseBean entries.
 */
package com.example.accustomtree.bean;

import com.example.accustomtree.base.BaseBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TalkAboutBean implements Serializable {

	private static final long serialVersionUID = 9169210383499756527L;
	public String headimg;
	public String uName;
	public String content;
	public String title;
	public String heading;
	public String keepDay;
	public String signTime;
	public String sign_id;
	public String imgURL;
	public String praiseCount;
	public String commentCount;
	public String isPraise;
	public String userId;
	public String userCode;
	public List<CommentBean> commentList;
	public List<PraiseBean> praiseList;
	public String habit_id;

	/**
	 * CommentBean is an inner class, so creating one needs an enclosing TalkAboutBean; this
	 * returns one bound to this bean.
	 */
	public CommentBean getNewComment() {
		return new CommentBean();
	}

	/**
	 * Returns a PraiseBean bound to this bean, for the same inner-class reason.
	 */
	public PraiseBean getNewPraiseBean() {
		return new PraiseBean();
	}

	/**
	 * Some keys differ from the field names: content comes from countent, sign_id from singid,
	 * signTime from singtime and isPraise from tempsing.
	 */
	public void toBean(Map<String, String> map) {
		if (map != null) {
			this.keepDay = map.get("keepday");
			this.title = map.get("title");
			this.heading = map.get("heading");
			this.uName = map.get("uname");
			this.sign_id = map.get("singid");
			this.praiseCount = map.get("praisecount");
			this.commentCount = map.get("commentcount");
			this.signTime = map.get("singtime");
			this.content = map.get("countent");
			this.imgURL = map.get("imgurl");
			this.headimg = map.get("headimg");
			this.isPraise = map.get("tempsing");
			this.userId = map.get("user_id");
			this.userCode = map.get("usercode");
			this.habit_id = map.get("habit_id");
			String tempStr = null;
			BaseBean baseBean;
			List<Map<String, String>> tempList;
			tempStr = map.get("listcomment");
			if (tempStr != null) {
				JSONObject object = null;
				try {
					// The array text is wrapped; for example, [{"content":"hi"}] becomes
					// {"listcomment":[{"content":"hi"}]}, so BaseBean's data map holds the list
					// under that key.
					object = new JSONObject(
							"{\"listcomment\":" + tempStr + "}");
				} catch (Exception e) {
					e.printStackTrace();
				}
				baseBean = new BaseBean(object);
				// Unchecked cast that expects BaseBean to map the key to a list of string maps; if
				// the list is missing, commentList is set to an empty list.
				tempList = (List<Map<String, String>>) baseBean.getDataMap().get(
						"listcomment");
				List<CommentBean> beanList = new ArrayList<CommentBean>();
				if (tempList != null) {
					for (Map<String, String> temp : tempList) {
						CommentBean cb = new CommentBean();
						cb.to_UserId = temp.get("to_userid");
						cb.content = temp.get("content");
						cb.createTime = temp.get("createtime");
						cb.msg_id = temp.get("msg_id");
						cb.user_id = temp.get("user_id");
						cb.userName = temp.get("username");
						cb.to_UserName = temp.get("to_username");
						beanList.add(cb);
					}
				}
				// If listcomment is absent, commentList keeps its previous value; listpraise and
				// praiseList follow the same rule.
				this.commentList = beanList;
			}
			tempStr = map.get("listpraise");
			if (tempStr != null) {
				JSONObject object = null;
				try {
					object = new JSONObject(
							"{\"listpraise\":" + tempStr + "}");
				} catch (Exception e) {
					e.printStackTrace();
				}
				baseBean = new BaseBean(object);
				tempList = (List<Map<String, String>>) baseBean.getDataMap().get(
						"listpraise");
				List<PraiseBean> beanList = new ArrayList<PraiseBean>();
				if (tempList != null) {
					for (Map<String, String> temp : tempList) {
						PraiseBean pb = new PraiseBean();
						// The praise key sing_id fills sign_id.
						pb.sign_id = temp.get("sing_id");
						pb.praise_id = temp.get("praise_id");
						pb.user_id = temp.get("user_id");
						pb.imgsrc = temp.get("imgsrc");
						beanList.add(pb);
					}
				}
				this.praiseList = beanList;
			}
		}
	}

	/**
	 * Inner classes, so each comment or praise carries its enclosing TalkAboutBean when
	 * serialized.
	 */
	public class CommentBean implements Serializable {
		private static final long serialVersionUID = -8073243037660324803L;

		public String content;
		public String createTime;
		public String userName;
		public String user_id;
		public String msg_id;
		public String to_UserId;
		public String to_UserName;
	}

	public class PraiseBean implements Serializable {
		private static final long serialVersionUID = -6358423184625247381L;
		public String sign_id;
		public String praise_id;
		public String user_id;
		public String imgsrc;
	}
}
