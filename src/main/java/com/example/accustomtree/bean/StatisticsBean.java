/*
 * Serializable bean with its own recode, string statistics and a list of CommentsBeans; it does
 * not extend BaseJsonBean.
 */
package com.example.accustomtree.bean;

import java.io.Serializable;
import java.util.List;

public class StatisticsBean implements Serializable {
	private static final long serialVersionUID = -1252318753440167941L;
	public String singcountday;
	public String inday;
	public String motto;
	public String growthdate;
	public String recode;
	public List<CommentsBeans> commentList;
	/**
	 * Inner class, so each entry carries its enclosing StatisticsBean when serialized.
	 */
	public class CommentsBeans implements Serializable {
		private static final long serialVersionUID = 9016658705369069176L;
		public String addpersoncount;
		public String timeinterval;
		public String dayFactor1;
		public String habit_id;
	}
}
