/*
 * Same shape as the share-user add request: a login key plus target users keyed by email address,
 * each with a checked flag.
 */
package com.zentetor.api.request;

public class WorkShareUserCheckRequest {
    public String LoginKey;
    public TargetUser[] TargetUsers;

    public WorkShareUserCheckRequest(String loginKey, TargetUser[] targetUsers) {
        LoginKey = loginKey;
        TargetUsers = targetUsers;
    }

    public static class TargetUser {
        public String EmailAddress;
        public String IsChecked;

        public TargetUser(String emailAddress, boolean isChecked) {
            EmailAddress = emailAddress;
            // Turns true into "1" and false into "0", the same encoding BooleanDeserializer reads
            // back as true and false.
            IsChecked = (isChecked) ? "1" : "0";
        }
    }
}
