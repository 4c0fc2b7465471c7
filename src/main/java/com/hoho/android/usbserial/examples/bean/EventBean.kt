package com.hoho.android.usbserial.examples.bean

/**
 * state is one of Constant's MESSAGE_TYPE_TOAST, _CHAT and _AT; messageType is Msg's type and
 * dataType one of Constant's CMD_TYPE_*.
 */
class EventBean @JvmOverloads constructor(
    val message: String?,
    val state: Int,
    val messageType: Int = 0,
    val dataType: String = ""
)
