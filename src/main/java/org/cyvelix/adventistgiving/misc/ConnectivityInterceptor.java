/*
 * An OkHttp interceptor that checks MiscUtils.isNetworkAvailable on each request. When there is no
 * network it throws instead of calling chain.proceed, so the request is never sent and the call
 * fails with that exception.
 */
package org.cyvelix.adventistgiving.misc;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.cyvelix.adventistgiving.exceptions.NoConnectivityException;

/**
 * Fails a request with NoConnectivityException before it is sent when there is no network.
 */
public class ConnectivityInterceptor implements Interceptor {

    private final Context context;

    public ConnectivityInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (!MiscUtils.isNetworkAvailable(context)) {
            throw new NoConnectivityException();
        }
        // Otherwise the request is passed on unchanged.
        return chain.proceed(chain.request());
    }
}
