/*
 * Declares the Retrofit endpoints for user settings: reading them, saving language, main view,
 * company and time zone, and saving push preferences together with the push token. Each is a
 * form-encoded POST keyed by LoginKey.
 */
package com.zentetor.api.service;

import com.zentetor.api.response.LoginResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.response.SettingResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface SettingService {
    @FormUrlEncoded
    @POST("/nmobile/Setting/GetSetting")
    Call<ServiceResponse<SettingResponse>> GetSetting(
            @Field("LoginKey") String LoginKey
    );

    /**
     * Saving settings replies with a LoginResponse, not a SettingResponse, so the caller receives
     * a login-shaped payload back. TimeZone goes out as a decimal string.
     */
    @FormUrlEncoded
    @POST("/nmobile/Setting/SetSetting")
    Call<ServiceResponse<LoginResponse>> SetSetting(
         @Field("LoginKey") String LoginKey,
         @Field("Lang") String Lang,
         @Field("MainView") String MainView,
         @Field("CompanyCode") String CompanyCode,
         @Field("TimeZone") int TimeZone
    );

    @FormUrlEncoded
    @POST("/nmobile/Setting/SetPush")
    Call<ServiceResponse<Void>> SetPush(
            @Field("LoginKey") String LoginKey,
            @Field("ApprovalPush") String ApprovalPush,
            @Field("ApprovalccPush") String ApprovalccPush,
            @Field("WorkSchedulePush") String WorkSchedulePush,
            @Field("WorkTaskPush") String WorkTaskPush,
            @Field("WorkReportPush") String WorkReportPush,
            @Field("PushToken") String PushToken
    );

}
