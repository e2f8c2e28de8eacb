/*
 * Response bean that adds habit, friend and fan counts, as strings, to recode and message.
 */
package com.example.accustomtree.bean;

public class UserAccustomsBean extends BaseJsonBean {
	private static final long serialVersionUID = 5195472256665340995L;
	public String habitcount;
	public String friendcount;
	public String fanscount;
}
