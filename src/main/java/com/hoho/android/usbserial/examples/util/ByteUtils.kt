package com.hoho.android.usbserial.examples.util

object ByteUtils {
    fun stringToBytes(hex: String): ByteArray = DataUtil.hexStringToBytes(hex)

    /** Upper-case hex, as the frame heads, feet and CRCs are compared. */
    fun byteToString(bytes: ByteArray): String = DataUtil.bytesToHexString(bytes).uppercase()
}
