/*
 * Fetches a video's config by its string id as an unparsed body, sending only an Accept header, so
 * callers must read and close the body themselves.
 */
package app.network.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

public interface VideoConfigApi {
    @GET("video/{id}/config")
    Call<ResponseBody> getVideoConfig(
            @Header("Accept") String accept,
            @Path("id") String videoId
    );
}
