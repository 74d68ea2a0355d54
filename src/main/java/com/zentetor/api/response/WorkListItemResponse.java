/*
 * One work list row with type, template, color, dates and times, progress numbers, child counts
 * and registering user.
 */
package com.zentetor.api.response;

import java.io.Serializable;
import java.util.Date;

public class WorkListItemResponse implements Serializable {
	public String WorkID;
	public String Template;
	public String TemplateName;
	public String Color;
	public int Signal;
	public int Rate;
	public Boolean Manager;
	public Boolean AllDayEvent;
	public Date StartDate;
	public Date EndDate;
	public String Title;
	/**
	 * StartTime and EndTime are ints here, separate from the StartDate and EndDate Date fields.
	 */
	public int EndTime;
	public int StartTime;
	public Boolean Read;
	public Boolean IsAttach;
	public String WorkType;
	public int ChildSchedule;
	public int ChildTask;
	public int MemberLevel;
	public int IntOfWidthDay;
	public Date LeftDay;
	public String ParentWorkID;

	public String RegUserName;
	public String RegEmailAddress;

	/**
	 * These type codes are plain static fields, not final, so any code can reassign them.
	 */
	public static String TYPE_SCHEDULE = "S";
	public static String TYPE_TASK = "T";
	public static String TYPE_REPORT = "R";
	public static String TYPE_PLAN = "P";
	public static String TYPE_TEMPLATE = "M";
}
