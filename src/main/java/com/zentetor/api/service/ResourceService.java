/*
 * Declares the Retrofit endpoints for booking resources: areas and the resources in an area, what
 * is free in a time window, a reservation and its fields, the caller's own reservations, the
 * fields a new booking needs, submitting it, uploading a file and changing a reservation's state.
 * Form calls send LoginKey as a field. The write call serializes a request object as the body, and
 * the upload is multipart.
 */
package com.zentetor.api.service;

import com.zentetor.api.request.ResourceWriteReservationRequest;
import com.zentetor.api.response.ResourceAreaResponse;
import com.zentetor.api.response.ResourceFindPossibleItemResponse;
import com.zentetor.api.response.ResourceItemResponse;
import com.zentetor.api.response.ResourceMyReservationResponse;
import com.zentetor.api.response.ResourceReservationFieldResponse;
import com.zentetor.api.response.ResourceReservationResponse;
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

public interface ResourceService {
    @FormUrlEncoded
    @POST("/nmobile/Resource/Areas")
    Call<ServiceResponse<ResourceAreaResponse[]>> Areas(
            @Field("LoginKey") String LoginKey
    );

    @FormUrlEncoded
    @POST("/nmobile/Resource/ResourceList")
    Call<ServiceResponse<ResourceItemResponse[]>> ResourceList(
            @Field("LoginKey") String LoginKey,
            @Field("AreaCode") String AreaCode
    );

    /**
     * StartdateTime and EnddateTime go out as whatever strings the caller passes. Nothing here
     * parses or checks them, so their format must match what the server expects.
     */
    @FormUrlEncoded
    @POST("/nmobile/Resource/ResourceFindPossible")
    Call<ServiceResponse<ResourceFindPossibleItemResponse[]>> ResourceFindPossible(
            @Field("LoginKey") String LoginKey,
            @Field("AreaCode") String AreaCode,
            @Field("StartdateTime") String StartdateTime,
            @Field("EnddateTime") String EnddateTime
    );

    @FormUrlEncoded
    @POST("/nmobile/Resource/ResourceReservation")
    Call<ServiceResponse<ResourceReservationResponse>> ResourceReservation(
            @Field("LoginKey") String LoginKey,
            @Field("Seq") String Seq
    );

    @FormUrlEncoded
    @POST("/nmobile/Resource/ResourceViewReservationFiled")
    Call<ServiceResponse<ResourceReservationFieldResponse[]>> ResourceViewReservationField(
            @Field("LoginKey") String LoginKey,
            @Field("Seq") String Seq
    );

    /**
     * A null string argument drops that field from the form. PageSize and PageNumber are sent as
     * decimal strings.
     */
    @FormUrlEncoded
    @POST("/nmobile/Resource/ResourceMyReservation")
    Call<ServiceResponse<ResourceMyReservationResponse[]>> ResourceMyReservation(
            @Field("LoginKey") String LoginKey,
            @Field("StartdateTime") String StartdateTime,
            @Field("EnddateTime") String EnddateTime,
            @Field("SearchFiled") String SearchFiled,
            @Field("SearchText") String SearchText,
            @Field("PageSize") int PageSize,
            @Field("PageNumber") int PageNumber
    );

    @FormUrlEncoded
    @POST("/nmobile/Resource/ResourceWriteReservationFiled")
    Call<ServiceResponse<ResourceReservationFieldResponse[]>> ResourceWriteReservationField(
            @Field("LoginKey") String LoginKey,
            @Field("ResourceCode") String ResourceCode
    );

    /**
     * The booking is sent as a serialized request object, so its field names come from
     * ResourceWriteReservationRequest and the converter, not from annotations here.
     */
    @POST("/nmobile/Resource/ResourceWriteReservation")
    Call<ServiceResponse<Void>> ResourceWriteReservation(
            @Body ResourceWriteReservationRequest request
    );

    /**
     * LoginKey and FilePathKey become named parts, and the file part must carry its own name.
     * Unlike MailService's upload, this one also sends FilePathKey.
     */
    @Multipart
    @POST("/nmobile/Resource/fileupload")
    Call<ServiceResponse<Void>> Fileupload(
            @Part("LoginKey") RequestBody LoginKey,
            @Part("FilePathKey") String FilePathKey,
            @Part MultipartBody.Part file
    );

    /**
     * State is sent as the decimal string of the int passed.
     */
    @FormUrlEncoded
    @POST("/nmobile/Resource/ResourceReservationState")
    Call<ServiceResponse<Void>> ResourceReservationState(
            @Field("LoginKey") String LoginKey,
            @Field("Seq") String Seq,
            @Field("State") int State
    );
}
