/*
 * Generic envelope with a success flag, message text and a typed value.
 */
package com.zentetor.api.response;

public class ServiceResponse<T> {
	public Boolean success;
	public String message;
	public T value;
}
