/*
 * A full-screen splash screen that plays a loader animation while it decides which screen to open
 * next. With a saved login, username, password and base URL, it configures the client and asks the
 * server for the user's info. It goes to the main screen only for an active, unexpired account
 * with at least five cached streams. Otherwise it goes to the error screen, or it logs out and
 * goes to login. Connection exceptions fall back to the locally cached user data. The delayed
 * navigations run on a main-thread Handler that onDestroy clears.
 */
package com.example.unitv.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.example.unitv.R
import com.example.unitv.models.UserApiResponse
import com.example.unitv.network.RetrofitClient
import com.example.unitv.utils.CacheManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {

    /**
     * This is assigned in onCreate before the coroutine starts, and logoutAndNavigateToLogin
     * depends on it being set.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * This handler holds the pending delayed navigations, so onDestroy can drop them and a
     * destroyed activity will not start another screen.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        // These flags hide the status and navigation bars. In sticky immersive mode a swipe shows
        // them only briefly before they hide again.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_splash)

        val gifImageView: ImageView = findViewById(R.id.gifLoader)
        Glide.with(this).asGif().load(R.drawable.loader).into(gifImageView)

        sharedPreferences = getSharedPreferences("UnitVPrefs", Context.MODE_PRIVATE)

        // The coroutine is tied to the activity's lifecycle, so destroying the activity cancels
        // the whole check.
        lifecycleScope.launch {
            val isLoggedIn = sharedPreferences.getBoolean("isLoggedIn", false)
            val username = sharedPreferences.getString("username", null)
            val password = sharedPreferences.getString("password", null)
            val baseUrl = sharedPreferences.getString("baseUrl", null)

            // All four values must be present and non-empty. Otherwise no server call is made and
            // the flow goes straight to login.
            if (isLoggedIn && !username.isNullOrEmpty() && !password.isNullOrEmpty() && !baseUrl.isNullOrEmpty()) {
                try {
                    Log.d("SplashCheck", "Verificando status no servidor para o usuário: $username")

                    // The client is pointed at the saved base URL before the request is made.
                    RetrofitClient.configureRetrofit(baseUrl)

                    val response = RetrofitClient.api.getUserInfo(username, password)

                    if (response.isSuccessful && response.body() != null) {
                        // The body is read as raw text and parsed with Gson, so malformed JSON
                        // surfaces as a JsonSyntaxException, which the catch below turns into a
                        // logout.
                        val jsonString = response.body()!!.string()
                        try {
                            val apiResponse = Gson().fromJson(jsonString, UserApiResponse::class.java)

                            // The status is compared case-insensitively, so "active" passes. A
                            // null userInfo or any other status logs the user out.
                            if (apiResponse.userInfo != null && apiResponse.userInfo.status.equals("Active", ignoreCase = true)) {
                                // exp_date is in seconds and is scaled to milliseconds for Date.
                                // For example, 86400 becomes 86400000 ms, one day after the epoch.
                                // A null exp_date skips the expiry check entirely.
                                val expirationDate = apiResponse.userInfo.exp_date?.let { Date(it * 1000) }

                                if (expirationDate != null && expirationDate.before(Date())) {
                                    Toast.makeText(this@SplashActivity, "Sua assinatura expirou.", Toast.LENGTH_LONG).show()
                                    logoutAndNavigateToLogin()
                                    return@launch
                                }

                                // Valida as streams salvas no cache
                                val streams = CacheManager.loadStreams(this@SplashActivity)
                                // The check fails for null, empty or one to four streams. Five or
                                // more passes.
                                val isStreamsValid = !streams.isNullOrEmpty() && streams.size >= 5

                                if (isStreamsValid) {
                                    Log.d("SplashCheck", "Login válido e streams ok. Navegando para MainActivity.")
                                    navigateToMainAfterDelay()
                                } else {
                                    Log.d("SplashCheck", "Streams inválidas ou insuficientes - indo para ErrorActivity")
                                    navigateToError()
                                }

                            } else {
                                Toast.makeText(this@SplashActivity, "Sua conta foi desativada ou a sessão expirou.", Toast.LENGTH_LONG).show()
                                logoutAndNavigateToLogin()
                            }
                        } catch (e: JsonSyntaxException) {
                            Log.d("SplashCheck", "Resposta inválida do servidor. Deslogando.")
                            Toast.makeText(this@SplashActivity, "Sessão inválida. Faça o login novamente.", Toast.LENGTH_SHORT).show()
                            logoutAndNavigateToLogin()
                        }
                    } else {
                        // A failed HTTP status or an empty body goes to the error screen without
                        // clearing the saved login.
                        Log.d("SplashCheck", "Falha ao verificar sessão. Indo para ErrorActivity.")
                        navigateToError()
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown so that a destroyed activity does not show the
                    // offline toast or navigate.
                    if (e is CancellationException) throw e
                    Log.e("SplashCheck", "Erro de conexão: ${e.message}. Tentando usar cache.")
                    Toast.makeText(
                        this@SplashActivity,
                        "Problema ao conectar com o servidor. Usando dados em cache.",
                        Toast.LENGTH_LONG
                    ).show()

                    // Validação do cache quando o servidor falha
                    if (CacheManager.hasValidUserCache(this@SplashActivity)) {
                        val streams = CacheManager.loadStreams(this@SplashActivity)
                        val isStreamsValid = !streams.isNullOrEmpty() && streams.size >= 5

                        if (isStreamsValid) {
                            Log.d("SplashCheck", "Cache válido e streams ok - navegando para MainActivity")
                            navigateToMainAfterDelay()
                        } else {
                            Log.d("SplashCheck", "Cache válido mas streams inválidas - indo para ErrorActivity")
                            navigateToError()
                        }
                    } else {
                        Log.d("SplashCheck", "Nenhum cache válido encontrado. Deslogando.")
                        logoutAndNavigateToLogin()
                    }
                }
            } else {
                Log.d("SplashCheck", "Nenhum login salvo. Navegando para LoginActivity.")
                // With no saved login, the splash still stays up for 2000 ms before opening login.
                navigateToLoginAfterDelay()
            }
        }
    }

    override fun onDestroy() {
        // A null token removes every pending callback and message, including the delayed
        // navigations.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * The order matters: the cache is cleared, then every preference key is removed, then login is
     * scheduled. This clears not only the login keys.
     */
    private fun logoutAndNavigateToLogin() {
        Log.d("SplashCheck", "Limpando todos os dados do usuário e deslogando.")
        CacheManager.clearCache(this)
        sharedPreferences.edit().clear().apply()
        navigateToLoginAfterDelay()
    }

    private fun navigateToLoginAfterDelay() {
        handler.postDelayed({
            val intent = Intent(this, LoginActivity::class.java)
            // NEW_TASK with CLEAR_TASK starts login as the root of a fresh task, so Back cannot
            // return to the splash.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }, 2000)
    }

    private fun navigateToMainAfterDelay() {
        // The main screen waits 5000 ms, against 2000 ms for login.
        handler.postDelayed({
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }, 5000)
    }

    private fun navigateToError() {
        // Unlike the other targets, the error screen opens at once, with no delay through the
        // handler.
        val intent = Intent(this, ErrorActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
