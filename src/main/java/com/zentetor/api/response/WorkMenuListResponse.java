/*
 * Wrapper for the array of work menu entries.
 */
package com.zentetor.api.response;

public class WorkMenuListResponse {
	public WorkMenuResponse[] Menus;
}
