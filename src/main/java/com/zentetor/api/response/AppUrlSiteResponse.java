/*
 * One site entry pairing a domain string with its URL.
 */
package com.zentetor.api.response;

public class AppUrlSiteResponse {
    public String Domain;
    public String Url;
}
