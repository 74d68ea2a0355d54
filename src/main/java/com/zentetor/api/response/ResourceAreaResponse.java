/*
 * Area option with value, display name and a MyArea flag.
 */
package com.zentetor.api.response;

import java.io.Serializable;

public class ResourceAreaResponse implements Serializable {
	public String Value;
	public String DisplayName;
	public Boolean MyArea;
}
