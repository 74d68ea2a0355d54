/*
 * Home payload grouping two banner arrays, three HomeBoardResponse arrays and a single Head entry.
 */
package com.zentetor.api.response;

import java.io.Serializable;

public class HomeResponse implements Serializable {
	public BannerResponse[] Banner;
	public BannerResponse[] Banner2;

	public HomeBoardResponse[] Notice;
	public HomeBoardResponse[] Press;
	public HomeBoardResponse[] HallaIn;

	public HomeBoardResponse Head;
}
