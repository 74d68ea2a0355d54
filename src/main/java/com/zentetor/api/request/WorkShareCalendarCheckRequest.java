/*
 * Sends a login key with calendar ids, each one marked as checked or not.
 */
package com.zentetor.api.request;

public class WorkShareCalendarCheckRequest {
    public String LoginKey;
    public TargetID[] TargetIDS;

    public WorkShareCalendarCheckRequest(String loginKey, TargetID[] targetIDS) {
        LoginKey = loginKey;
        TargetIDS = targetIDS;
    }

    public static class TargetID {
        public String CalendarID;
        /**
         * Unlike the share-user requests, this flag stays a boolean and goes out as JSON true or
         * false.
         */
        public boolean IsChecked;

        public TargetID(String calendarID, boolean isChecked) {
            CalendarID = calendarID;
            IsChecked = isChecked;
        }
    }
}
