/*
 * Data holder for editing a schedule entry, whose public field names become the JSON keys. The
 * constructor stores every argument as given, except the all-day flag, which it turns from a
 * Boolean into the text "1" or "0".
 */
package com.zentetor.api.request;

import java.util.List;

public class WorkEditRequest {

    public String LoginKey;
    public String GUID;             // 일정 식별자
    public String WorkID;           // 업무 ID
    public String CalendarID;       // 캘린더 식별자
    public String Template;         // 템플릿
    public String Color;            // 색상 인덱스
    public String Title;            // 제목
    /**
     * Sent as the text "1" or "0" rather than a JSON boolean, with the constructor doing the
     * conversion.
     */
    public String AllDay;           // 하루종일 여부 (1 or 0)
    public String StartDate;        // 시작일시
    public String EndDate;          // 종료일시
    public String CreateUser;       // 작성자
    public List<String> AttendanceUser; // 참석자
    /**
     * The two permission fields are ints, so they always appear in the JSON, unlike String or List
     * fields, which Gson leaves out when null.
     */
    public int AttendanceUserPermmistion;   // 참석자 권한
    public List<String> ShareUser;     // 공유자
    public int ShareUserPermmistion;    // 공유자 권한
    public String ParentTask;           // 상위 업무 식별자
    public String ResourceKey;          // 자원 식별자
    public String ResourceName;         // 자원 이름
    public String Body;                 // 본문
    public List<String> NewFileList;   // 추가 첨부 파일
    public List<String> DeleteFileList;  // 삭제 첨부 파일

    /**
     * The lists are stored by reference, so changing them after construction changes what gets
     * serialized.
     */
    public WorkEditRequest(String loginKey, String guid, String workID, String calendarID, String template, String color,
                           String title, Boolean allDay, String startDate, String endDate, String createUser,
                           List<String> attendanceUser, int attendanceUserPermmistion,
                           List<String> shareUser, int shareUserPermmistion, String parentTask,
                           String resourceKey, String resourceName, String body, List<String> newFileList, List<String> deleteFileList) {
        LoginKey = loginKey;
        GUID = guid;
        WorkID = workID;
        CalendarID = calendarID;
        Template = template;
        Color = color;
        Title = title;
        // allDay is unboxed here, so null throws a NullPointerException, while true gives "1" and
        // false gives "0".
        AllDay = (allDay) ? "1" : "0";
        StartDate = startDate;
        EndDate = endDate;
        CreateUser = createUser;
        AttendanceUser = attendanceUser;
        AttendanceUserPermmistion = attendanceUserPermmistion;
        ShareUser = shareUser;
        ShareUserPermmistion = shareUserPermmistion;
        ParentTask = parentTask;
        ResourceKey = resourceKey;
        ResourceName = resourceName;
        Body = body;
        NewFileList = newFileList;
        DeleteFileList = deleteFileList;
    }
}
