/*
 * Declares the server endpoints as RxJava Observables. No request is sent until something
 * subscribes, which ServerService.serviceCall does on the io scheduler. Login, signup, password
 * reset and version take no token, and every other call takes the token as its first argument.
 * Account calls wrap their bodies and replies in UserWrapperDto, and app listings come back as
 * AppsCollectionModel.
 */
package com.android.touchit.retrofit

import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The store's REST API, relative to NetworkModule's base URL. Every "Token …" argument is sent as
 * the Authorization header.
 */
interface Gateway {

    @POST("users/login")
    fun loginUser(@Body user: UserWrapperDto<LoginRequest>): Observable<UserWrapperDto<UserModel>>

    @POST("users")
    fun signupUser(@Body user: UserWrapperDto<SignupRequest>): Observable<UserWrapperDto<UserModel>>

    /**
     * The reply is read back as the same PasswordResetRequest shape that was sent.
     */
    @POST("users/password_reset")
    fun resetPassword(@Body request: PasswordResetRequest): Observable<PasswordResetRequest>

    @GET("user")
    fun getUserDetails(@Header("Authorization") token: String): Observable<UserWrapperDto<UserModel>>

    /**
     * Shares the user path with getUserDetails and differs only by verb. The updated user comes
     * back in the same wrapper that login returns.
     */
    @PUT("user")
    fun updateProfile(@Header("Authorization") token: String,
                      @Body user: UserWrapperDto<UserUpdateRequest>): Observable<UserWrapperDto<UserModel>>

    @GET("version")
    fun versionOnServer(): Observable<VersionModel>

    /**
     * limit and offset page through the list. In the browse tests, a first page of 20 is followed
     * by a request that brings the total to 25.
     */
    @GET("apps")
    fun fetchAppsList(@Header("Authorization") token: String, @Query("limit") limit: Int,
                      @Query("offset") offset: Int, @Query("sdk") sdkVersion: Int): Observable<AppsCollectionModel>

    /**
     * Takes both limit and count. Retrofit sends each one as its own query parameter, in argument
     * order.
     */
    @GET("apps/top_rated")
    fun fetchTopRatedApps(@Header("Authorization") token: String, @Query("limit") limit: Int,
                          @Query("count") count: Int, @Query("offset") offset: Int,
                          @Query("sdk") sdkVersion: Int): Observable<AppsCollectionModel>

    @GET("apps/top_downloads")
    fun fetchTopDownloads(@Header("Authorization") token: String, @Query("limit") limit: Int,
                          @Query("count") count: Int, @Query("offset") offset: Int,
                          @Query("sdk") sdkVersion: Int): Observable<AppsCollectionModel>

    @GET("tags")
    fun fetchAppsCatagories(@Header("Authorization") token: String): Observable<AppCatagories>

    /**
     * Uses the same apps path as fetchAppsList, narrowed by an extra tag query.
     */
    @GET("apps")
    fun getCategorisedApps(@Header("Authorization") token: String, @Query("tag") tag: String,
                           @Query("limit") limit: Int, @Query("offset") offset: Int,
                           @Query("sdk") sdkVersion: Int): Observable<AppsCollectionModel>

    @GET("apps/search")
    fun getSearchResults(@Header("Authorization") token: String, @Query("limit") limit: Int,
                         @Query("offset") offset: Int, @Query("text") text: String?,
                         @Query("tag") tag: String?, @Query("sdk") sdkVersion: Int): Observable<AppsCollectionModel>

    @GET("apps/{appId}")
    fun getAppDetails(@Header("Authorization") token: String,
                      @Path("appId") appId: String?): Observable<AppDetailsWrapper<AppDetails>>

    /**
     * Adding and removing use the same path and differ only by verb. The POST needs a body, and
     * the tests send an empty map.
     */
    @POST("apps/{appId}/favorite")
    fun addToWishList(@Header("Authorization") token: String, @Path("appId") appId: String,
                      @Body body: Map<String, String>): Observable<AppFavourite>

    @DELETE("apps/{appId}/favorite")
    fun removeFromWishList(@Header("Authorization") token: String,
                           @Path("appId") appId: String): Observable<AppFavourite>

    /**
     * The reply to an app request is wrapped in UserWrapperDto, like the account calls.
     */
    @POST("requests")
    fun requestApp(@Header("Authorization") token: String,
                   @Body request: RequestAppDto): Observable<UserWrapperDto<AppsCollectionModel>>
}
