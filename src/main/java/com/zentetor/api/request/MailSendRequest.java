/*
 * Data holder for sending a mail, whose public field names become the JSON keys when Gson
 * serializes it, so renaming a field changes what the server receives.
 */
package com.zentetor.api.request;

import com.zentetor.api.response.MailAddressResponse;

public class MailSendRequest {

    public String LoginKey;
    public String MailType;     // 메일 종류
    public String MailID;       // 메일 식별자
    public String Subject;      // 제목
    public String Body;         // 본문
    /**
     * Recipients use the MailAddressResponse type, so address objects taken from a server response
     * can be passed straight in.
     */
    public MailAddressResponse[] ToRecipients;
    public MailAddressResponse[] CcRecipients;
    public MailAddressResponse[] BccRecipients;
    /**
     * Attachment changes go as two lists, files to add and files to remove, rather than as the
     * full set of attachments.
     */
    public String[] NewFileList;        // 새로 추가할 파일
    public String[] DeleteFileList;     // 삭제할 파일

    /**
     * Each argument is stored as given, with no null checks and no copying of the arrays.
     */
    public MailSendRequest(String loginKey, String mailType, String mailID, String subject, String body,
                           MailAddressResponse[] toRecipients, MailAddressResponse[] ccRecipients, MailAddressResponse[] bccRecipients,
                           String[] newFileList, String[] deleteFileList) {
        LoginKey = loginKey;
        MailType = mailType;
        MailID = mailID;
        Subject = subject;
        Body = body;
        ToRecipients = toRecipients;
        CcRecipients = ccRecipients;
        BccRecipients = bccRecipients;
        NewFileList = newFileList;
        DeleteFileList = deleteFileList;
    }
}
