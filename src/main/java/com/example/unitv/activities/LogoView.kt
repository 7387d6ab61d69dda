/*
 * Downloads a logo into this image view on a worker thread and keeps it in the app cache
 * directory. A small text file stores the ETag and Last-Modified headers for revalidating it.
 * Those two headers are sent on the next request. A 304 reply shows the cached file, and a 200
 * reply replaces the file and its headers before showing it through Glide. Any other status, or an
 * exception, shows the cached file if one exists. Every change to the view is posted to the UI
 * thread.
 */
package com.example.unitv.activities

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class LogoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    private val imageUrl = "https://media.streamhost.example/img/logo.png"
    private val cachedFileName = "logo_cached.png"
    private val metadataFileName = "logo_meta.txt"

    init {
        loadLogo()
    }

    private fun loadLogo() {
        val file = File(context.cacheDir, cachedFileName)
        val metaFile = File(context.cacheDir, metadataFileName)

        Thread {
            try {
                val url = URL(imageUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                // Se temos metadados, tentamos otimizar com If-None-Match/If-Modified-Since
                if (metaFile.exists()) {
                    // The metadata file holds the ETag on its first line and Last-Modified on its
                    // second. getOrNull only guards against the file having fewer lines.
                    val meta = metaFile.readText().split("\n")
                    meta.getOrNull(0)?.let { connection.setRequestProperty("If-None-Match", it) }
                    meta.getOrNull(1)?.let { connection.setRequestProperty("If-Modified-Since", it) }
                }

                connection.connect()

                // A 304 means the stored validators still match the server copy. The cached file
                // is decoded and shown, and the thread returns without reading a body.
                if (connection.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    post { setImageBitmap(BitmapFactory.decodeFile(file.absolutePath)) }
                    return@Thread
                }

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    // The download is written to a ".part" file and then renamed, so a failed copy
                    // throws before the older logo file is touched.
                    val part = File(file.path + ".part")
                    connection.inputStream.use { input -> FileOutputStream(part).use { input.copyTo(it) } }
                    part.renameTo(file)

                    // Armazena os headers de cache
                    val etag = connection.getHeaderField("ETag") ?: ""
                    val lastModified = connection.getHeaderField("Last-Modified") ?: ""
                    // The headers are written only after the rename. A missing header is stored as
                    // an empty string, so an absent ETag gives "\n" followed by the Last-Modified
                    // value.
                    metaFile.writeText("$etag\n$lastModified")

                    post {
                        // A fresh download is shown through Glide from the file, while the cached
                        // paths decode it directly with BitmapFactory.
                        Glide.with(context).load(file).into(this)
                    }
                } else if (file.exists()) {
                    post { setImageBitmap(BitmapFactory.decodeFile(file.absolutePath)) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // The exception path uses the same fallback as an unexpected status code.
                if (file.exists()) {
                    post { setImageBitmap(BitmapFactory.decodeFile(file.absolutePath)) }
                }
            }
        }.start()
    }
}
