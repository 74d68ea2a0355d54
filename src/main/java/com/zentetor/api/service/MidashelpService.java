/*
 * Declares two checks of an employee number. A GET sends it as the empNo query, and a form POST
 * sends it as PM_SABUN. Both return the same unwrapped response.
 */
package com.zentetor.api.service;

import com.zentetor.api.response.MidashelpIsUserResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface MidashelpService {
    @GET("/Home/ssoLoginTempProc2")
    Call<MidashelpIsUserResponse> isUser(
         @Query("empNo") String EmpNo
    );

    @FormUrlEncoded
    @POST("/Home/SystemAuthCheckProc")
    Call<MidashelpIsUserResponse> isUserOld(
         @Field("PM_SABUN") String EmpNo
    );

}
