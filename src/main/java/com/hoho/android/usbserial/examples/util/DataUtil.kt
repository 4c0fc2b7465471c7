/*
 * Converts between hex strings and bytes, and between text and four hex digits per character, and
 * computes CRC-16 checksums over hex strings. getCRC16 decodes its input through hexStringToBytes,
 * and enUnicode pads each character through getHexString. The methods hold no shared state.
 */
package com.hoho.android.usbserial.examples.util

import java.util.Locale

object DataUtil {
    /**
     * 计算CRC16校验码
     */
    @JvmStatic
    fun getCRC16(strData: String): String {
        // Start value 0xFFFF with reflected polynomial 0xA001 is the CRC-16 used by Modbus. An
        // empty string skips the loop and gives "FFFF". For "01", FFFF xor 01 = FFFE, and the
        // eight shift steps turn that into 807E.
        val bsData = hexStringToBytes(strData)
        var uiCRC16 = 0xFFFF
        var uiLen: Int = bsData.size
        var uiIndex = 0
        while (uiLen > 0) {
            uiCRC16 = uiCRC16 xor (bsData[uiIndex].toInt() and 0xFF)
            for (iIndex in 0..7) {
                if (uiCRC16 and 0x0001 != 0) {
                    uiCRC16 = uiCRC16 shr 1 xor 0xA001
                } else {
                    uiCRC16 = uiCRC16 shr 1
                }
            }
            uiLen--
            uiIndex++
        }
        // Four uppercase digits, high byte first.
        return String.format("%04X", uiCRC16)
    }

    /**
     * Hex字符串转byte
     *
     * @param hexString 待转换的Hex字符串
     * @return 转换后的byte
     */
    @JvmStatic
    fun hexStringToBytes(hexString: String?): ByteArray {
        var hexString = hexString
        if (hexString == null || hexString == "") {
            return ByteArray(0)
        }
        // charToByte only knows uppercase digits, so "0aFF" must become "0AFF" to decode to [0x0A,
        // 0xFF].
        hexString = hexString.uppercase()
        // Only whole pairs are read, so an odd trailing character is dropped.
        val length = hexString.length / 2
        val hexChars = hexString.toCharArray()
        val d = ByteArray(length)
        for (i in 0 until length) {
            val pos = i * 2
            d[i] = ((charToByte(hexChars[pos]).toInt() shl 4) or charToByte(
                hexChars[pos + 1]
            ).toInt()).toByte()
        }
        return d
    }

    @JvmStatic
    fun bytesToHexString(src: ByteArray?): String {
        val stringBuilder = StringBuilder("")
        if (src == null || src.isEmpty()) {
            return ""
        }
        for (i in src.indices) {
            // Masking to 0..255 avoids negative values. The output is lowercase and zero-padded,
            // so 0x0A gives "0a".
            val v = src[i].toInt() and 0xFF
            val hv = Integer.toHexString(v)
            if (hv.length < 2) {
                stringBuilder.append(0)
            }
            stringBuilder.append(hv)
        }
        return stringBuilder.toString()
    }

    fun hexStringToShort(hexString: String): Short {
        // The string is parsed as unsigned, and only the low 16 bits are kept, so "FFFF" gives -1.
        return java.lang.Long.parseUnsignedLong(hexString, 16).toShort()
    }

    /**
     * 将char转换成byte
     *
     * @param c char
     * @return byte
     */
    private fun charToByte(c: Char): Byte {
        return "0123456789ABCDEF".indexOf(c).toByte()
    }

    /**
     * Each group of four hex digits becomes one character, so "00410042" gives "AB". Digits left
     * over after the last full group are ignored.
     */
    fun deUnicode(content: String): String? {
        var ret: String? = ""
        var temp: String? = ""
        val length = content.length
        for (i in 0 until length) {
            if (temp == null) {
                temp = content[i].toString()
            } else {
                temp += content[i]
            }
            if (i % 4 == 3) {
                if (ret == null) {
                    ret = Integer.valueOf(temp, 16).toChar().toString()
                } else {
                    ret += Integer.valueOf(temp, 16).toChar()
                }
                temp = ""
            }
        }
        return ret
    }

    /**
     * Reverse of deUnicode: each character becomes four uppercase hex digits, so "A" gives "0041".
     * Empty input gives an empty string.
     */
    fun enUnicode(content: String): String? {
        var r: String? = ""
        val length = content.length
        for (i in 0 until length) {
            if (i == 0) {
                val tmp = Integer.toHexString(content[i].code).uppercase(
                    Locale.US
                )
                r = getHexString(tmp)
            } else {
                val tmp = Integer.toHexString(content[i].code).uppercase(
                    Locale.US
                )
                r += getHexString(tmp)
            }
        }
        return r
    }

    /**
     * Left-pads to four digits, so "41" gives "0041". Strings of four or more digits come back
     * unchanged.
     */
    private fun getHexString(str: String): String {
        var result: String? = ""
        var len = str.length
        while (len < 4) {
            if (len == str.length) {
                result = "0"
            } else {
                result += "0"
            }
            len++
        }
        return result + str
    }
}
