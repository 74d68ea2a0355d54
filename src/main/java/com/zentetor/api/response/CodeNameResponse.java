/*
 * Plain code and name pair, used by SettingResponse for its companys array.
 */
package com.zentetor.api.response;

import java.io.Serializable;

public class CodeNameResponse implements Serializable {
	public String code;
	public String name;
}
