/*
 * One board post with author, registration date, contents, hit count, attachments and an image
 * URL.
 */
package com.zentetor.api.response;

import java.io.Serializable;
import java.util.Date;

public class BoardResponse implements Serializable {
	public String BoardID;
	public String Subject;
	public Date RegDt;
	public String RegUserName;
	public String RegUserEmail;
	public String Contents;
	public String CalendarDay;
	public int Hit;
	public AttachmentResponse[] Files;
	public String ImageUrl;
}
