/*
 * Process-wide holder for three Retrofit clients, each built on first request and then reused. The
 * main client keeps cookies in a store built from the given Context, sends every response through
 * ServiceIntercepter and takes its base URL from preferences. The other two use fixed hosts, with
 * no cookie jar and no envelope unwrapping. All three share the same timeouts and a Gson set up
 * with the project's Boolean and Date deserializers.
 */
package com.zentetor.api.common;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zentetor.share.util.PreferenceHelper;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceUtils {

    private static ServiceUtils instance;

    private Retrofit retrofit;
    private Retrofit gqmsRetrofit;
    private Retrofit midashelpRetrofit;

    private ServiceUtils() {
    }

    public static synchronized ServiceUtils getInstance() {
        if (instance == null) instance = new ServiceUtils();
        return instance;
    }

    /**
     * The Context only matters on the first call, and later calls return the cached client even if
     * the app URL in preferences has changed since.
     */
    public Retrofit getRetrofit(Context context) {
        if (retrofit == null) createRetrofit(context);
        return retrofit;
    }

    public Retrofit getGqmsRetrofit(Context context) {
        if (gqmsRetrofit == null) createGqmsRetrofit(context);
        return gqmsRetrofit;
    }

    public Retrofit getMidashelpRetrofit(Context context) {
        if (midashelpRetrofit == null) createMidashelpRetrofit(context);
        return midashelpRetrofit;
    }


    /**
     * Calling this directly replaces the cached main client, for example so that a new app URL
     * from preferences takes effect.
     */
    public void createRetrofit(Context context) {

        PersistentCookieStore store = new PersistentCookieStore(context);
        // ACCEPT_ALL accepts every cookie the server sends, and the JavaNetCookieJar below bridges
        // this manager to OkHttp.
        CookieManager cookieManager = new CookieManager(store, CookiePolicy.ACCEPT_ALL);

        HttpLoggingInterceptor log = new HttpLoggingInterceptor();
        // Level NONE keeps the logging interceptor in the chain but writes nothing, and raising
        // the level turns on logging of requests and responses.
        log.setLevel(HttpLoggingInterceptor.Level.NONE);

        // Application interceptors run in the order added, so the logger wraps ServiceIntercepter
        // and sees the rewritten response or the exception it throws.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .cookieJar(new JavaNetCookieJar(cookieManager))
                .addInterceptor(log)
                .addInterceptor(new ServiceIntercepter())
                .build();

        // The adapters are registered for Boolean.class and Date.class, so boxed Boolean fields
        // accept "1" while primitive boolean fields keep Gson's default handling.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Boolean.class, new BooleanDeserializer())
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .create();

        // A null or empty preference falls back to the built-in portal host.
        String app_url = PreferenceHelper.getInstance(context).getAppUrl();
        if (TextUtils.isEmpty(app_url)) app_url = "https://portal.corp.example";
        retrofit = new Retrofit.Builder()
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(app_url)
                .build();
    }


    /**
     * Same timeouts and Gson as the main client, but without cookies or ServiceIntercepter, so
     * responses from the quality host reach the converter exactly as sent.
     */
    public void createGqmsRetrofit(Context context) {

        HttpLoggingInterceptor log = new HttpLoggingInterceptor();
        log.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(log)
                .build();

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Boolean.class, new BooleanDeserializer())
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .create();

        gqmsRetrofit = new Retrofit.Builder()
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl("https://quality.corp.example")
                .build();
    }


    /**
     * Built the same way as the quality client, only with the help host as its base URL.
     */
    public void createMidashelpRetrofit(Context context) {

        HttpLoggingInterceptor log = new HttpLoggingInterceptor();
        log.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(log)
                .build();

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Boolean.class, new BooleanDeserializer())
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .create();

        midashelpRetrofit = new Retrofit.Builder()
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl("https://help.corp.example")
                .build();
    }
}
