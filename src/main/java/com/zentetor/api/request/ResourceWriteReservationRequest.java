/*
 * Data holder for a resource reservation request, whose public field names become the JSON keys.
 * Nearly everything travels as text, including the start and end times and the option values, and
 * only the attendee count is numeric.
 */
package com.zentetor.api.request;

public class ResourceWriteReservationRequest {
    public String LoginKey;
    public String AreaCode;             // 지역코드
    public String ResourceCode;         // 자원코드
    /**
     * Being an int, it always appears in the JSON, as 0 when unset, whereas null String fields are
     * left out by Gson's default settings.
     */
    public int Attendance;              // 예약할 참석자수
    public String Phone;                // 예약하는 사용자 전화번호
    public String Schedule;             // 예약시간기준 구분
    public String MandatoryUser;        // 참석자 선택 option
    public String SelectUser;           // 예약 책임자 option
    public String Rtype;                // 예약 승인 구분
    /**
     * StartTime and EndTime are plain strings whose format is not checked here, so the caller must
     * pass what the server expects.
     */
    public String StartTime;            // 예약시작시간
    public String EndTime;              // 예약종료시간
    public String Purpose;              // 목적
    public String Attendees;            // 참석자
    public String Comment;              // 예약시 남기는 Mesage
    /**
     * Filled from the constructor's fileKey argument, so the parameter name and the field name
     * differ.
     */
    public String FilePathKey;          // 업로드된 파일 Path/Key

    public ResourceWriteReservationRequest(String loginKey, String areaCode, String resourceCode,
                                           int attendance, String phone, String schedule, String mandatoryUser, String selectUser,
                                           String rtype, String startTime, String endTime, String purpose, String attendees,
                                           String comment, String fileKey) {
        LoginKey = loginKey;
        AreaCode = areaCode;
        ResourceCode = resourceCode;
        Attendance = attendance;
        Phone = phone;
        Schedule = schedule;
        MandatoryUser = mandatoryUser;
        SelectUser = selectUser;
        Rtype = rtype;
        StartTime = startTime;
        EndTime = endTime;
        Purpose = purpose;
        Attendees = attendees;
        Comment = comment;
        FilePathKey = fileKey;
    }
}
