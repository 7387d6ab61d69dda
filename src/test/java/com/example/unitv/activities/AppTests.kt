/*
 * Robolectric tests of the app's screens against a MockWebServer panel, and of the image views
 * against a local HTTPS MockWebServer. ScreensTest seeds a saved login and cache, starts the
 * splash and checks which activity it opens, after how many seconds, with which toast and what
 * stays saved; it also drives the login form. ImageViewsTest checks the views' requests, validator
 * headers and cached images. Every wait goes through waitFor.
 */
package com.example.unitv.activities

import android.app.Activity
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.*
import android.view.*
import android.widget.*
import com.example.unitv.R
import com.example.unitv.models.*
import com.example.unitv.utils.CacheManager
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit.*
import javax.net.ssl.*
import okhttp3.mockwebserver.*
import okio.Buffer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

private val app get() = RuntimeEnvironment.getApplication()
/**
 * The same file and mode LoginActivity writes, so tests read and seed the saved login there.
 */
private val prefs get() = app.getSharedPreferences("UnitVPrefs", Context.MODE_PRIVATE)

/** Runs the main looper, [step] ms of app time a turn, until [done]. */
private fun waitFor(step: Long = 100, done: () -> Boolean) {
    // 300 turns bound the wait: at the default step that is 30 s of app time and at least 9 s of
    // real sleep.
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        if (done()) return
        // Network threads run in real time, not on the looper, so the sleep gives them time to
        // answer.
        Thread.sleep(30)
    }
    fail("timed out")
}

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val server = MockWebServer()
    private val url get() = server.url("/").toString()

    @After
    fun stop() = server.shutdown()

    /**
     * commit writes at once, before the splash starts; these four keys are what later size checks
     * of 4 expect.
     */
    private fun save(url: String) =
        prefs.edit().putBoolean("isLoggedIn", true).putString("username", "u").putString("password", "p").putString("baseUrl", url).commit()

    /** Saves a login and a cache, starts the splash: "<activity started> <after seconds>". */
    private fun launch(body: String?, code: Int = 200, user: UserInfo = UserInfo("Active", null), streams: Int = 5, url: String = this.url): String {
        save(url)
        CacheManager.saveUserInfo(app, user)
        CacheManager.saveStreams(app, List(streams) { Stream(it, "Canal $it") })
        body?.let { server.enqueue(MockResponse().setResponseCode(code).setBody(it)) }
        val splash = shadowOf(Robolectric.buildActivity(SplashActivity::class.java).setup().get())
        val looper = shadowOf(Looper.getMainLooper())
        var delay = 0L
        // A step of 0 runs only tasks already due, so the next task's delay can be read before the
        // clock passes it.
        waitFor(0) {
            delay = looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
            // Stops once an activity is started or the next looper task lies at least 1000 ms
            // ahead.
            splash.peekNextStartedActivity() != null || delay >= 1000
        }
        if (splash.peekNextStartedActivity() == null) looper.idleFor(Duration.ofMillis(delay)) else delay = 0
        // Rounded to whole seconds, so 2000 ms gives "LoginActivity 2"; nextStartedActivity also
        // consumes the intent, unlike peek.
        return splash.nextStartedActivity.component!!.className.substringAfterLast('.') + " ${Math.round(delay / 1000.0)}"
    }

    @Test
    fun routesOnTheServersAnswer() {
        // An empty saved address expects the login screen after 2 s, yet the next check expects
        // all four keys kept.
        assertEquals("LoginActivity 2", launch(null, url = ""))
        assertEquals(4, prefs.all.size)
        // ACTIVE in capitals with an exp_date far ahead expects the main screen after 5 s.
        assertEquals("MainActivity 5", launch("""{"user_info":{"status":"ACTIVE","exp_date":4102444800}}"""))
        assertEquals("ErrorActivity 0", launch("""{"user_info":{"status":"Active"}}""", streams = 4))
        assertEquals("ErrorActivity 0", launch("", 500))
        assertEquals(4, prefs.all.size)
    }

    @Test
    fun refusedAccountOrInvalidAnswerLogsOut() {
        // Each answer is a past exp_date, a disabled status or a body that is not JSON. Each one
        // expects the login screen after 2 s with its own toast, and leaves no saved login or
        // stream cache.
        for ((body, toast) in listOf(
            """{"user_info":{"status":"Active","exp_date":1577836800}}""" to "Sua assinatura expirou.",
            """{"user_info":{"status":"Disabled"}}""" to "Sua conta foi desativada ou a sessão expirou.",
            "not json" to "Sessão inválida. Faça o login novamente.",
        )) {
            assertEquals("LoginActivity 2", launch(body))
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertEquals(0, prefs.all.size)
            assertNull(CacheManager.loadStreams(app))
        }
    }

    @Test
    fun withoutConnectionFallsBackToCache() {
        // Port 1 on the loopback address is expected to refuse connections, so these launches rest
        // on the cache alone.
        val offline = "http://127.0.0.1:1/"
        assertEquals("MainActivity 5", launch(null, url = offline))
        assertEquals("Problema ao conectar com o servidor. Usando dados em cache.", ShadowToast.getTextOfLatestToast())
        assertEquals("ErrorActivity 0", launch(null, user = UserInfo("active", 4102444800), streams = 4, url = offline))
        assertEquals("LoginActivity 2", launch(null, user = UserInfo("Active", 1577836800), url = offline))
        assertEquals(0, prefs.all.size)
    }

    @Test
    fun destroyedDuringCheckKeepsLogin() {
        save(url)
        // Nothing is enqueued, so the request waits unanswered at the server while the activity is
        // destroyed.
        Robolectric.buildActivity(SplashActivity::class.java).setup().also { waitFor { server.requestCount > 0 } }.destroy()
        waitFor { true }
        assertEquals(4, prefs.all.size)
    }

    /** Fills the form, clicks "Entrar": the activity started, or else the toast. */
    private fun login(url: String = this.url, password: String = "p"): String? {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        for ((id, text) in listOf(R.id.serverInput to url, R.id.usernameInput to "u", R.id.passwordInput to password))
            login.findViewById<EditText>(id).setText(text)
        ShadowToast.reset()
        login.findViewById<Button>(R.id.loginButton).performClick()
        waitFor { shadowOf(login).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0 }
        return shadowOf(login).nextStartedActivity?.component?.className ?: ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun loginCachesAccountAndOpensMain() {
        server.enqueue(MockResponse().setBody("""{"user_info":{"status":"Active"}}"""))
        server.enqueue(MockResponse().setBody("""[{"stream_id":7,"name":"Canal 7"}]"""))
        // This base address has a path, ".../panel", with no trailing slash. It checks that the
        // "/" added by configureRetrofit keeps /panel in both requests.
        val url = server.url("/panel").toString()
        assertEquals(MainActivity::class.java.name, login(url))
        assertEquals("/panel/player_api.php?username=u&password=p", server.takeRequest().path)
        assertEquals("/panel/player_api.php?action=get_live_streams&username=u&password=p", server.takeRequest().path)
        assertEquals(mapOf("isLoggedIn" to true, "username" to "u", "password" to "p", "baseUrl" to url), prefs.all)
        assertEquals(listOf(Stream(7, "Canal 7")), CacheManager.loadStreams(app))
        assertTrue(CacheManager.hasValidUserCache(app))
    }

    @Test
    fun emptyOrRefusedLoginStaysAndSavesNothing() {
        assertEquals(app.getString(R.string.login_empty), login(password = " "))
        assertEquals(0, server.requestCount)
        server.enqueue(MockResponse().setBody("{}"))
        assertEquals(app.getString(R.string.login_refused), login())
        assertEquals(app.getString(R.string.login_connection_error), login("http://127.0.0.1:1/"))
        assertEquals(0, prefs.all.size)
    }

    @Test
    fun mainListsCachedStreamsAndErrorTellsServiceIsDown() {
        CacheManager.saveStreams(app, listOf(Stream(1, "Canal Um"), Stream(2, "Canal Dois")))
        val list = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<ListView>(R.id.streamList)
        assertEquals(listOf("Canal Um", "Canal Dois"), List(list.count) { list.getItemAtPosition(it) })
        val error = Robolectric.buildActivity(ErrorActivity::class.java).setup().get().findViewById<ViewGroup>(android.R.id.content)
        assertEquals(app.getString(R.string.error_message), (error.getChildAt(0) as TextView).text)
    }
}

