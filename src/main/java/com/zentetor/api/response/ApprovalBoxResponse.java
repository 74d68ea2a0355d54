/*
 * Approval folder node in a tree linked by ParentFolderId, with depth, sort number and unread
 * count.
 */
package com.zentetor.api.response;

import java.io.Serializable;

public class ApprovalBoxResponse implements Serializable {
	public String FolderId;
	public String ParentFolderId;
	public String DisplayName;
	public String FolderType;
	public int UnreadCount;
	public int Depth;
	public int SortNumber;

	/**
	 * Fixed folder-kind strings whose values equal their own names.
	 */
	public static final String DRAFT = "DRAFT";
	public static final String COMPLETE = "COMPLETE";
	public static final String ARRIVE = "ARRIVE";
	public static final String PROCESS = "PROCESS";
	public static final String REJECT = "REJECT";
	public static final String TEMP = "TEMP";
	public static final String RECEIVE_P = "RECEIVE_P";
}
