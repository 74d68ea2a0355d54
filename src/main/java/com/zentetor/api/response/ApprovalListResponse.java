/*
 * Approval list page holding the rows plus a TotalCount number.
 */
package com.zentetor.api.response;

import java.util.List;

public class ApprovalListResponse {
	public int TotalCount;
	public List<ApprovalListItemResponse> Approvals;
}
