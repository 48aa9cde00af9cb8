/*
 * Creates and updates recurring line items; both calls send a caller-built JSON body and expect
 * the result wrapped in AGCallback. The id for an update is a String here, whereas
 * RecurringPaymentApi takes int ids.
 */
package app.network.api;

import com.google.gson.JsonObject;

import org.cyvelix.adventistgiving.json.AGCallback;
import org.cyvelix.adventistgiving.json.LineItem;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit interface for line item API endpoints
 */
public interface RecurringLineItemApi {

    @POST("v1/recurring-line-items")
    Call<AGCallback<LineItem>> createRecurringLineItem(
            @Header("Content-Type") String contentType,
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("Authorization") String authorization,
            @Body JsonObject body
    );

    /**
     * The string id is URL-encoded by Retrofit before it replaces {id} in the path.
     */
    @PATCH("v1/recurring-line-items/{id}")
    Call<AGCallback<LineItem>> updateRecurringLineItem(
            @Header("Content-Type") String contentType,
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Header("Authorization") String authorization,
            @Path("id") String id,
            @Body JsonObject body
    );
}
