/*
 * Resource option as a value and display name pair.
 */
package com.zentetor.api.response;

public class ResourceItemResponse {
	public String Value;
	public String DisplayName;
}
