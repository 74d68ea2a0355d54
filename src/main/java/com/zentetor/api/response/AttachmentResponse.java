/*
 * One attached file with name, download URL, size as a long and an inline marker string.
 */
package com.zentetor.api.response;

import java.io.Serializable;

public class AttachmentResponse implements Serializable {
	public String FileName;
	public String FileURL;
	public long FileSize;
	public String IsInline;
}
