/*
 * Declares the Retrofit endpoints of the work section. Schedules, tasks, reports and plans each
 * have list, view, write-open and edit calls, and further calls cover delete, colours, templates,
 * sharing and file upload. Most calls are form-encoded POSTs that carry the LoginKey. The edit and
 * check calls instead post a request object as the body, serialized by the converter the Retrofit
 * instance was built with, and the upload is multipart. Each method returns a Call whose response
 * is parsed into ServiceResponse with the listed payload type, and nothing is sent until the
 * caller executes or enqueues that Call.
 */
package com.zentetor.api.service;

import com.zentetor.api.request.WorkEditRequest;
import com.zentetor.api.request.WorkShareCalendarCheckRequest;
import com.zentetor.api.request.WorkShareUserAddRequest;
import com.zentetor.api.request.WorkShareUserCheckRequest;
import com.zentetor.api.response.KeyDisplayNameResponse;
import com.zentetor.api.response.KeyValueResponse;
import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.response.WorkListResponse;
import com.zentetor.api.response.WorkMenuListResponse;
import com.zentetor.api.response.WorkShareCalendarResponse;
import com.zentetor.api.response.WorkShareUserResponse;
import com.zentetor.api.response.WorkViewResponse;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Dates are "yyyy-MM-dd" strings; null String fields are left out of the form.
 */
public interface WorkService {
    /**
     * Paths begin with '/', so Retrofit resolves them against the host of the base URL and drops
     * any path the base URL has.
     */
    @FormUrlEncoded
    @POST("/nmobile/Work/WorkMenu")
    Call<ServiceResponse<WorkMenuListResponse>> WorkMenu(
            @Field("LoginKey") String LoginKey,
            @Field("WorkSDate") String WorkSDate,
            @Field("WorkEDate") String WorkEDate
    );

    /**
     * PageSize and PageNumber are primitives, so unlike the String fields they are always in the
     * form. The calendar, task, report and plan lists repeat this seven-field shape and all parse
     * into WorkListResponse.
     */
    @FormUrlEncoded
    @POST("/nmobile/Work/WorkList")
    Call<ServiceResponse<WorkListResponse>> WorkList(
            @Field("LoginKey") String LoginKey,
            @Field("WorkSDate") String WorkSDate,
            @Field("WorkEDate") String WorkEDate,
            @Field("SearchType") String SearchType,
            @Field("SearchValue") String SearchValue,
            @Field("PageSize") int PageSize,
            @Field("PageNumber") int PageNumber
    );

    /**
     * Same fields and response type as WorkList, sent to a different path.
     */
    @FormUrlEncoded
    @POST("/nmobile/Work/WorkCalendarList")
    Call<ServiceResponse<WorkListResponse>> WorkCalendarList(
            @Field("LoginKey") String LoginKey,
            @Field("WorkSDate") String WorkSDate,
            @Field("WorkEDate") String WorkEDate,
            @Field("SearchType") String SearchType,
            @Field("SearchValue") String SearchValue,
            @Field("PageSize") int PageSize,
            @Field("PageNumber") int PageNumber
    );

    @FormUrlEncoded
    @POST("/nmobile/Work/WorkTaskList")
    Call<ServiceResponse<WorkListResponse>> WorkTaskList(
            @Field("LoginKey") String LoginKey,
            @Field("WorkSDate") String WorkSDate,
            @Field("WorkEDate") String WorkEDate,
            @Field("SearchType") String SearchType,
            @Field("SearchValue") String SearchValue,
            @Field("PageSize") int PageSize,
            @Field("PageNumber") int PageNumber
    );

    @FormUrlEncoded
    @POST("/nmobile/Work/WorkReportList")
    Call<ServiceResponse<WorkListResponse>> WorkReportList(
            @Field("LoginKey") String LoginKey,
            @Field("WorkSDate") String WorkSDate,
            @Field("WorkEDate") String WorkEDate,
            @Field("SearchType") String SearchType,
            @Field("SearchValue") String SearchValue,
            @Field("PageSize") int PageSize,
            @Field("PageNumber") int PageNumber
    );

    @FormUrlEncoded
    @POST("/nmobile/Work/WorkPlanList")
    Call<ServiceResponse<WorkListResponse>> WorkPlanList(
            @Field("LoginKey") String LoginKey,
            @Field("WorkSDate") String WorkSDate,
            @Field("WorkEDate") String WorkEDate,
            @Field("SearchType") String SearchType,
            @Field("SearchValue") String SearchValue,
            @Field("PageSize") int PageSize,
            @Field("PageNumber") int PageNumber
    );

    /**
     * The view calls send the item's WorkID together with its Template, and each parses into
     * WorkViewResponse.
     */
    @FormUrlEncoded
    @POST("/nmobile/Work/WorkScheduleView")
    Call<ServiceResponse<WorkViewResponse>> WorkScheduleView(
            @Field("LoginKey") String LoginKey,
            @Field("WorkID") String WorkID,
            @Field("Template") String Template
    );

    @FormUrlEncoded
    @POST("/nmobile/Work/WorkTaskView")
    Call<ServiceResponse<WorkViewResponse>> WorkTaskView(
            @Field("LoginKey") String LoginKey,
            @Field("WorkID") String WorkID,
            @Field("Template") String Template
    );

    @FormUrlEncoded
    @POST("/nmobile/Work/WorkReportView")
    Call<ServiceResponse<WorkViewResponse>> WorkReportView(
            @Field("LoginKey") String LoginKey,
            @Field("WorkID") String WorkID,
            @Field("Template") String Template
    );

