/*
 * Mail list page holding the rows plus a TotalCount number.
 */
package com.zentetor.api.response;

import java.util.List;

public class MailListResponse {
	public int TotalCount;
	public List<MailListItemResponse> Mails;
}
