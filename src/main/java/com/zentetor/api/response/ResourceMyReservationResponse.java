/*
 * One reservation row with resource, owner, title, start and end times, state, total count and
 * button-visibility flags.
 */
package com.zentetor.api.response;

import java.io.Serializable;
import java.util.Date;

public class ResourceMyReservationResponse implements Serializable {
	public String SEQ;
	public String Resource_Name;
	public String Owner;
	public String Title;
	public Date STARTTime;
	public Date ENDTime;
	public int State;
	public int TotalCount;

	public Boolean ViewStartBt;
	public Boolean ViewEndBt;
	public Boolean ViewCancelBt;
}
