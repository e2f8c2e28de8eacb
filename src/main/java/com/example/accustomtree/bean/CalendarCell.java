/*
 * Mutable holder for one calendar cell: week, tag and day numbers plus first and signed flags.
 * Both flags are public fields and also have accessors, so either route reads and writes the same
 * value.
 */
package com.example.accustomtree.bean;

public class CalendarCell {

	private int week;
	private int tag;
	public boolean isFirst;
	public boolean isSigned;
	private int day;

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public boolean isFirst() {
		return isFirst;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public void setFirst(boolean isFirst) {
		this.isFirst = isFirst;
	}

	public boolean isSigned() {
		return isSigned;
	}

	public void setSigned(boolean isSigned) {
		this.isSigned = isSigned;
	}
}