    @FormUrlEncoded
    @POST("/nmobile/Work/WorkPlanView")
    Call<ServiceResponse<WorkViewResponse>> WorkPlanView(
            @Field("LoginKey") String LoginKey,
            @Field("WorkID") String WorkID,
            @Field("Template") String Template
    );

    /**
     * The write-open calls send the same three fields as the view calls and parse into the same
     * WorkViewResponse type.
     */
    @FormUrlEncoded
    @POST("/nmobile/Work/WorkScheduleWriteOpen")
    Call<ServiceResponse<WorkViewResponse>> WorkScheduleWriteOpen(
            @Field("LoginKey") String LoginKey,
            @Field("WorkID") String WorkID,
            @Field("Template") String Template
    );

    @FormUrlEncoded
    @POST("/nmobile/Work/WorkTaskWriteOpen")
    Call<ServiceResponse<WorkViewResponse>> WorkTaskWriteOpen(
            @Field("LoginKey") String LoginKey,
            @Field("WorkID") String WorkID,
            @Field("Template") String Template
    );

    @FormUrlEncoded
    @POST("/nmobile/Work/WorkReportWriteOpen")
    Call<ServiceResponse<WorkViewResponse>> WorkReportWriteOpen(
            @Field("LoginKey") String LoginKey,
            @Field("WorkID") String WorkID,
            @Field("Template") String Template
    );

    @FormUrlEncoded
    @POST("/nmobile/Work/WorkPlanWriteOpen")
    Call<ServiceResponse<WorkViewResponse>> WorkPlanWriteOpen(
            @Field("LoginKey") String LoginKey,
            @Field("WorkID") String WorkID,
            @Field("Template") String Template
    );

    /**
     * The edit calls post one WorkEditRequest as the body instead of form fields. Their payload
     * type is Void, so only the ServiceResponse wrapper carries data back.
     */
    @POST("/nmobile/Work/WorkScheduleEdit")
    Call<ServiceResponse<Void>> WorkScheduleEdit(
            @Body WorkEditRequest request
    );

    @POST("/nmobile/Work/WorkTaskEdit")
    Call<ServiceResponse<Void>> WorkTaskEdit(
            @Body WorkEditRequest request
    );

    @POST("/nmobile/Work/WorkReportEdit")
    Call<ServiceResponse<Void>> WorkReportEdit(
            @Body WorkEditRequest request
    );

    @POST("/nmobile/Work/WorkPlanEdit")
    Call<ServiceResponse<Void>> WorkPlanEdit(
            @Body WorkEditRequest request
    );

    /**
     * Unlike the edit calls, deletion has a single path for every kind and takes a Type field next
     * to the WorkID.
     */
    @FormUrlEncoded
    @POST("/nmobile/Work/WorkDelete")
    Call<ServiceResponse<Void>> WorkDelete(
            @Field("LoginKey") String LoginKey,
            @Field("WorkID") String WorkID,
            @Field("Type") String Type
    );

    /**
     * The payload is an array of KeyValueResponse rather than a single object, chosen per Type.
     */
    @FormUrlEncoded
    @POST("/nmobile/Work/WorkColor")
    Call<ServiceResponse<KeyValueResponse[]>> WorkColor(
            @Field("LoginKey") String LoginKey,
            @Field("Type") String Type
    );

    /**
     * Like WorkColor, this takes a Type and returns an array, here of key and display-name pairs.
     */
    @FormUrlEncoded
    @POST("/nmobile/Work/WorkTemplateListLite")
    Call<ServiceResponse<KeyDisplayNameResponse[]>> WorkTemplateListLite(
            @Field("LoginKey") String LoginKey,
            @Field("Type") String Type
    );

    /**
     * Takes only the LoginKey and returns the array of users the list is shared with.
     */
    @FormUrlEncoded
    @POST("/nmobile/Work/WorkShareUser")
    Call<ServiceResponse<WorkShareUserResponse[]>> WorkShareUser(
            @Field("LoginKey") String LoginKey
    );

    /**
     * Removal is keyed by EmailAddress as a form field, while adding and checking users post
     * request bodies below.
     */
    @FormUrlEncoded
    @POST("/nmobile/Work/WorkDelShareUser")
    Call<ServiceResponse<Void>> WorkDelShareUser(
            @Field("LoginKey") String LoginKey,
            @Field("EmailAddress") String EmailAddress
    );

    @POST("/nmobile/Work/WorkAddShareUser")
    Call<ServiceResponse<Void>> WorkAddShareUser(
            @Body WorkShareUserAddRequest request
    );

    @POST("/nmobile/Work/WorkShareUserCheck")
    Call<ServiceResponse<Void>> WorkShareUserCheck(
            @Body WorkShareUserCheckRequest request
    );

    /**
     * Takes only the LoginKey and returns an array of shared calendars. The matching check call
     * below posts a request body.
     */
    @FormUrlEncoded
    @POST("/nmobile/Work/WorkShareCalendar")
    Call<ServiceResponse<WorkShareCalendarResponse[]>> WorkShareCalendar(
            @Field("LoginKey") String LoginKey
    );

    @POST("/nmobile/Work/WorkShareCalendarCheck")
    Call<ServiceResponse<Void>> WorkShareCalendarCheck(
            @Body WorkShareCalendarCheckRequest request
    );

    /**
     * Each text part must be wrapped in a RequestBody by the caller, for example with
     * RequestBody.create and a text media type. The files list is added as is, so each
     * MultipartBody.Part must already carry its own form-data name and file name.
     */
    @Multipart
    @POST("/nmobile/Work/fileupload")
    Call<ServiceResponse<Void>> FileUpload(
            @Part("LoginKey") RequestBody LoginKey,
            @Part("GUID") RequestBody GUID,
            @Part("Type") RequestBody Type,
            @Part List<MultipartBody.Part> files
    );
}
