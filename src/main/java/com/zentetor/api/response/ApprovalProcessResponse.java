/*
 * One step of an approval document's process, with actor name, activity, opinion and dates.
 */
package com.zentetor.api.response;

import java.io.Serializable;
import java.util.Date;

public class ApprovalProcessResponse implements Serializable {
	public String Process;
	public Date CompleteDate;
	public Date CreateDate;
	public String Name;
	public String Activity;
	public String Opinion;
}
