/*
 * Declares a callback that receives an image as a hex string.
 */
package com.hoho.android.usbserial.examples.callback

interface ActivityResultCallback {
    fun imageCallback(imageHex:String)
}
