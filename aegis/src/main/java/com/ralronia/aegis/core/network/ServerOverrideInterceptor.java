package com.ralronia.aegis.core.network;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * When the system property {@value #PROPERTY} names a server (e.g. "http://127.0.0.1:8089"), sends
 * every request to that server's scheme, host and port, keeping its path and query; unset, requests
 * go where the SDK addresses them. It points the SDK at a server on this machine.
 */
public final class ServerOverrideInterceptor implements Interceptor {

    public static final String PROPERTY = "aegis.server";

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        String server = System.getProperty(PROPERTY);
        if (server == null || server.isEmpty()) {
            return chain.proceed(chain.request());
        }
        HttpUrl target = HttpUrl.get(server);
        HttpUrl url = chain.request().url().newBuilder()
                .scheme(target.scheme()).host(target.host()).port(target.port()).build();
        return chain.proceed(chain.request().newBuilder().url(url).build());
    }
}
