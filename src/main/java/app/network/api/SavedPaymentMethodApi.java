/*
 * Retrofit endpoints for the user's saved payment methods: add or save, list, update and delete,
 * all under v1/user/saved-payment-methods. Ids are Strings here and are URL-encoded into the path.
 * Parameter order differs between methods, but Retrofit binds each value by its annotation, so
 * each call site must follow its own declaration rather than a shared pattern.
 */
package app.network.api;

import com.google.gson.JsonObject;

import org.cyvelix.adventistgiving.json.AGCallback;
import org.cyvelix.adventistgiving.json.AGListCallback;
import org.cyvelix.adventistgiving.json.PaymentMethod;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit interface for saved payment method API endpoints
 */
public interface SavedPaymentMethodApi {

    /**
     * Sends both the client secret and the user Authorization header with the new method's JSON.
     */
    @POST("v1/user/saved-payment-methods")
    Call<AGCallback<PaymentMethod>> addPaymentMethod(
            @Body JsonObject paymentMethodRequest,
            @Header("Content-Type") String contentType,
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("X-Client-Secret") String clientSecret,
            @Header("Authorization") String authorization
    );

    /**
     * Same path, headers and body type as addPaymentMethod, so both produce the same request
     * shape.
     */
    @POST("v1/user/saved-payment-methods")
    Call<AGCallback<PaymentMethod>> savePaymentMethod(
            @Body JsonObject paymentMethodRequest,
            @Header("Content-Type") String contentType,
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("X-Client-Secret") String clientSecret,
            @Header("Authorization") String authorization
    );

    /**
     * Sends no paging query parameters, unlike the payment listing calls.
     */
    @GET("v1/user/saved-payment-methods")
    Call<AGListCallback<PaymentMethod>> listPaymentMethods(
            @Header("Content-Type") String contentType,
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("Authorization") String authorization
    );

    @PATCH("v1/user/saved-payment-methods/{paymentMethodId}")
    Call<AGCallback<PaymentMethod>> updatePaymentMethod(
            @Path("paymentMethodId") String paymentMethodId,
            @Body JsonObject path,
            @Header("Content-Type") String contentType,
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("Authorization") String authorization
    );

    /**
     * Declared as Call<Void>, so any response body is discarded; success has to be judged from the
     * response code.
     */
    @DELETE("v1/user/saved-payment-methods/{paymentMethodId}")
    Call<Void> deletePaymentMethod(
            @Path("paymentMethodId") String paymentMethodId,
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("Authorization") String authorization
    );
}
