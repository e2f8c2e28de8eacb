/*
 * Reads state from the singdatesate key and singDate from singdate; a null map changes nothing.
 */
package com.example.accustomtree.bean;

import java.util.Map;

public class RecordCheckBean {

	public String state;
	public String singDate;

	public void toBean(Map<String, String> map) {
		if (map != null) {
			this.state = map.get("singdatesate");
			this.singDate = map.get("singdate");
		}
	}
}
