/*
 * Turns a Bitmap into PNG bytes and decodes bytes back into a Bitmap. PNG is lossless, so the
 * quality of 100 changes nothing.
 */
package com.hoho.android.usbserial.examples.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

object BitmapUtil {
    @JvmStatic
    fun bitmapToByteArray(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }

    /** null when the bytes are no image. */
    @JvmStatic
    fun convertByteArrayToBitmap(bytes: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
