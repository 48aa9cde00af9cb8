/*
 * Retrofit endpoints for accounts: obtaining an OAuth token, registering a full or guest user,
 * reading and updating the current user, resending the confirmation, requesting a password reset
 * and logging out. Calls that create or recover an account send X-Client-Secret and no
 * Authorization, so they work before a user token exists; reading, updating and logging out need
 * the Authorization header instead.
 */
package app.network.api;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import org.cyvelix.adventistgiving.json.UserData;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit interface for user API endpoints
 */
public interface UserApi {

    /**
     * Only Content-Type and Accept headers go out here, so everything the token request needs must
     * be in loginRequest; the reply is left as a raw JsonObject for the caller to pick fields
     * from.
     */
    @POST("oauth/token")
    Call<JsonObject> requestToken(
            @Header("Content-Type") String contentType,
            @Header("Accept") String accept,
            @Body JsonObject loginRequest
    );


    @POST("v1/user")
    Call<UserData> registerUser(
            @Header("Accept") String accept,
            @Header("Content-Type") String contentType,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("X-Client-Secret") String clientSecret,
            @Body JsonObject registerRequest
    );

    /**
     * Same headers as registerUser but posts to the guest path.
     */
    @POST("v1/user/guest")
    Call<UserData> createGuestUser(
            @Header("Accept") String accept,
            @Header("Content-Type") String contentType,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("X-Client-Secret") String clientSecret,
            @Body JsonObject request
    );

    @PATCH("v1/user")
    Call<UserData> updateUser(
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("Content-Type") String contentType,
            @Header("Authorization") String authorization,
            @Body JsonObject updateRequest
    );

    @GET("v1/user")
    Call<UserData> getCurrentUser(
            @Header("Content-Type") String contentType,
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("Authorization") String authorization
    );


    /**
     * A GET whose only input is the numeric user_id query value, always sent because it is a
     * primitive; the reply body is discarded via Call<Void>.
     */
    @GET("v1/user/resend-confirmation")
    Call<Void> resendConfirmation(
            @Header("Content-Type") String contentType,
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("X-Client-Secret") String clientSecret,
            @Query("user_id") int userId
    );

    @POST("v1/user/request-password-reset")
    Call<ResponseBody> requestPasswordReset(
            @Header("Accept") String accept,
            @Header("Content-Type") String contentType,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("X-Client-Secret") String clientSecret,
            @Body JsonObject resetRequest
    );

    /**
     * DELETE with no body; the result is Call<Void>, so only the status code tells whether logout
     * succeeded.
     */
    @DELETE("v1/user/logout")
    Call<Void> logout(
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("Authorization") String authorization
    );
}
