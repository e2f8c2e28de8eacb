/*
 * Response bean that adds a single isclock string to recode and message.
 */
package com.example.accustomtree.bean;

public class Clockstatebean extends BaseJsonBean {
	private static final long serialVersionUID = -4016315286626475528L;
	public String isclock;
}
