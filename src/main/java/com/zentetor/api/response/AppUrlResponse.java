/*
 * Wrapper for an array of sites, each pairing a domain with a URL.
 */
package com.zentetor.api.response;

public class AppUrlResponse {
    public AppUrlSiteResponse[] Site;
}
