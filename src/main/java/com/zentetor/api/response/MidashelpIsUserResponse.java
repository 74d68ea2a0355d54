/*
 * Primitive success flag together with a Msg string.
 */
package com.zentetor.api.response;

import java.io.Serializable;

public class MidashelpIsUserResponse implements Serializable {
	public boolean success;
	public String Msg;
}
