/*
 * Holds one ApiService, rebuilt on each configureRetrofit call; reading api before the first call
 * throws, since a lateinit property has no value until set.
 */
package com.example.unitv.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    lateinit var api: ApiService
        private set

    /** Points [api] at [baseUrl], which Retrofit wants to end in "/". */
    fun configureRetrofit(baseUrl: String) {
        api = Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
