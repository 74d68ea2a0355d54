/*
 * Declares two form-encoded POSTs for the time manager: reading the record for a date, and writing
 * its start and end times with AM and PM check values.
 */
package com.zentetor.api.service;

import com.zentetor.api.response.ServiceResponse;
import com.zentetor.api.response.TimeGetResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface TimeService {
    @FormUrlEncoded
    @POST("/nmobile/TimeManager/TimeGet")
    Call<ServiceResponse<TimeGetResponse>> TimeGet(
            @Field("LoginKey") String LoginKey,
            @Field("Date") String Date
    );

    /**
     * AMCheck and PMCheck go out as decimal strings under the annotation names, not the Java
     * parameter names.
     */
    @FormUrlEncoded
    @POST("/nmobile/TimeManager/TimeSet")
    Call<ServiceResponse<Void>> TimeSet(
            @Field("LoginKey") String LoginKey,
            @Field("Date") String Date,
            @Field("StartTime") String StartTime,
            @Field("EndTime") String EndTime,
            @Field("AMCheck") int amCheck,
            @Field("PMCheck") int pmCheck
    );
}
