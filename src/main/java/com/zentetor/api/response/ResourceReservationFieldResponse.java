/*
 * One field with name, value and a visibility flag.
 */
package com.zentetor.api.response;

public class ResourceReservationFieldResponse {
	public String FiledName;
	public String FiledValue;
	public Boolean FiledView;
}
