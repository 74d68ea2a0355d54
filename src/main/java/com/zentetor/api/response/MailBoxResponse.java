/*
 * Mail folder node linked by ParentFolderId, with child, unread and total counts and a sort
 * number.
 */
package com.zentetor.api.response;

import java.io.Serializable;

public class MailBoxResponse implements Serializable {
	public String FolderId;
	public String FolderType;
	public String ParentFolderId;
	public String FolderClass;
	public String DisplayName;
	public int ChildFolderCount;
	public int UnreadCount;
	public int TotalCount;
	public int SortNumber;

	/**
	 * Fixed folder-kind strings whose values equal their names.
	 */
	public static final String INBOX = "INBOX";
	public static final String SENTITEMS = "SENTITEMS";
	public static final String DELETEDITEMS = "DELETEDITEMS";
}
