/*
 * Key and display-name pair; the single constructor sets both fields.
 */
package com.zentetor.api.response;

import java.io.Serializable;

public class KeyDisplayNameResponse implements Serializable{
	public String Key;
	public String DisplayName;
	public KeyDisplayNameResponse(String key, String displayName){
		this.Key = key;
		this.DisplayName = displayName;
	}
}
