/*
 * Creates a fresh OkHttp client and Retrofit instance on each call, with fixed timeouts, Gson
 * conversion and an Authorization header taken from SessionManager, and wraps files and strings as
 * request bodies.
 */
package com.prirero.mouthcam.common;

import android.content.Context;

import com.prirero.mouthcam.SessionManager;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for ApiService. The system property "api.host", when set, replaces
 * the base URL that callers pass.
 */
public class ApiClient {
    public static final String API_HOST_PROPERTY = "api.host";

    public static Retrofit getRetrofitInstance(Context context, String baseUrl) {
        // Only the application context is captured by the interceptor, so a client kept longer
        // than an activity does not hold on to that activity.
        final Context appContext = context.getApplicationContext();
        // The header is read from the session on each request, so a later setAuthorization applies
        // to clients already built; when none is stored, it is sent empty.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", SessionManager.getInstance(appContext).getAuthorization())
                        .build()))
                .build();
        // Retrofit requires the base URL to end with a slash, whichever of the property or the
        // argument is used.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty(API_HOST_PROPERTY, baseUrl))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static RequestBody createRequestBody(File file) {
        return RequestBody.create(file, MediaType.parse("multipart/form-data"));
    }

    public static RequestBody createRequestBody(String value) {
        return RequestBody.create(value, MediaType.parse("text/plain"));
    }
}
