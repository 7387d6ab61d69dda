/*
 * Retrofit calls on player_api.php under the base address: user info returns the raw body for the
 * caller to parse, streams a Gson-converted list.
 */
package com.example.unitv.network

import com.example.unitv.models.Stream
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiService {
    @GET("player_api.php")
    suspend fun getUserInfo(@Query("username") username: String, @Query("password") password: String): Response<ResponseBody>

    @GET("player_api.php?action=get_live_streams")
    suspend fun getLiveStreams(@Query("username") username: String, @Query("password") password: String): List<Stream>
}
