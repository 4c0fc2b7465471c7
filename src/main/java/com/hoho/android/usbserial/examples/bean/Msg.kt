package com.hoho.android.usbserial.examples.bean

import java.util.Date

/**
 * A chat row: type 1 received, 2 receiving, 3 sending, 4 sent, 5 failed, others a notice;
 * dataType one of Constant's CMD_TYPE_*.
 */
data class Msg(var content: String?, var type: Int, var dataType: String) {
    val time = Date()
}
