/*
 * One row of a mailbox list, keyed by ItemId, with sender details, dates, flags and size.
 */
package com.zentetor.api.response;

import java.io.Serializable;
import java.util.Date;

public class MailListItemResponse implements Serializable {
	public String ItemId; // unique value
	public String ItemType;
	public String ItemClass;
	public String SenderAddrType;
	public String Sender; // emp no
	public String SenderEmailAddress; // emp mail
	public String SenderName; // emp name
	public String Subject;
	public String Importance;
	public Date ReceivedDateTime;
	public Date SentDateTime;
	public int OffSet;
	/**
	 * Being Boolean objects, these can hold null, and auto-unboxing a null throws
	 * NullPointerException.
	 */
	public Boolean IsHasAttach;
	public Boolean IsRead;
	public Boolean FlagStatus;
	public int Size;
	public String ReturnStatus;
	public String PhotoUrl;
	public String DisplayTo;
}
