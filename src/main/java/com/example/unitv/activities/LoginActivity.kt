/*
 * Checks an account against the server address typed into the form. Once the account is accepted,
 * it caches the streams and user info, saves the login in UnitVPrefs and replaces the task with
 * MainActivity. login runs in lifecycleScope, so it is cancelled with the activity, and it
 * rebuilds the api for the typed address before any request.
 */
package com.example.unitv.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.unitv.R
import com.example.unitv.models.UserApiResponse
import com.example.unitv.network.RetrofitClient
import com.example.unitv.utils.CacheManager
import com.google.gson.Gson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        findViewById<Button>(R.id.loginButton).setOnClickListener {
            val fields = listOf(R.id.serverInput, R.id.usernameInput, R.id.passwordInput)
                .map { findViewById<EditText>(it).text.toString() }
            // isBlank also catches spaces, so a password of " " shows login_empty and sends no
            // request.
            if (fields.any { it.isBlank() }) toast(R.string.login_empty)
            else lifecycleScope.launch { login(fields[0], fields[1], fields[2]) }
        }
    }

    private suspend fun login(baseUrl: String, username: String, password: String) {
        try {
            RetrofitClient.configureRetrofit(baseUrl)
            val response = RetrofitClient.api.getUserInfo(username, password)
            if (!response.isSuccessful) return toast(R.string.login_connection_error)
            // A body Gson cannot read throws into the catch below; {} has no user_info and, like
            // an inactive or expired account, gives login_refused.
            val userInfo = Gson().fromJson(response.body()?.string(), UserApiResponse::class.java)?.userInfo
                ?.takeIf { CacheManager.isValid(it) } ?: return toast(R.string.login_refused)
            // Streams are fetched before anything is written, so a failing stream call leaves no
            // cache and no saved login.
            CacheManager.saveStreams(this, RetrofitClient.api.getLiveStreams(username, password))
            CacheManager.saveUserInfo(this, userInfo)
            getSharedPreferences("UnitVPrefs", Context.MODE_PRIVATE).edit().putBoolean("isLoggedIn", true)
                .putString("username", username).putString("password", password).putString("baseUrl", baseUrl).apply()
            // CLEAR_TASK with NEW_TASK removes this form from the back stack.
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        } catch (e: Exception) {
            // Rethrown so that a cancelled coroutine is not shown as a connection error.
            if (e is CancellationException) throw e
            toast(R.string.login_connection_error)
        }
    }

    private fun toast(text: Int) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}
