/*
 * Board list page holding the posts and a TotalCount number.
 */
package com.zentetor.api.response;

import java.util.List;

public class BoardListResponse {
	public int TotalCount;
	public List<BoardResponse> Boards;
}
