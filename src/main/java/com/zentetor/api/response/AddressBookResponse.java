/*
 * Address-book result carrying user and department lists plus a total count.
 */
package com.zentetor.api.response;

import java.util.List;

public class AddressBookResponse {
	public int TotalCount;
	public List<UserResponse> Users;
	public List<DeptResponse> Depts;
}
