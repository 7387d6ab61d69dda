/*
 * Loads a QR code image from a fixed URL into this image view through Glide as soon as the view is
 * constructed, with no file handling of its own.
 */
package com.example.unitv.activities

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide

class QRCodeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    private val qrUrl = "https://media.streamhost.example/api/qr/qr.png"

    init {
        loadQRCode()
    }

    private fun loadQRCode() {
        Glide.with(context)
            .load(qrUrl)
            .into(this)
    }
}
