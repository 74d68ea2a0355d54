/*
 * Declares the Retrofit endpoints for start-up and sign-in: the app version and update URL by OS,
 * login by password or PIN code, changing the PIN, and parameter sets for heissso, heissso2 and
 * hallasearch. The two login calls take the user ID, device ID, app version and type and return a
 * LoginResponse. The remaining calls, other than the version and URL checks, take a LoginKey
 * instead. All are form-encoded POSTs, so Password and PinCode are ordinary fields in the request
 * body. Each returns an unsent Call.
 */
package com.zentetor.api.service;

import com.zentetor.api.response.AppUrlResponse;
import com.zentetor.api.response.AppVersionResponse;
import com.zentetor.api.response.LoginResponse;
import com.zentetor.api.response.MentResponse;
import com.zentetor.api.response.ParResponse;
import com.zentetor.api.response.ServiceResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * AppVersion and AppUrl take neither a LoginKey nor a user ID. They are the only calls here that
 * can run before any login.
 */
public interface LoginService {

    // 사용앱버전 가져오기
    @FormUrlEncoded
    @POST("/nmobile/login/AppVersion")
    Call<ServiceResponse<AppVersionResponse>> AppVersion(
            @Field("OS") String OS,
            @Field("Domain") String Domain
    );


    // 로그인
    @FormUrlEncoded
    @POST("/nmobile/login/Login")
    Call<ServiceResponse<LoginResponse>> Login(
            @Field("UserID") String UserID,
            @Field("DeviceID") String DeviceID,
            @Field("PhoneNumber") String PhoneNumber,
            @Field("PhoneModel") String PhoneModel,
            @Field("PhoneBrand") String PhoneBrand,
            @Field("Password") String Password,
            @Field("AppVersion") String AppVersion,
            @Field("AppType") String AppType
    );

    // Pin Code 로그인
    @FormUrlEncoded
    @POST("/nmobile/login/PinCodeLogin")
    Call<ServiceResponse<LoginResponse>> PinCodeLogin(
            @Field("UserID") String UserID,
            @Field("DeviceID") String DeviceID,
            @Field("PinCode") String PinCode,
            @Field("AppVersion") String AppVersion,
            @Field("AppType") String AppType
    );

    // Pin Code 설정
    @FormUrlEncoded
    @POST("/nmobile/login/PinCodeChange")
    Call<ServiceResponse<MentResponse>> PinCodeChange(
            @Field("LoginKey") String LoginKey,
            @Field("PinCode") String PinCode
    );

    // 업데이트 URL 가져오기
    @FormUrlEncoded
    @POST("/nmobile/login/AppURL")
    Call<ServiceResponse<AppUrlResponse>> AppUrl(
            @Field("OS") String OS
    );

    // heissso 가져오기
    @FormUrlEncoded
    @POST("/nmobile/login/heissso")
    Call<ServiceResponse<ParResponse>> heissso(
            @Field("LoginKey") String LoginKey
    );

    // heissso2 가져오기
    @FormUrlEncoded
    @POST("/nmobile/login/heissso2")
    Call<ServiceResponse<ParResponse>> heissso2(
            @Field("LoginKey") String LoginKey
    );

    // 자료검색 파라메터 가져오기
    @FormUrlEncoded
    @POST("/nmobile/login/hallasearch")
    Call<ServiceResponse<ParResponse>> hallasearch(
            @Field("LoginKey") String LoginKey
    );
}
