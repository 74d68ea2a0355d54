/*
 * Declares one POST whose request object is serialized as the body by the Retrofit instance's
 * converter, not form-encoded.
 */
package com.zentetor.api.service;

import com.zentetor.api.request.QmsIsUserRequest;
import com.zentetor.api.response.GQmsIsUserResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface GQmsService {
    @POST("/cm/isUser.do")
    Call<GQmsIsUserResponse> isUser(
         @Body QmsIsUserRequest request
    );

}
