/*
 * Compact board entry used by HomeResponse; RegDT stays a raw string rather than a Date.
 */
package com.zentetor.api.response;

import java.io.Serializable;

public class HomeBoardResponse implements Serializable {
	public String BoardID;
	public String MasterID;
	public String BoardTitle;
	public String Subject;
	public String BoardType;
	public String RegDT;
	public String Image;
}
