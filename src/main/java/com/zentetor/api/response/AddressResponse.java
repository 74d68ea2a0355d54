/*
 * Recipient with a name, an email address and a type tag, identified by its address alone; it
 * turns into MailAddressResponse one at a time or in bulk.
 */
package com.zentetor.api.response;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;

public class AddressResponse implements Serializable {
	public String Name;
	public String EmailAddress;
	public String Type;

	public AddressResponse(String name, String emailAddress, String type){
		this.Name = name;
		this.EmailAddress = emailAddress;
		this.Type = type;
	}

	@Override
	public int hashCode() {
		return this.EmailAddress == null ? 0 : this.EmailAddress.hashCode();
	}

	/**
	 * Equality compares only hash codes, which come from EmailAddress with null giving 0, so two
	 * entries with one address match.
	 */
	@Override
	public boolean equals(Object o) {
		if(o == null) return false;
		return o.hashCode() == this.hashCode();
	}

	@Override
	public String toString() {
		return this.Name;
	}

	public MailAddressResponse toMailAddress(){
		return new MailAddressResponse(this.Name, this.EmailAddress);
	}

	/**
	 * Iteration order is kept, and a later entry whose address equals an earlier one is skipped.
	 */
	public static LinkedHashSet<MailAddressResponse> toMailAddressSet(Collection<AddressResponse> source) {
		LinkedHashSet<MailAddressResponse> result = new LinkedHashSet<>();
		for (AddressResponse one : source) {
			result.add(one.toMailAddress());
		}
		return result;
	}
}
