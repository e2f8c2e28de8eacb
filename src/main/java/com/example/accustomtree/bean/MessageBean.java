/*
 * Plain holder of id, pid, content and an int type; it is not Serializable.
 */
package com.example.accustomtree.bean;

public class MessageBean {
	public String id;
	public String pid;
	public String content;
	public int type;
}
