/*
 * Resource entry with code, name, kind name and an attender limit count.
 */
package com.zentetor.api.response;

import java.io.Serializable;

public class ResourceFindPossibleItemResponse implements Serializable {
	public String Resource_code;
	public String Resource_name;
	public int Attender_limit;
	public String resource_kind_name;
}
