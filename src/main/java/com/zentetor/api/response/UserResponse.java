/*
 * Employee record identified by its EmailAddress; it converts to AddressResponse and
 * MailAddressResponse, and a collection into an ordered set.
 */
package com.zentetor.api.response;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;

public class UserResponse implements Serializable {
	public String EmpNo;
	public String UserKey;
	public String CompCode;
	public String CompName;
	public String DeptCode;
	public String DeptName;
	public String UserName;
	public String LevelName;
	public String JikgunName;
	public String PositionName;
	public String MobilePhone;
	public String LocationPhone;
	public String EmailAddress;
	public String EmailAlias;
	public String DisplayName;
	public String MyPhotoUrl;
	public int IsSortNo;
	public Boolean IsDeptOverlap;

	/**
	 * Hash is the hash of EmailAddress, 0 when null; equals compares hashes only, so users sharing
	 * an address collapse in sets.
	 */
	@Override
	public int hashCode() {
		return this.EmailAddress == null ? 0 : this.EmailAddress.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if(o == null) return false;
		return o.hashCode() == this.hashCode();
	}
	
	/**
	 * AddressResponse takes UserName, while toMailAddress below takes DisplayName.
	 */
	public AddressResponse toAddress(){
		return new AddressResponse(this.UserName, this.EmailAddress, "U");
	}

	public MailAddressResponse toMailAddress(){
		return new MailAddressResponse(this.DisplayName, this.EmailAddress);
	}

	/**
	 * Source order is kept; a later user with the same address is skipped and the first
	 * DisplayName is kept.
	 */
	public static LinkedHashSet<MailAddressResponse> toMailAddressList(Collection<UserResponse> source) {
		LinkedHashSet<MailAddressResponse> result = new LinkedHashSet<>();
		for (UserResponse one : source) {
			result.add(one.toMailAddress());
		}
		return result;
	}
}
