package com.telrivia.monitor.net

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.telrivia.monitor.BuildConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/** The ingest backend. Suspend calls throw on a failed connection and on any non-2xx answer. */
interface OmdApi {
    /**
     * The path is relative and resolves against the base URL, which Retrofit requires to end in
     * "/".
     */
    @POST("v1/events")
    suspend fun uploadEvents(@Body batch: BatchUpload)
}

/**
 * api is a getter, so every access builds a fresh client and reads omd.baseUrl again; a property
 * set before the call takes effect.
 */
object ApiClient {

    /** The system property omd.baseUrl points the client at another backend, such as one on this machine. */
    val api: OmdApi
        get() = Retrofit.Builder()
            .baseUrl(System.getProperty("omd.baseUrl") ?: BuildConfig.OMD_BASE_URL)
            .client(
                OkHttpClient.Builder().addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder().header("X-Ingest-Key", BuildConfig.OMD_INGEST_KEY).build())
                }.build()
            )
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
            .build()
            .create(OmdApi::class.java)
}
