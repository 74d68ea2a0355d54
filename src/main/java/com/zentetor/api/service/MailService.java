/*
 * Declares the Retrofit endpoints for mail: the folder list, filtered and paged message lists,
 * single-message reads, bulk state changes on selected messages, the address book, sending and
 * attachment upload. Most are form-encoded POSTs keyed by LoginKey. MailSend serializes a request
 * object as the body, and Fileupload sends a multipart request.
 */
package com.zentetor.api.service;

import com.zentetor.api.request.MailSendRequest;
import com.zentetor.api.response.AddressBookResponse;
import com.zentetor.api.response.MailBoxResponse;
import com.zentetor.api.response.MailListResponse;
import com.zentetor.api.response.MailResponse;
import com.zentetor.api.response.ServiceResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface MailService {
    @FormUrlEncoded
    @POST("/nmobile/Mail/MailBoxs")
    Call<ServiceResponse<MailBoxResponse[]>> MailBoxs(
            @Field("LoginKey") String LoginKey
    );

    @FormUrlEncoded
    @POST("/nmobile/Mail/MailList")
    Call<ServiceResponse<MailListResponse>> MailList(
            @Field("LoginKey") String LoginKey,
            @Field("PageSize") int PageSize,
            @Field("PageNumber") int PageNumber,
            @Field("FolderID") String FolderID,
            @Field("SearchType") String SearchType,
            @Field("SearchValue") String SearchValue,
            @Field("IsUnRead") boolean IsUnRead,
            @Field("IsFlag") boolean IsFlag,
            @Field("IsToDay") boolean IsToDay,
            @Field("FolderType") String FolderType,
            @Field("StartDate") String StartDate,
            @Field("EndDate") String EndDate
    );

    /**
     * Repeats MailList's search and filter fields alongside OffSet, FolderId and MailId. Booleans
     * are sent as true or false, and null strings are omitted.
     */
    @FormUrlEncoded
    @POST("/nmobile/Mail/Mail")
    Call<ServiceResponse<MailResponse>> Mail(
            @Field("LoginKey") String LoginKey,
            @Field("OffSet") int OffSet,
            @Field("FolderId") String FolderId,
            @Field("MailId") String MailId,
            @Field("SearchType") String SearchType,
            @Field("SearchValue") String SearchValue,
            @Field("IsUnRead") boolean IsUnRead,
            @Field("IsFlag") boolean IsFlag,
            @Field("IsToDay") boolean IsToDay,
            @Field("FolderType") String FolderType,
            @Field("StartDate") String StartDate,
            @Field("EndDate") String EndDate
    );

    @FormUrlEncoded
    @POST("/nmobile/Mail/MailDelete")
    Call<ServiceResponse<Void>> MailDelete(
            @Field("LoginKey") String LoginKey,
            @Field("States") boolean States,
            @Field("MailId") String[] MailId
    );

    /**
     * The MailId array expands into repeated fields as in MailDelete.
     */
    @FormUrlEncoded
    @POST("/nmobile/Mail/MailMove")
    Call<ServiceResponse<Void>> MailMove(
            @Field("LoginKey") String LoginKey,
            @Field("TargetID") String TargetID,
            @Field("MailId") String[] MailId
    );

    /**
     * One States value applies to every listed MailId in a single request.
     */
    @FormUrlEncoded
    @POST("/nmobile/Mail/MailRead")
    Call<ServiceResponse<Void>> MailRead(
         @Field("LoginKey") String LoginKey,
         @Field("States") boolean States,
         @Field("MailId") String[] MailId
    );

    @FormUrlEncoded
    @POST("/nmobile/Mail/MailFlag")
    Call<ServiceResponse<Void>> MailFlag(
            @Field("LoginKey") String LoginKey,
            @Field("States") boolean States,
            @Field("MailId") String[] MailId
    );

    @FormUrlEncoded
    @POST("/nmobile/Mail/AddressBook")
    Call<ServiceResponse<AddressBookResponse>> AddressBook(
            @Field("LoginKey") String LoginKey,
            @Field("PageSize") int PageSize,
            @Field("PageNumber") int PageNumber,
            @Field("SearchValue") String SearchValue
    );

    /**
     * Not form-encoded: the whole MailSendRequest is serialized into the body by the Retrofit
     * instance's converter.
     */
    @POST("/nmobile/mail/mailsend")
    Call<ServiceResponse<Void>> MailSend(
            @Body MailSendRequest request
    );

    /**
     * LoginKey is named by its annotation, but the file part has no name here. The
     * MultipartBody.Part passed in must carry its own form-data name and filename.
     */
    @Multipart
    @POST("/nmobile/mail/fileupload")
    Call<ServiceResponse<Void>> Fileupload(
            @Part("LoginKey") RequestBody LoginKey,
            @Part MultipartBody.Part file
    );
}
