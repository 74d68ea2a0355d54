/*
 * Declares the Retrofit endpoints for the staff directory: searching all staff, browsing below a
 * department, loading the caller's own organization, reading one person's details and two
 * autocomplete address queries. Each is a form-encoded POST keyed by LoginKey and returns a Call
 * that the caller runs.
 */
package com.zentetor.api.service;

import com.zentetor.api.response.AddressResponse;
import com.zentetor.api.response.InsaListResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.response.UserDetailResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface InsaService {
    // 전직원 검색
    @FormUrlEncoded
    @POST("/nmobile/Insa/Find")
    Call<ServiceResponse<InsaListResponse>> Find(
            @Field("LoginKey") String LoginKey,
            @Field("Search") String Search
    );
    // 부서선택
    @FormUrlEncoded
    @POST("/nmobile/Insa/DeptChild")
    Call<ServiceResponse<InsaListResponse>> DeptChild(
            @Field("LoginKey") String LoginKey,
            @Field("DeptCode") String DeptCode,
            @Field("FindType") String FindType
    );

    // 나의 소속
    @FormUrlEncoded
    @POST("/nmobile/Insa/MyOrg")
    Call<ServiceResponse<InsaListResponse>> MyOrg(
            @Field("LoginKey") String LoginKey
    );

    // 사원정보
    @FormUrlEncoded
    @POST("/nmobile/Insa/UserDetail")
    Call<ServiceResponse<UserDetailResponse>> UserDetail(
            @Field("LoginKey") String LoginKey,
            @Field("DeptCode") String DeptCode,
            @Field("UserKey") String UserKey,
            @Field("CompanyCode") String CompanyCode,
            @Field("EmailAddress") String EmailAddress
    );

    /**
     * Sends only LoginKey with no search term, unlike AutoCompleteFind below, which adds Search.
     * Both return an array of AddressResponse.
     */
    @FormUrlEncoded
    @POST("/nmobile/Insa/AutoCompleteList")
    Call<ServiceResponse<AddressResponse[]>> AutoCompleteList(
            @Field("LoginKey") String LoginKey
    );

    @FormUrlEncoded
    @POST("/nmobile/Insa/AutoCompleteFind")
    Call<ServiceResponse<AddressResponse[]>> AutoCompleteFind(
            @Field("LoginKey") String LoginKey,
            @Field("Search") String Search
    );
}
