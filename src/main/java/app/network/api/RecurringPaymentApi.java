/*
 * Retrofit endpoints covering a recurring payment from creation on: create, list by page, fetch,
 * update, disable, enable and delete, each keyed by an int id after creation. Every call carries
 * the user Authorization header, which Retrofit sends verbatim, so any scheme prefix must already
 * be in the string. Disable, enable and delete return the raw ResponseBody instead of a parsed
 * model, leaving reading and closing it to the caller.
 */
package app.network.api;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import org.cyvelix.adventistgiving.json.AGCallback;
import org.cyvelix.adventistgiving.json.AGItem;
import org.cyvelix.adventistgiving.json.AGListCallback;
import org.cyvelix.adventistgiving.json.RecurringDonation;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit interface for recurring payment API endpoints
 */
public interface RecurringPaymentApi {

    @POST("v1/recurring-payments")
    Call<AGCallback<RecurringDonation>> createRecurringPayment(
            @Body JsonObject paymentRequest,
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("Authorization") String authorization,
            @Header("Content-Type") String contentType
    );

    /**
     * page[size] and page[number] are primitive ints and so always sent; include is omitted if
     * null.
     */
    @GET("v1/recurring-payments")
    Call<AGListCallback<RecurringDonation>> listRecurringPayments(
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("Authorization") String authorization,
            @Query("page[size]") int pageSize,
            @Query("page[number]") int pageNumber,
            @Query("include") String include
    );

    @GET("v1/recurring-payments/{id}")
    Call<AGCallback<RecurringDonation>> getRecurringPayment(
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("Authorization") String authorization,
            @Path("id") int recurringDonationId,
            @Query("include") String include
    );

    /**
     * The reply is read as a bare AGItem, not the AGCallback wrapper the other single-item calls
     * use; the JSON parameter is named path but is sent as the request body.
     */
    @PATCH("v1/recurring-payments/{id}")
    Call<AGItem<RecurringDonation>> updateRecurringPayment(
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("Authorization") String authorization,
            @Header("Content-Type") String contentType,
            @Path("id") int donationId,
            @Body JsonObject path
    );

    /**
     * Enable and disable are both POSTs to a sub-path with a JSON body; the result is unparsed, so
     * the ResponseBody must be closed to free the connection.
     */
    @POST("v1/recurring-payments/{id}/disable")
    Call<ResponseBody> disableRecurringPayment(
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("Authorization") String authorization,
            @Path("id") int donationId,
            @Body JsonObject body
    );

    @POST("v1/recurring-payments/{id}/enable")
    Call<ResponseBody> enableRecurringPayment(
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("Authorization") String authorization,
            @Path("id") int donationId,
            @Body JsonObject body
    );

    @HTTP(method = "DELETE", path = "v1/recurring-payments/{id}", hasBody = true)
    Call<ResponseBody> deleteRecurringPayment(
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("Authorization") String authorization,
            @Path("id") int donationId,
            @Body JsonObject body
    );
}
