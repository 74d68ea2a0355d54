/*
 * Declares the Retrofit endpoints for boards: the home summary, a company's board kinds, a paged,
 * searchable post list and a single post view. All are form-encoded POSTs keyed by LoginKey. Each
 * returns an unsent Call that the caller runs with execute or enqueue.
 */
package com.zentetor.api.service;

import com.zentetor.api.response.BoardKindResponse;
import com.zentetor.api.response.BoardListResponse;
import com.zentetor.api.response.BoardResponse;
import com.zentetor.api.response.HomeResponse;
import com.zentetor.api.response.ServiceResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface BoardService {

    @FormUrlEncoded
    @POST("/nmobile/Board/Main")
    Call<ServiceResponse<HomeResponse>> Home(
            @Field("LoginKey") String LoginKey
    );

    /**
     * Page and PageSize go out as decimal strings. A null SearchField or SearchKeyword leaves that
     * field out of the form.
     */
    @FormUrlEncoded
    @POST("/nmobile/Board/BoardList")
    Call<ServiceResponse<BoardListResponse>> BoardList(
            @Field("LoginKey") String LoginKey,
            @Field("BoardType") String BoardType,
            @Field("MasterID") String MasterID,
            @Field("Page") int Page,
            @Field("PageSize") int PageSize,
            @Field("SearchField") String SearchField,
            @Field("SearchKeyword") String SearchKeyword
    );

    @FormUrlEncoded
    @POST("/nmobile/Board/BoardView")
    Call<ServiceResponse<BoardResponse>> Board(
            @Field("LoginKey") String LoginKey,
            @Field("BoardType") String BoardType,
            @Field("BoardId") String BoardId
    );

    @FormUrlEncoded
    @POST("/nmobile/Board/Boards")
    Call<ServiceResponse<BoardKindResponse[]>> BoardKinds(
            @Field("LoginKey") String LoginKey,
            @Field("CompanyCode") String CompanyCode
    );
}
