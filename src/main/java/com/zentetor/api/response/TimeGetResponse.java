/*
 * One dated record with start and end strings, AMCheck and PMCheck, OTWeek and OTMonth doubles.
 */
package com.zentetor.api.response;

import java.io.Serializable;
import java.util.Date;

public class TimeGetResponse implements Serializable {
	public Date Date;
	public String StartTime;
	public String EndTime;
	public Boolean AMCheck;
	public Boolean PMCheck;
	public double OTWeek;
	public double OTMonth;
	public Boolean UseButton;
}
