/*
 * Banner entry pairing an image string with a link URL.
 */
package com.zentetor.api.response;

import java.io.Serializable;

public class BannerResponse implements Serializable {
	public String Image;
	public String LinkURL;
}
