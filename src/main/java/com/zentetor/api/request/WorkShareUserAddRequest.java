/*
 * Sends a login key with the email addresses of users to share with, each one marked as checked or
 * not.
 */
package com.zentetor.api.request;

public class WorkShareUserAddRequest {
    public String LoginKey;
    public TargetUser[] TargetUsers;

    public WorkShareUserAddRequest(String loginKey, TargetUser[] targetUsers) {
        LoginKey = loginKey;
        TargetUsers = targetUsers;
    }

    public static class TargetUser {
        public String EmailAddress;
        public String IsChecked;

        public TargetUser(String emailAddress, boolean isChecked) {
            EmailAddress = emailAddress;
            // The flag is stored as the text "1" or "0", not as a JSON boolean.
            IsChecked = (isChecked) ? "1" : "0";
        }
    }
}
