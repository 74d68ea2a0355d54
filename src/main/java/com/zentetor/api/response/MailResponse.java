/*
 * Full message detail with sender, dates, receipt flags, body, meeting fields, neighbour links,
 * recipients, headers and attachments.
 */
package com.zentetor.api.response;

import java.io.Serializable;
import java.util.Date;

public class MailResponse implements Serializable {
	public String ItemType;
	public String ItemClass;
	public String Subject;
	public String Importance;
	public String FromName;
	public String FromEmailAddress;
	public Date ReceivedDateTime;
	public Date SentDateTime;
	public int OffSet;
	/**
	 * These Boolean wrapper fields can be null; unboxing one that is null throws
	 * NullPointerException.
	 */
	public Boolean IsSentItems;
	public Boolean IsRead;
	public Boolean IsReadReceiptRequested;
	public Boolean IsDeliveryReceiptRequested;
	public Boolean FlagStatus;
	public String Body;
	public Date MeetingStart;
	public Date MeetingEnd;
	public String MeetingLocation;
	public String totalScheduleSEQ;
	public String PhotoUrl;
	public int Size;
	/**
	 * Prev and Next strings each pair with the int offset field of the same prefix.
	 */
	public String Prev;
	public String Next;
	public int PrevOffSet;
	public int NextOffSet;
	/**
	 * Recipient arrays hold MailAddressResponse, whose equals and hashCode use the address only.
	 */
	public MailAddressResponse[] ToRecipients;
	public MailAddressResponse[] CcRecipients;
	public MailAddressResponse[] BccRecipients;
	public String ReturnStatus;
	public MailHeaderResponse[] Header;
	public AttachmentResponse[] Attachments;

}
