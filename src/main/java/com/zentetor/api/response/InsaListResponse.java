/*
 * Pairs department and user arrays in a single result object.
 */
package com.zentetor.api.response;

public class InsaListResponse {
	public DeptResponse[] Depts;
	public UserResponse[] Users;
}
