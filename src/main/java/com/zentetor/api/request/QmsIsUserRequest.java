/*
 * Carries one user id under the lower-case JSON key inpUserId for a user check request.
 */
package com.zentetor.api.request;

public class QmsIsUserRequest {
    public String inpUserId;

    public QmsIsUserRequest(String inpUserId) {
        this.inpUserId = inpUserId;
    }
}
