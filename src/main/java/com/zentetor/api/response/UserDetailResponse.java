/*
 * UserResponse extended with the Depts array, inheriting its address-based equality.
 */
package com.zentetor.api.response;

import java.io.Serializable;

public class UserDetailResponse extends UserResponse implements Serializable {
	public DeptResponse[] Depts;
}
