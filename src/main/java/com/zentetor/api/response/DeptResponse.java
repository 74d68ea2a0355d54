/*
 * Department record identified by its Address; it turns into AddressResponse or
 * MailAddressResponse, and a collection into a deduplicated ordered set.
 */
package com.zentetor.api.response;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;

public class DeptResponse implements Serializable {
	public String CompCode;
	public String CompName;
	public String DeptCode;
	public String ParentCode;
	public String DeptName;
	public int DeptLevel;
	public String Address;
	public int IsSortNo;
	public int Count;
	/**
	 * Hash is the hash of Address, 0 when Address is null; equals compares hashes only, so sets
	 * keep one department per address.
	 */
	@Override
	public int hashCode() {
		return this.Address == null ? 0 : this.Address.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if(o == null) return false;
		return o.hashCode() == this.hashCode();
	}
	/**
	 * Name here is DeptCode rather than DeptName, and the type tag is "D".
	 */
	public AddressResponse toAddress(){
		return new AddressResponse(this.DeptCode, this.Address, "D");
	}

	public MailAddressResponse toMailAddress(){
		return new MailAddressResponse(this.DeptName, this.Address);
	}

	/**
	 * Source order is kept; a later department with the same address is skipped, keeping the first
	 * DeptName.
	 */
	public static LinkedHashSet<MailAddressResponse> toMailAddressList(Collection<DeptResponse> source) {
		LinkedHashSet<MailAddressResponse> result = new LinkedHashSet<>();
		for (DeptResponse one : source) {
			result.add(one.toMailAddress());
		}
		return result;
	}
}
