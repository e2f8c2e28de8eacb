/*
 * Record filled from a string map by toBean and ordered by compareTo on the day in its createTime.
 */
package com.example.accustomtree.bean;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class RecordBean implements Comparable<Object> {
	public String state;
	public String singDate;
	public String createTime;
	public String habit_id;
	public String user_id;

	@Override
	public int compareTo(Object another) {
		// Stays 0 when the other object is not a RecordBean, when either createTime is null or
		// when parsing fails, so such records compare as equal.
		int order = 0;
		if (another instanceof RecordBean) {
			// Only the leading day part is parsed, so two records created at different hours of
			// the same day compare as 0.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			RecordBean bean = (RecordBean) another;
			Date anotherDate = null;
			Date curDate = null;
			try {
				if (bean.createTime != null)
					anotherDate = sdf.parse(bean.createTime);
				if (this.createTime != null)
					curDate = sdf.parse(this.createTime);
			} catch (Exception e) {
				Log.d("Accustom/RecordBean", "日期解析出错！");
			}

			if (anotherDate != null && curDate != null) {
				if (curDate.getTime() > anotherDate.getTime()) {
					order = 1;
				} else if (curDate.getTime() == anotherDate.getTime()) {
					order = 0;
				} else {
					order = -1;
				}

			}
		}

		return order;
	}

	/**
	 * The map keys are lowercase, such as createtime for createTime; a null map leaves every field
	 * unchanged.
	 */
	public void toBean(Map<String, String> map) {
		if (map != null) {
			this.createTime = map.get("createtime");
			this.habit_id = map.get("habit_id");
			this.user_id = map.get("user_id");
			this.singDate = map.get("singdate");
			this.state = map.get("state");
		}
	}
}
