/*
 * Reads the whole file at a path into memory as bytes.
 */
package com.hoho.android.usbserial.examples.util

import java.io.File

object FileReadUtils {
    @JvmStatic
    fun getByteStream(path: String): ByteArray = File(path).readBytes()
}
