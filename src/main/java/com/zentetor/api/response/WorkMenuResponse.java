/*
 * Work menu entry with key, name and count.
 */
package com.zentetor.api.response;

import java.io.Serializable;

public class WorkMenuResponse implements Serializable {
	public String MenuKey; // 메뉴 key 고정
	public String MenuName;
	public int MenuCount;

	/**
	 * Menu key strings; each value is its constant's name in title case.
	 */
	public static final String SCHEDULE = "Schedule";
	public static final String TASK = "Task";
	public static final String REPORT = "Report";
	public static final String PLAN = "Plan";
}
