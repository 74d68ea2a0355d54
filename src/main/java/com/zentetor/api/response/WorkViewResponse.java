/*
 * Full work item detail with title, body and URL, template, dates, state, color, people lists with
 * permission ints, parent task, resource and attachments.
 */
package com.zentetor.api.response;

import java.io.Serializable;
import java.util.Date;

public class WorkViewResponse implements Serializable {
	public String WorkID;
	public String GUID;
	public String Title;
	public String BodyUrl;
	public String Template;
	public String TemplateName;
	public Date StartDate;
	public Date EndDate;
	public String Body;
	public Boolean AllDay;
	public int State;
	public String Color;
	public KeyDisplayNameResponse CreateUser;

	/**
	 * People and calendars come as KeyDisplayNameResponse pairs, and the single creator, parent
	 * task and resource use the same type.
	 */
	public KeyDisplayNameResponse[] Calencars;

	public KeyDisplayNameResponse[] Approval;

	public KeyDisplayNameResponse[] AttendanceUser;
	public int AttendanceUserPermmistion;

	public KeyDisplayNameResponse[] ShareUser;
	public int ShareUserPermmistion;

	public KeyDisplayNameResponse ParentTask;

	public KeyDisplayNameResponse Resource;

	public AttachmentResponse[] Attachments;

	public Boolean IsManager;
}
