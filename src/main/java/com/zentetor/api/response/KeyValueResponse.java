/*
 * Key and value string pair filled by its constructor.
 */
package com.zentetor.api.response;

public class KeyValueResponse {
	public String Key;
	public String Value;
	public KeyValueResponse(String key, String value){
		this.Key = key;
		this.Value = value;
	}
}
