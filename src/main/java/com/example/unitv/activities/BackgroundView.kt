/*
 * Fetches a background image on a worker thread, keeps a copy in the app cache directory and sets
 * it as this layout's background on the UI thread. The request is conditional on the cached file's
 * modification time, so an unchanged image is not downloaded again. Any other status code, or any
 * exception, falls back to whatever copy is already cached. If there is no copy, the background is
 * left unchanged.
 */
package com.example.unitv.activities

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class BackgroundView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val imageUrl = "https://media.streamhost.example/img/bg.jpg"
    private val cacheFileName = "bg_cached.png"

    init {
        loadBackground()
    }

    private fun loadBackground() {
        val cacheFile = File(context.cacheDir, cacheFileName)

        Thread {
            try {
                val url = URL(imageUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                if (cacheFile.exists()) {
                    // A 304 reply carries no body, so the existing cached file is reused without
                    // another download.
                    connection.ifModifiedSince = cacheFile.lastModified()
                }

                connection.connect()

                // Both conditions are required: a 304 is only acted on here when there is a local
                // file to show.
                if (connection.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED && cacheFile.exists()) {
                    applyBackground(cacheFile)
                } else if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    // The body goes to a ".part" file first, so the cache file is only replaced
                    // once the copy has finished. If the copy throws, the rename never runs and
                    // the older file is kept.
                    val part = File(cacheFile.path + ".part")
                    connection.inputStream.use { input -> FileOutputStream(part).use { input.copyTo(it) } }
                    part.renameTo(cacheFile)
                    applyBackground(cacheFile)
                } else if (cacheFile.exists()) {
                    applyBackground(cacheFile)
                }
            } catch (e: Exception) {
                Log.e("BackgroundView", "Erro ao carregar imagem de fundo", e)
                // The catch uses the same fallback, so a timeout after 5000 ms still shows the
                // last saved image.
                if (cacheFile.exists()) applyBackground(cacheFile)
            }
        }.start()
    }

    private fun applyBackground(file: File) {
        // Decoding happens on the worker thread that calls this method. Only the background
        // assignment is posted, because views must be changed on the UI thread.
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        val drawable = BitmapDrawable(resources, bitmap)
        post {
            background = drawable
        }
    }
}
