/*
 * Retrofit endpoints for one-time payments: two ways to create and capture a payment, plus paged
 * listing and single lookup. Each method returns an unstarted Call that the caller runs with
 * execute or enqueue. Headers and body are bound by their annotations, not by parameter order, so
 * the body-first order of the POSTs doesn't change the request. Paths have no leading slash, so
 * they resolve relative to the Retrofit base URL.
 */
package app.network.api;

import com.google.gson.JsonObject;

import org.cyvelix.adventistgiving.json.AGCallback;
import org.cyvelix.adventistgiving.json.AGListCallback;
import org.cyvelix.adventistgiving.json.NonRecurringDonation;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit interface for non-recurring payment API endpoints
 */
public interface NonRecurringPaymentApi {

    /**
     * Unlike createAndCapturePayment, this also sends the X-Client-Secret header alongside the
     * user Authorization; Retrofit leaves out any header whose value is null.
     */
    @POST("v1/payments/create-auth-and-capture")
    Call<AGCallback<NonRecurringDonation>> createAuthAndCapturePayment(
            @Body JsonObject paymentRequest,
            @Header("Content-Type") String contentType,
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("X-Client-Secret") String clientSecret,
            @Header("Authorization") String authorization
    );

    @POST("v1/payments/create-and-capture")
    Call<AGCallback<NonRecurringDonation>> createAndCapturePayment(
            @Body JsonObject paymentRequest,
            @Header("Content-Type") String contentType,
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("Authorization") String authorization
    );

    /**
     * Both page values are primitive ints, so page[size] and page[number] are always in the query;
     * include is dropped when null.
     */
    @GET("v1/payments")
    Call<AGListCallback<NonRecurringDonation>> listPayments(
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("Authorization") String authorization,
            @Query("page[size]") int pageSize,
            @Query("page[number]") int pageNumber,
            @Query("include") String include
    );

    /**
     * The numeric id is written into the path; include works as in listPayments.
     */
    @GET("v1/payments/{id}")
    Call<AGCallback<NonRecurringDonation>> getPayment(
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("Authorization") String authorization,
            @Path("id") int paymentId,
            @Query("include") String include
    );
}
