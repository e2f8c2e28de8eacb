/*
 * Serializable base that carries the recode and message strings used by the response beans that
 * extend it.
 */
package com.example.accustomtree.bean;

import java.io.Serializable;

public class BaseJsonBean implements Serializable {
	private static final long serialVersionUID = -6325837218798356922L;
	public String recode;
	public String message;
}
