/*
 * Reservation detail with resource, owner contact, state, title, contents, timing strings, files,
 * image, attendee count and list.
 */
package com.zentetor.api.response;

import java.io.Serializable;

public class ResourceReservationResponse implements Serializable {
	public String SEQ;
	public String RESOURCE_NAME;
	public String OwnerDisplayName;
	public String OwnerEmailAddress;
	public String Comp;
	public int State;
	public String Title;
	public String CONTENTS;
	public String ReservationType;
	public String ReservationTime;
	public AttachmentResponse[] Files;
	public String Img;
	public int UserCount;
	/**
	 * Attendees use MailAddressResponse, so they compare by email address only.
	 */
	public MailAddressResponse[] Users;

	/**
	 * Button flags are Boolean objects and may be null.
	 */
	public Boolean ViewStartBt;
	public Boolean ViewEndBt;
	public Boolean ViewCancelBt;

	public Boolean IsOwner;
	public String Phone;
	public String MobilePhone;
}
