/*
 * Declares callbacks for showing sent, received and status data, toasts, and the start and stop of
 * control lines.
 */
package com.hoho.android.usbserial.examples.callback

interface UICallback {
    fun sendUI(str: String)
    fun receiveUI(byteArray: ByteArray)
    fun statusUI(message: String, type: Int, dataType: String?)
    fun showToast(message: String)
    fun controlLineStart()
    fun controlLineStop()
}
