/*
 * Builds hex-string command frames for sending a resource package and for replying to each step.
 * Every frame is head, command, ack, a four-digit byte count and content, followed by getCRC16 of
 * all of that and then a foot. getCRC16 decodes the frame as hex, so the constants and content
 * must be hex digits. Send frames always use CMD_ACK_NORMAL and carry data, while reply frames
 * take the caller's ack and carry no content, so their length is "0000". Lowercase digits from
 * toString(16) are accepted, because hexStringToBytes uppercases before decoding.
 */
package com.hoho.android.usbserial.examples.util

import android.util.Log

import com.hoho.android.usbserial.examples.base.Constant.Companion.CMD_ACK_NORMAL
import com.hoho.android.usbserial.examples.base.Constant.Companion.CMD_COMMAND_01
import com.hoho.android.usbserial.examples.base.Constant.Companion.CMD_COMMAND_02
import com.hoho.android.usbserial.examples.base.Constant.Companion.CMD_COMMAND_03
import com.hoho.android.usbserial.examples.base.Constant.Companion.CMD_COMMAND_04
import com.hoho.android.usbserial.examples.base.Constant.Companion.CMD_RECEIVE_FOOT
import com.hoho.android.usbserial.examples.base.Constant.Companion.CMD_RECEIVE_HEAD
import com.hoho.android.usbserial.examples.base.Constant.Companion.CMD_SEND_FOOT
import com.hoho.android.usbserial.examples.base.Constant.Companion.CMD_SEND_HEAD
import com.hoho.android.usbserial.examples.util.DataUtil.getCRC16

import java.util.Locale

object MakeDataUtil {
    /**
     * 下发资源仓库类型
     */
    @JvmStatic
    fun makeSendDataType(
        sourceAddress: String,
        targetAddress: String,
        dataType: String
    ): String {
        // The length "0001" means dataType must be one byte, that is, two hex digits.
        val frame =  CMD_SEND_HEAD + CMD_COMMAND_01 + CMD_ACK_NORMAL + "0001" + dataType
        return frame + getCRC16(frame) + CMD_SEND_FOOT
    }

    /**
     * 下发资源包准备
     */
    @JvmStatic
    fun makeSendPreparationData(
        sourceAddress: String,
        targetAddress: String,
        data: String
    ): String? {
        // Total size as eight hex digits, counted in characters of data rather than bytes, so 1000
        // chars give "000003e8". "0004" then marks these four bytes.
        val content = String.format(Locale.US, "%8s", data.length.toString(16)).replace(" ", "0")

        val frame =  CMD_SEND_HEAD + CMD_COMMAND_02 + CMD_ACK_NORMAL + "0004" + content
        return frame + getCRC16(frame) + CMD_SEND_FOOT
    }

    /**
     * 下发资源数据
     */
    @JvmStatic
    fun makeSendData(
        sourceAddress: String,
        targetAddress: String,
        data: String,
        dataStartIndex: Int
    ): String? {
        // Offset of this chunk as eight digits, so a start index of 256 gives "00000100".
        val dataStart = String.format(Locale.US, "%8s", dataStartIndex.toString(16)).replace(" ", "0")
        // Chunk size in characters as four digits, so 256 chars give "0100".
        val dataLength = String.format(Locale.US, "%4s", data.length.toString(16)).replace(" ", "0")
        val content: StringBuilder =  StringBuilder()
        content.append(dataStart)
            .append(dataLength)
            .append(data)
        // Counts the bytes of start, length and data together, as the other frames do: 256 data
        // chars give (8+4+256)/2=134, i.e. "0086".
        val contentLength = String.format("%4s", (content.toString().length / 2).toString(16)).replace(" ", "0")

        // Only writes a log entry; nothing here feeds into the frame.
        Log.e("TAG", "makeSendData3: " + dataStart + "," + String.format(Locale.US, "%2s", data.length.toString(
            16
        )).replace(" ", "0") + "," +CMD_SEND_HEAD + "," + CMD_COMMAND_03 + "," + CMD_ACK_NORMAL + "," + String.format("%4s", content.toString().length.toString(16)).replace(" ", "0"))
        val frame =  CMD_SEND_HEAD + CMD_COMMAND_03 + CMD_ACK_NORMAL + contentLength + content.toString()
        return frame + getCRC16(frame) + CMD_SEND_FOOT
    }

    /**
     * 下发资源数据包完整性校验码
     */
    @JvmStatic
    fun makeSendCompileData(
        sourceAddress: String,
        targetAddress: String,
        data: String
    ): String? {
        // The content is the CRC-16 of the whole data, which is two bytes, hence "0002".
        val frame =  CMD_SEND_HEAD + CMD_COMMAND_04 + CMD_ACK_NORMAL + "0002" + getCRC16(data)
        return frame + getCRC16(frame) + CMD_SEND_FOOT
    }

    /**
     * 回复资源仓库类型
     */
    @JvmStatic
    fun makeReceiveDataType(
        sourceAddress: String,
        targetAddress: String,
        ack: String
    ): String? {
        // The four reply builders differ only in the command; each echoes the given ack with an
        // empty body.
        val frame = CMD_RECEIVE_HEAD + CMD_COMMAND_01 + ack + "0000"
        return frame + getCRC16(frame) + CMD_RECEIVE_FOOT
    }

    /**
     * 回复资源包准备
     */
    @JvmStatic
    fun makeReceivePreparationData(
        sourceAddress: String,
        targetAddress: String,
        ack: String
    ): String? {
        val frame = CMD_RECEIVE_HEAD + CMD_COMMAND_02 + ack + "0000"
        return frame + getCRC16(frame) + CMD_RECEIVE_FOOT
    }

    /**
     * 回复资源数据
     */
    @JvmStatic
    fun makeReceiveData(
        sourceAddress: String,
        targetAddress: String,
        ack: String
    ): String? {
        val frame = CMD_RECEIVE_HEAD + CMD_COMMAND_03 + ack + "0000"
        return frame + getCRC16(frame) + CMD_RECEIVE_FOOT
    }

    /**
     * 回复资源数据包完整性校验码
     */
    @JvmStatic
    fun makeReceiveCompileData(
        sourceAddress: String,
        targetAddress: String,
        ack: String
    ): String? {
        val frame = CMD_RECEIVE_HEAD + CMD_COMMAND_04 + ack + "0000"
        return frame + getCRC16(frame) + CMD_RECEIVE_FOOT
    }
}
