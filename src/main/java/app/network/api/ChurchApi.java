package app.network.api;

import org.cyvelix.adventistgiving.json.AGCallback;
import org.cyvelix.adventistgiving.json.AGListCallback;
import org.cyvelix.adventistgiving.json.ChurchesDataList;
import org.cyvelix.adventistgiving.json.Organization;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit interface for church/organization API endpoints
 */
public interface ChurchApi {

    /**
     * All three list calls share v1/churches/, trailing slash included, and differ only in the
     * filters they send and how the reply is decoded. Retrofit leaves a null filter out of the
     * query, while page[size] is an int and so is always sent.
     */
    @GET("v1/churches/")
    Call<ChurchesDataList> searchChurches(
            @Header("Content-Type") String contentType,
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Query("page[size]") int pageSize,
            @Query("filter[city]") String city,
            @Query("filter[state]") String state,
            @Query("filter[status]") String status
    );

    /**
     * Same request as searchChurches without the state filter, decoded into ChurchesDataList
     * rather than the AGListCallback used by listChurches.
     */
    @GET("v1/churches/")
    Call<ChurchesDataList> listChurchesByCity(
        @Header("Content-Type") String contentType,
        @Header("Accept") String accept,
        @Header("X-Client-ID") String clientId,
        @Header("X-AdventistGiving-Lang") String language,
        @Query("page[size]") int pageSize,
        @Query("filter[city]") String city,
        @Query("filter[status]") String status
    );

    /**
     * Get a specific church by ID
     */
    @GET("v1/churches/{id}")
    Call<AGCallback<Organization>> getChurch(
            @Header("Content-Type") String contentType,
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Path("id") String churchId
    );

    /**
     * List all churches with optional filters
     * @param contentType Content type
     * @param accept Accept header
     * @param clientId Client ID
     * @param language Language code
     * @param pageSize Maximum number of results per page
     * @param name Filter by name (optional)
     * @param status Filter by status (optional)
     */
    @GET("v1/churches/")
    Call<AGListCallback<Organization>> listChurches(
            @Header("Content-Type") String contentType,
            @Header("Accept") String accept,
            @Header("X-Client-ID") String clientId,
            @Header("X-AdventistGiving-Lang") String language,
            @Query("page[size]") int pageSize,
            @Query("filter[name]") String name,
            @Query("filter[status]") String status
    );
}
