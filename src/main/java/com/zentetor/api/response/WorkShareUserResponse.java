/*
 * Shared user entry that converts to an AddressResponse tagged "U", one at a time or as an ordered
 * set.
 */
package com.zentetor.api.response;

import java.util.Collection;
import java.util.LinkedHashSet;

public class WorkShareUserResponse {
	public String Color;
	public String UserName;
	public String EmailAddress;
	public Boolean IsChecked;

	public AddressResponse toAddress(){
		return new AddressResponse(this.UserName, this.EmailAddress, "U");
	}

	/**
	 * The set drops any later user whose address equals an earlier one, keeping the first.
	 */
	public static LinkedHashSet<AddressResponse> toAddressSet(Collection<WorkShareUserResponse> source) {
		LinkedHashSet<AddressResponse> result = new LinkedHashSet<>();
		for (WorkShareUserResponse one : source) {
			result.add(one.toAddress());
		}
		return result;
	}
}
