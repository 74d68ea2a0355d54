/*
 * Work list holding the items array and a Count number.
 */
package com.zentetor.api.response;

public class WorkListResponse {
	public WorkListItemResponse[] Items;
	public int Count;
}
