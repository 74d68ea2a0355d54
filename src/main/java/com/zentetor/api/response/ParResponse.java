/*
 * Wrapper for a single Par string value.
 */
package com.zentetor.api.response;

public class ParResponse {
	public String Par;
}
