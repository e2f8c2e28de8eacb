/*
 * User profile of the type held in ATPApplication.user, with friend, habit and fan counts kept as
 * strings alongside identity fields.
 */
package com.example.accustomtree.bean;

public class UserInfo {
	public String userId;// 用户在服务器的id
	public String nickname;
	public String headimgurl;
	public String tag;
	public String sex;
	public String local_userId;// 用户账号
	public String platformType;// 登录方式
	public String birthday;
	public String usercode;

	public String friendcount;
	public String habitcount;
	public String fanscount;
}
