/*
 * Holds a messageKey and messageVal string pair.
 */
package com.zentetor.api.response;

import java.io.Serializable;

public class GQmsIsUserResponse implements Serializable {
	public String messageKey;
	public String messageVal;
}
