/*
 * Wrapper for a single Ment string value.
 */
package com.zentetor.api.response;

public class MentResponse {
	public String Ment;
}
