/*
 * Serializable holder of a nickname, a head image URL and sex.
 */
package com.example.accustomtree.bean;

import java.io.Serializable;

public class UserBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public String nickname;
	public String headimgurl;
	public String sex;
}