@RunWith(RobolectricTestRunner::class)
class ImageViewsTest {
    private val activity = Robolectric.setupActivity(Activity::class.java)
    private val bytes = File("stubs/logo.png").readBytes()
    // Late answers, so the view is attached first.
    private val image = MockResponse().setBody(Buffer().write(bytes)).setHeadersDelay(300, MILLISECONDS)
    /**
     * Same bytes and header delay, but the body trickles 99 bytes every 6 s.
     */
    private val broken = image.clone().throttleBody(99, 6, SECONDS)
    private val notModified = MockResponse().setResponseCode(304).setHeadersDelay(300, MILLISECONDS)
    private val server = MockWebServer().apply {
        // HTTPS with the JVM's default SSLContext; false turns off proxy tunnelling.
        useHttps(SSLContext.getDefault().socketFactory, false)
        start(443)
    }

    @After
    fun stop() = server.shutdown()

    private fun <V : View> show(view: V, shown: (V) -> Boolean) = activity.setContentView(view).also { waitFor { shown(view) } }

    @Test
    fun backgroundIsCachedAndRevalidated() {
        server.enqueue(image)
        show(BackgroundView(activity)) { it.background is BitmapDrawable }
        assertEquals("/img/bg.jpg", server.takeRequest().path)
        // A second view is expected to revalidate with If-Modified-Since and still show a bitmap
        // on the 304.
        server.enqueue(notModified)
        show(BackgroundView(activity)) { it.background is BitmapDrawable }
        assertNotNull(server.takeRequest().getHeader("If-Modified-Since"))
        // With the slow body a bitmap is still expected, and bg_cached.png must still hold the
        // first image's bytes.
        server.enqueue(broken)
        show(BackgroundView(activity)) { it.background is BitmapDrawable }
        assertArrayEquals(bytes, File(activity.cacheDir, "bg_cached.png").readBytes())
    }

    @Test
    fun logoKeepsValidatorsAndFallsBackToCache() {
        val date = "Tue, 01 Dec 2026 10:00:00 GMT"
        // The first logo answer carries both validators, which the second request must send back
        // unchanged.
        server.enqueue(image.setHeader("ETag", "\"v1\"").setHeader("Last-Modified", date))
        // Waits for logo_meta.txt rather than the drawable, so the validators are stored before
        // the next view starts.
        show(LogoView(activity)) { File(activity.cacheDir, "logo_meta.txt").exists() }
        server.enqueue(notModified)
        show(LogoView(activity)) { it.drawable != null }
        server.takeRequest()
        val request = server.takeRequest()
        assertEquals("\"v1\" $date", "${request.getHeader("If-None-Match")} ${request.getHeader("If-Modified-Since")}")
        server.enqueue(broken)
        show(LogoView(activity)) { it.drawable != null }
    }

    @Test
    fun qrCodeIsShownThroughGlide() {
        server.enqueue(image)
        show(QRCodeView(activity)) { it.drawable != null }
        assertEquals("/api/qr/qr.png", server.takeRequest().path)
    }
}
