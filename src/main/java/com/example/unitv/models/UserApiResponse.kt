/*
 * Gson shapes of the server's JSON; user_info and both its fields may be absent.
 */
package com.example.unitv.models

import com.google.gson.annotations.SerializedName

data class UserApiResponse(@SerializedName("user_info") val userInfo: UserInfo?)

data class UserInfo(val status: String?, val exp_date: Long?)

data class Stream(val stream_id: Int, val name: String)
