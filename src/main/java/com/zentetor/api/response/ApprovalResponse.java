/*
 * Full approval document detail with metadata, body and process URLs, process steps and attached
 * files.
 */
package com.zentetor.api.response;

import java.io.Serializable;
import java.util.Date;

public class ApprovalResponse implements Serializable {
	public String ApprovalID;
	public String DocKey; // 이관 문서 문서번호
	public String DisplayName;
	public String State;
	public String Period; // 보존년한
	public String Security; // 보안등급
	public Date CreateDate;
	public Date CompleteDate;
	public String Title;
	public String DocClassName; // ", 구분하여 여러개도 들어옴
	public String BodyUrl;
	/**
	 * Process holds the step records inline, while BodyUrl and ProcessUrl carry links as strings.
	 */
	public ApprovalProcessResponse[] Process;
	public String ProcessUrl;

	public Boolean Flag;
	public AttachmentResponse[] Files;
}
