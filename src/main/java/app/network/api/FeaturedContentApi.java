package app.network.api;

import org.cyvelix.adventistgiving.json.AGListCallback;
import org.cyvelix.adventistgiving.json.FeaturedVideo;
import org.cyvelix.adventistgiving.json.PaymentCategory;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

/**
 * Retrofit interface for featured content API endpoints
 */
public interface FeaturedContentApi {

    /**
     * List all featured videos
     */
    @GET("v1/featured-videos/")
    Call<AGListCallback<FeaturedVideo>> listFeaturedVideos(
            @Header("Content-Type") String contentType,
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language
    );

    /**
     * List all payment categories
     */
    @GET("v1/payment-categories/")
    Call<AGListCallback<PaymentCategory>> listPaymentCategories(
            @Header("Content-Type") String contentType,
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Query("filter[organization-id]") String organizationId,
            @Query("filter[status]") String status,
            @Query("filter[world-approved-by-canada]") String worldApprovedByCanada,
            @Query("include") String include
    );
}
