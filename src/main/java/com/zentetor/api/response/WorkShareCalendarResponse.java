/*
 * Shared calendar choice with ID, name and a checked flag.
 */
package com.zentetor.api.response;

public class WorkShareCalendarResponse {
	public String ID;
	public String Name;
	public Boolean IsChecked;
}
