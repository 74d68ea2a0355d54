/*
 * One row of an approval list, keyed by ApprovalID, with state, dates, title, form name and flags.
 */
package com.zentetor.api.response;

import java.io.Serializable;
import java.util.Date;

public class ApprovalListItemResponse implements Serializable {
	public String ApprovalID; // unique value
	public String DocState;
	public String DisplayName;
	public Date CreateDate;
	public Date CompleteDate;
	public String Title;
	public String FormName;
	public Boolean Flag;
	public Boolean IsFiles;
}
