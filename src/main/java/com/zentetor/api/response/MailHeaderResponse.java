/*
 * One mail header as a name and value string pair.
 */
package com.zentetor.api.response;

import java.io.Serializable;

public class MailHeaderResponse implements Serializable {

	public String HeaderName;
	public String Value;
	
}
