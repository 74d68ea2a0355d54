/*
 * Mail recipient made of a display name and an address, identified by the address alone.
 */
package com.zentetor.api.response;

import java.io.Serializable;

public class MailAddressResponse implements Serializable {
	public String DisplayName;
	public String EMailAddress;

	public MailAddressResponse(String name, String address){
		this.DisplayName = name;
		this.EMailAddress = address;
	}

	@Override
	public int hashCode() {
		return this.EMailAddress == null ? 0 : this.EMailAddress.hashCode();
	}

	/**
	 * equals compares only hash codes, taken from EMailAddress with null giving 0.
	 */
	@Override
	public boolean equals(Object o) {
		if(o == null) return false;
		return o.hashCode() == this.hashCode();
	}

	@Override
	public String toString() {
		return this.DisplayName;
	}

	/**
	 * Type tag stays empty, unlike the "U" and "D" tags set by UserResponse and DeptResponse.
	 */
	public AddressResponse toAddress(){
		return new AddressResponse(this.DisplayName, this.EMailAddress, "");
	}
}
