/*
 * Declares the Retrofit endpoints for approval documents: listing boxes, paging through a box's
 * documents, reading one document's details and its raw body, and setting a favourite mark. Each
 * method only builds a Call, which sends nothing until execute or enqueue runs it. A Call runs
 * once, so a retry needs clone.
 */
package com.zentetor.api.service;

import com.zentetor.api.response.ApprovalBoxResponse;
import com.zentetor.api.response.ApprovalListResponse;
import com.zentetor.api.response.ApprovalResponse;
import com.zentetor.api.response.ServiceResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApprovalService {

    // ApprovalBoxs
    @FormUrlEncoded
    @POST("/nmobile/Approval/ApprovalBoxs")
    Call<ServiceResponse<ApprovalBoxResponse[]>> ApprovalBoxs(
            @Field("LoginKey") String LoginKey
    );

    /**
     * PageSize and PageNumber are sent as decimal strings and IsFlag as true or false. A null
     * String argument drops that field from the form.
     */
    @FormUrlEncoded
    @POST("/nmobile/Approval/ApprovalList")
    Call<ServiceResponse<ApprovalListResponse>> ApprovalList(
            @Field("LoginKey") String LoginKey,
            @Field("PageSize") int PageSize,
            @Field("PageNumber") int PageNumber,
            @Field("FolderID") String FolderID,
            @Field("SearchType1") String SearchType1,
            @Field("SearchValue1") String SearchValue1,
            @Field("SearchType2") String SearchType2,
            @Field("SearchValue2") String SearchValue2,
            @Field("DraftDeptSearch") String DraftDeptSearch,
            @Field("StartDate") String StartDate,
            @Field("EndDate") String EndDate,
            @Field("Sort") String Sort,
            @Field("IsFlag") boolean IsFlag
    );

    @FormUrlEncoded
    @POST("/nmobile/Approval/Approval")
    Call<ServiceResponse<ApprovalResponse>> Approval(
            @Field("LoginKey") String LoginKey,
            @Field("ApprovalID") String ApprovalID
    );

    /**
     * This is a GET with query parameters and returns the unconverted ResponseBody. The caller
     * reads it and must close it.
     */
    @GET("/nmobile/Approval/ApprovalBody")
    Call<ResponseBody> ApprovalBody(
            @Query("LoginKey") String LoginKey,
            @Query("ApprovalID") String ApprovalID
    );

    /**
     * The Void type argument means no payload data is expected.
     */
    @FormUrlEncoded
    @POST("/nmobile/Approval/ApprovalFavorites")
    Call<ServiceResponse<Void>> ApprovalFavorites(
            @Field("LoginKey") String LoginKey,
            @Field("ApprovalID") String ApprovalID,
            @Field("State") boolean State
    );
}
