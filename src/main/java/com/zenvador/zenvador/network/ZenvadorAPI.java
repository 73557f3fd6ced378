/*
 * Declares the app's REST endpoints as a Retrofit service. Each method builds a Call that the
 * caller executes or enqueues; its path values are substituted into the relative URL, which
 * resolves against the shared client's base URL. Most calls send the token in an Authorization
 * header; account creation, password recovery, email availability, token lookup and language keys
 * do not. Calls returning ResponseBody leave parsing to the caller, while typed results rely on
 * the client's converter. Retrofit URL-encodes path values and rejects null ones, and it omits
 * null header and query values.
 */
package com.zenvador.zenvador.network;

import com.zenvador.zenvador.models.NECloth;
import com.zenvador.zenvador.models.NECollection;
import com.zenvador.zenvador.models.NEDemoManikinInfo;
import com.zenvador.zenvador.models.NESharingGrant;
import com.zenvador.zenvador.utils.Preferences;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ZenvadorAPI {

    // --- create user
    @POST("users")
    Call<User> createUserAccount(@Body User user);

    // --- user info
    @GET("users")
    Call<User> getUserProd(@Header("Authorization") String Authorization);

    /**
     * Same users resource as getUserProd, but it also sends the ntws-application-id header next to
     * the token.
     */
    @GET("users")
    Call<User> getUserStaging(
            @Header("Authorization") String Authorization,
            @Header("ntws-application-id") String ntwsApplicationId
    );

    /**
     * PATCH on the users collection with only an email body and no Authorization header.
     */
    @PATCH("users")
    Call<ResponseBody> lostPassword(@Body Email email);

    // --- check availability
    @GET("availability/email/{email}")
    Call<ResponseBody> checkEmail(@Path("email") String email);

    // --- get user id and token for auth_string
    @GET("users/token/{token}")
    Call<ResponseBody> getUserForToken(@Path("token") String token);

    // --- user id
    @GET("users/{id}")
    Call<User> getUserInfo(@Path("id") String id, @Header("Authorization") String Authorization);

    /**
     * The id in the path is passed separately from the userId field inside the User body.
     */
    @PUT("users/{id}")
    Call<ResponseBody> updateUserInfo(@Path("id") String userId, @Body User user, @Header("Authorization") String Authorization);

    /**
     * This DELETE carries no body; the termination reason is sent in the ntws-terminate header
     * instead.
     */
    @DELETE("users/{id}")
    Call<ResponseBody> deleteUser(@Path("id") String userId, @Header("ntws-terminate") String terminateReason, @Header("Authorization") String Authorization);

    // --- clothes library
    @GET("users/{userId}/clothescollections")
    Call<List<NECollection>> loadCollections(@Path("userId") String userId, @Header("Authorization") String Authorization);

    /**
     * Returns one collection's clothes as typed NECloth objects, unlike the dimension and manikin
     * calls below, which return raw bodies.
     */
    @GET("users/{userId}/clothescollections/{collectionId}")
    Call<List<NECloth>> loadClothes(@Path("userId") String userId, @Path("collectionId") String collectionId, @Header("Authorization") String Authorization);

    // --- dimensions sync
    @GET("users/{userId}/dimensions")
    Call<ResponseBody> getUserDimensions(@Path("userId") String UserId, @Header("Authorization") String Authorization);

    /**
     * POST to the dimensions collection, with the trailing slash kept in the URL as written,
     * unlike the id-specific paths below.
     */
    @POST("users/{userId}/dimensions/")
    Call<ResponseBody> addDimension(@Path("userId") String UserId, @Body NEDimensionRequest dimTemp, @Header("Authorization") String Authorization);

    /**
     * Takes the same body type as addDimension, but targets one dimension id with PUT.
     */
    @PUT("users/{userId}/dimensions/{dimensionId}")
    Call<ResponseBody> updateDimension(@Path("userId") String UserId, @Path("dimensionId") String DimensionId,
                                       @Body NEDimensionRequest dimTemp, @Header("Authorization") String Authorization);

    @DELETE("users/{userId}/dimensions/{dimensionId}")
    Call<ResponseBody> removeDimension(@Path("userId") String UserId, @Path("dimensionId") String DimensionId, @Header("Authorization") String Authorization);

    // --- manikins sync
    @GET("users/{userId}/manikins")
    Call<ResponseBody> getManikinList(@Path("userId") String UserId, @Header("Authorization") String Authorization);

    /**
     * The manikin id is bound through the humId placeholder, the same placeholder name getSizes
     * uses.
     */
    @GET("users/{userId}/manikins/{humId}")
    Call<ResponseBody> getManikinInfo(@Path("userId") String UserId, @Path("humId") String humId, @Header("Authorization") String Authorization);

    /**
     * The ManikinName body, with its single Name field, is the only data this PUT sends besides
     * the ids.
     */
    @PUT("users/{userId}/manikins/{manikinId}")
    Call<ResponseBody> updateManikin(@Path("userId") String UserId, @Path("manikinId") String ManikinId, @Body
            ManikinName name, @Header("Authorization") String Authorization);

    @GET("users/{userId}/manikins/{manikinId}/hcf")
    Call<ResponseBody> getHairWithPath(@Path("userId") String userId, @Path("manikinId") String manikinId, @Header("Authorization") String Authorization);

    /**
     * The literal segment last takes the place of the manikin id used by getHairWithPath.
     */
    @GET("users/{userId}/manikins/last/hcf")
    Call<ResponseBody> getLastHairWithPath(@Path("userId") String userId, @Header("Authorization") String Authorization);

    /**
     * hcd counterpart of getHairWithPath; the raw body is returned unparsed.
     */
    @GET("users/{userId}/manikins/{manikinId}/hcd")
    Call<ResponseBody> getManikinWithPath(@Path("userId") String UserId, @Path("manikinId") String ManikinId, @Header("Authorization") String Authorization);

    /**
     * Uses the literal segment last in place of a manikin id.
     */
    @GET("users/{userId}/manikins/last/hcd")
    Call<ResponseBody> getLastManikinWithPath(@Path("userId") String UserId, @Header("Authorization") String Authorization);

    /**
     * All three ids are path segments, and a null in any of them makes Retrofit throw when the
     * request is built.
     */
    @GET("users/{userId}/manikins/{manikinId}/clothes/{clothId}")
    Call<ResponseBody> getClothesForUserId(@Path("userId") String UserId, @Path("manikinId") String ManikinId, @Path
            ("clothId") String ClothId, @Header("Authorization") String Authorization);

    // --- demo manikins
    @GET("demos/")
    Call<List<NEDemoManikinInfo>> getDemoInfo(@Header("Authorization") String Authorization);

    // --- country sizes
    @GET("users/{userId}/manikins/{humId}/dress/{clothCategory}?v=0")
    Call<SizeResponse> getSizes(@Path("userId") String userId, @Path("humId") String humId, @Path("clothCategory") String clothCategory, @Header("Authorization") String Authorization);

    // --- languages
    @GET("const/langs/{language}/ykeys")
    Call<List<String>> getYKeys(@Path("language") String language);

    // --- sharing
    @POST("users/{userId}/grants")
    Call<ResponseBody> shareManikin(@Path("userId") String UserId, @Body ShareRequest manikinInfo, @Header("Authorization") String Authorization);

    /**
     * Same POST path as shareManikin and getURLOfWebGLManikin; only the body type differs, so
     * these requests differ only in their bodies.
     */
    @POST("users/{userId}/grants")
    Call<ResponseBody> shareOnlineStoreManikin(@Path("userId") String UserId, @Body ShareOnlineStoreRequest shareOnlineStoreRequest, @Header("Authorization") String Authorization);

    @GET("users/{userId}/code/{code}")
    Call<ResponseBody> getShareInfo(@Path("userId") String UserId, @Path("code") String manikinShareCode, @Header("Authorization") String Authorization);

    /**
     * The argument named manikinShareCode fills the grantId placeholder; the PUT sends no body.
     */
    @PUT("users/{userId}/grants/{grantId}")
    Call<ResponseBody> acceptGrant(@Path("userId") String UserId, @Path("grantId") String manikinShareCode, @Header("Authorization") String Authorization);

    /**
     * Same method, path and body type as shareManikin, so the two requests differ only in the
     * ShareRequest fields the caller sets.
     */
    @POST("users/{userId}/grants")
    Call<ResponseBody> getURLOfWebGLManikin(@Path("userId") String UserId, @Body ShareRequest manikinInfo, @Header("Authorization") String Authorization);

    /**
     * As in acceptGrant, the manikinShareCode argument fills grantId.
     */
    @DELETE("users/{userId}/grants/{grantId}")
    Call<ResponseBody> deleteGrant(@Path("userId") String UserId, @Path("grantId") String manikinShareCode,
                                   @Header("Authorization") String Authorization);

    @DELETE("users/{userId}/manikins/{manikinId}")
    Call<ResponseBody> deleteManikin(@Path("userId") String UserId, @Path("manikinId") String ManikinId, @Header("Authorization") String Authorization);

    /**
     * HEAD responses carry no body, so Retrofit requires Call<Void> here; callers can read only
     * the status and headers.
     */
    @HEAD("users/{userId}/grants")
    Call<Void> getFriendSharingNotificationCountWithSuccess(@Path("userId") String userId,@Header("Authorization") String Authorization);

    /**
     * The static query r=0 is part of the annotation URL, so it is sent on every call;
     * getSharedManikinsList sends r=1 instead.
     */
    @GET("users/{userId}/manikins/{manikinId}/grants?r=0")
    Call<List<NESharingGrant>> getManikinsSharedInfo(@Path("userId") String UserId, @Path("manikinId") String manikinId,
                                                     @Header("Authorization") String Authorization);

    /**
     * Same grants path as the HEAD call above, but with r=1 and a typed list result.
     */
    @GET("users/{userId}/grants?r=1")
    Call<List<NESharingGrant>> getSharedManikinsList(@Path("userId") String UserId,
                                                     @Header("Authorization") String Authorization);

    // --- sharing with online store users
    @GET("search/users/{userId}/manikins/{manikinId}/{searchStr}")
    Call<List<SearchUserResponse>> getUserListToShareManikin(@Path("userId") String userId,
                                                             @Path("manikinId") String manikinId,
                                                             @Path("searchStr") String searchStr,
                                                             @Header("Authorization") String Authorization);

    // --- scan sharing
    @POST("users/{userId}/scan")
    Call<ResponseBody> getURLShareScan(@Path("userId") String userId, @Query("code") String code,
                                       @Query("type") String type,
                                       @Header("ntws-meta-scan") String metaScan,
                                       @Header("Authorization") String Authorization);

    /**
     * PUT on the same scan path that getURLShareScan POSTs to; a null code drops the query
     * parameter.
     */
    @PUT("users/{userId}/scan")
    Call<ResponseBody> confirmShareScan(@Path("userId") String userId,
                                        @Query("code") String code,
                           @Header("Authorization") String Authorization);

    /**
     * The path has no user id, so the Authorization header is the only per-user input.
     */
    @GET("scanrequests")
    Call<List<ShareResponse>> loadShareRequests(@Header("Authorization") String Authorization);


    /**
     * Interface fields are implicitly public static final, so this client is obtained once, when
     * the interface is initialized, and shared by every user of the interface.
     */
    final static Retrofit retrofit = Preferences.getClient();
}
