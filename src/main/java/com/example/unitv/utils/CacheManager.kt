package com.example.unitv.utils

import android.content.Context
import com.example.unitv.models.Stream
import com.example.unitv.models.UserInfo
import com.google.gson.Gson
import java.io.File

/** The user info and streams of the last login, as JSON files in the app's storage. */
object CacheManager {
    private val gson = Gson()

    private fun user(context: Context) = File(context.filesDir, "user_info.json")

    private fun streams(context: Context) = File(context.filesDir, "streams.json")

    fun saveUserInfo(context: Context, userInfo: UserInfo) = user(context).writeText(gson.toJson(userInfo))

    fun hasValidUserCache(context: Context) =
        user(context).exists() && isValid(gson.fromJson(user(context).readText(), UserInfo::class.java))

    /** Active in any case, exp_date (s) null or in the future. */
    fun isValid(userInfo: UserInfo) = userInfo.status.equals("Active", ignoreCase = true) &&
        (userInfo.exp_date == null || userInfo.exp_date * 1000 > System.currentTimeMillis())

    fun saveStreams(context: Context, list: List<Stream>) = streams(context).writeText(gson.toJson(list))

    fun loadStreams(context: Context): List<Stream>? =
        streams(context).takeIf { it.exists() }?.let { gson.fromJson(it.readText(), Array<Stream>::class.java).toList() }

    fun clearCache(context: Context) {
        user(context).delete()
        streams(context).delete()
    }
}
