/*
 * App version string together with the URL given alongside it.
 */
package com.zentetor.api.response;

public class AppVersionResponse {
	public String Version;
	public String Url;
}
