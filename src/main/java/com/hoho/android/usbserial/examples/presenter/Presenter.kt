/*
 * Drives a USB serial link and a framed, acknowledged message protocol over it, and reports
 * results and status to the UI through EventBus. initPresenter stores the device, port and baud
 * rate. postConnect then opens the port on the main handler's thread and, when withIoManager is
 * set, starts a SerialInputOutputManager whose onNewData callbacks feed this class. An outgoing
 * message goes through four steps: type, preparation, data chunks of up to 400 characters, and
 * completion. After the first step, senderEnd sends each step only after a valid acknowledgement
 * of the previous one. receivingEnd assembles incoming transfers from the peer's frames, which are
 * CRC-checked and whose numeric fields are parsed as hexadecimal.
 */
package com.hoho.android.usbserial.examples.presenter

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.util.Log
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.examples.CustomProber
import com.hoho.android.usbserial.examples.R
import com.hoho.android.usbserial.examples.base.Constant
import com.hoho.android.usbserial.examples.bean.EventBean
import com.hoho.android.usbserial.examples.bean.UsbPermission
import com.hoho.android.usbserial.examples.util.ByteUtils
import com.hoho.android.usbserial.examples.util.DataUtil
import com.hoho.android.usbserial.examples.util.MakeDataUtil
import com.hoho.android.usbserial.util.SerialInputOutputManager
import java.io.IOException
import org.greenrobot.eventbus.EventBus

class Presenter(val context: Context) : SerialInputOutputManager.Listener {

    private val TAG = "Presenter"

    /**
     * Action of the broadcast PendingIntent that connect hands to UsbManager.requestPermission;
     * the intent is limited to this app's package.
     */
    private val INTENT_ACTION_GRANT_USB = "com.hlk.l09.GRANT_USB"
    /**
     * Write timeout in milliseconds passed to every UsbSerialPort.write call in this class.
     */
    private val WRITE_WAIT_MILLIS = 500

    /**
     * connect reads these settings, so initPresenter must run before postConnect.
     */
    var deviceId = 0
    var portNum = 0
    var baudRate = 0
    var withIoManager = false

    private var usbIoManager: SerialInputOutputManager? = null
    private var usbSerialPort: UsbSerialPort? = null
    /**
     * Changes from Unknown to Requested the first time connect has to ask for permission. After
     * that, a connect that still cannot open the device reports an error instead of asking again.
     */
    var usbPermission: UsbPermission = UsbPermission.Unknown
    var connected = false

    /**
     * Sender state: 1 is the type frame, 2 the preparation frame, 3 the data chunks and 4 the
     * completion frame. makeSendData picks the frame builder from it, and senderEnd advances it on
     * acknowledgements.
     */
    var step: Int = 1
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the Presenter, so
     * connect, the step-4 report and every retransmission run there.
     */
    private val mainHandler: Handler = Handler()

    /**
     * Payload of the current outgoing message: the raw string for image and audio, the enUnicode
     * form for everything else.
     */
    private var message: String = ""
    /**
     * Offset in message of the next character not yet sent. Once a chunk is queued, it points just
     * past that chunk.
     */
    var startIndex = 0
    /**
     * Shared by both directions: sendData sets it for outgoing data, and a received command-01
     * frame overwrites it.
     */
    private var type = ""
    private var dataType = Constant.CMD_TYPE_TEXT

    private var dataIndex = 0
    /**
     * Receiving side: dataLength sums the length fields of received chunks and dataCountLength
     * holds the total announced by command 02. A transfer is delivered only when the two are
     * equal.
     */
    private var dataLength = 0
    private var dataCountLength = 0
    private var dataString = ""

    fun initPresenter(deviceId: Int, portNum: Int, baudRate: Int, withIoManager: Boolean) {
        this.deviceId = deviceId
        this.portNum = portNum
        this.baudRate = baudRate
        this.withIoManager = withIoManager
    }

    /**
     * Defers connect to the main handler, so the USB lookup and permission request run on its
     * thread rather than the caller's.
     */
    fun postConnect() {
        mainHandler.post { connect() }
    }

    //AT指令模式
    private var isWorkModeAT = false
    /**
     * When true, onNewData treats input as AT command replies instead of protocol frames.
     */
    fun setDeviceWorkMode(isWorkModeAT: Boolean) {
        this.isWorkModeAT = isWorkModeAT
    }



    /**
     * Starts a new outgoing transfer: resets the sender and receiver counters and sends the step-1
     * type frame through the retransmission path.
     */
    fun sendData(str: String, type: String) {
        if (type == Constant.CMD_TYPE_IMAGE || type == Constant.CMD_TYPE_AUDIO) {
            message = str
        } else {
            // Text is encoded with DataUtil.enUnicode; the completion report applies deUnicode to
            // turn it back.
            message = DataUtil.enUnicode(str)!!
        }
        Log.e(TAG, "开始发数据: $type")
        this.type = type
        step = 1
        dataCountLength = 0
        startIndex = 0
        dataIndex = 0
        dataLength = 0
        dataString = ""
        receivingData = StringBuilder()
        send(makeSendData(message), true)
    }

    /**
     * Builds the frame for the current step. data is the whole message for step 2 and the chunk
     * for step 3, and any step above 3 yields the completion frame. The non-null assertion throws
     * if the builder returns null.
     */
    fun makeSendData(data: String): String {
        return when (step) {
            1 -> MakeDataUtil.makeSendDataType(Constant.mine, Constant.you, type)
            2 -> MakeDataUtil.makeSendPreparationData(Constant.mine, Constant.you, data)
            // senderEnd advances startIndex before calling, so this passes the offset just past
            // the chunk: for the 400-character chunk at 0 it passes 400.
            3 -> MakeDataUtil.makeSendData(Constant.mine, Constant.you, data, startIndex)
            else -> {
                MakeDataUtil.makeSendCompileData(Constant.mine, Constant.you, data)
            }
        }!!
    }


    /**
     * Builds the acknowledgement for a received command with the given status; any command other
     * than 01 to 03 gets the completion acknowledgement.
     */
    fun makeCallbackData(cmd: String, ack: String): String {
        return when (cmd) {
            Constant.CMD_COMMAND_01 -> MakeDataUtil.makeReceiveDataType(Constant.mine, Constant.you, ack)
            Constant.CMD_COMMAND_02 -> MakeDataUtil.makeReceivePreparationData(Constant.mine, Constant.you, ack)
            Constant.CMD_COMMAND_03 -> MakeDataUtil.makeReceiveData(Constant.mine, Constant.you, ack)
            else -> {
                MakeDataUtil.makeReceiveCompileData(Constant.mine, Constant.you, ack)
            }
        }!!
    }

    /**
     * Collects received input, already converted to a string, until it forms a whole frame with a
     * known head and foot.
     */
    var receivingData = StringBuilder()
    /**
     * Offset in a peer frame where the data fields start: the type for command 01, the total
     * length for 02, and index, length and payload for 03.
     */
    val receiveDataIndex = 10
    /**
     * The two-character command code follows the two-character head.
     */
    val cmdStartIndex = 2

    /**
     * Handles an acknowledgement frame from the peer and drives the sender state machine. A normal
     * status sends the next step's frame; any other status resets step to 1 and reports failure.
     */
    fun senderEnd(str: String) { // 发完了吗？
        // Both operands evaluate to 6, so frames shorter than six characters are ignored.
        if (str.length < maxOf(cmdStartIndex + 4, 4 + 2)) return
        // 校验
        val cmdStr = str.substring(0, str.length - 4 - 2)
        val crcAfter = DataUtil.getCRC16(cmdStr)
        val crcFront = str.substring(str.length - 4 - 2, str.length - 2)
        if (crcAfter != crcFront) return

        // 命令
        val cmd = str.substring(cmdStartIndex, cmdStartIndex + 2)
        // 状态
        val state = str.substring(cmdStartIndex + 2, cmdStartIndex +  4)

        // On a non-normal status, the UI gets the message with status 5 and a failure toast.
        if (state != Constant.CMD_ACK_NORMAL) {
            step = 1 // 每次发消息都是从step = 1开始
            EventBus.getDefault().post(EventBean(message, Constant.MESSAGE_TYPE_CHAT, 5, type))
            EventBus.getDefault().post(EventBean(context.getString(R.string.send_fail), Constant.MESSAGE_TYPE_TOAST))
            return
        }


        Log.e("TAG", "senderEnd: " + step + " , " + cmd + " , " + this.startIndex)
        // Acknowledgements in steps 2 and 3 must carry the matching command; any other command
        // falls through to the last branch.
        if (step == 2 && cmd == Constant.CMD_COMMAND_02 || step == 3 && cmd == Constant.CMD_COMMAND_03) {
            // The preparation ack enters the data phase with startIndex still 0, so the first
            // chunk goes out at once.
            if (step == 2) step ++

            if (startIndex == message.length) { // 消息全部发完了
                // Everything is acknowledged, so step becomes 4 and the completion frame is sent.
                // For an empty message this happens straight after the preparation ack.
                step ++
                send(makeSendData(message), true)
            } else {
                val rest = message.substring(startIndex)
                // Example: for a 950-character message, successive acks send 0–400, 400–800 and
                // 800–950. The next ack finds startIndex equal to 950 and moves to completion.
                if (rest.length > 400) {  // 如果剩余长度大于400， 发送400长度
                    val chunkStart = startIndex
                    this.startIndex += 400
                    send(makeSendData(message.substring(chunkStart, chunkStart + 400)), true)
                } else {  // 发送剩下的字节数
                    val chunkStart = startIndex
                    this.startIndex += message.substring(startIndex).length
                    send(makeSendData(message.substring(chunkStart)), true)
                    Log.e(TAG, "senderEnd333: " + message.substring(chunkStart))
                }
            }

        } else if (step == 4) {
                // The completion ack is reported on the main handler with status 4; text is
                // decoded with deUnicode first.
                mainHandler.post {
                    if (type == Constant.CMD_TYPE_AUDIO || type == Constant.CMD_TYPE_IMAGE){
                        EventBus.getDefault().post(EventBean(message, Constant.MESSAGE_TYPE_CHAT, 4, type))
                        Log.e(TAG, "senderEnd step == 4: 图片或者语音发完了")
                    } else {
                        EventBus.getDefault().post(EventBean(DataUtil.deUnicode(message), Constant.MESSAGE_TYPE_CHAT, 4, Constant.CMD_TYPE_TEXT))                    }
                }
                // Cancels the pending retransmission of the completion frame.
                mainHandler.removeCallbacks(sendRunnable)

            Log.e(TAG, "senderEnd step == 4: 发完了")
        } else {
            // Reached by the step-1 ack, which moves to the preparation frame, and by any ack
            // whose command does not match step 2 or 3, which also advances one step.
            step++
            send(makeSendData(message), true)
        }

    }

    /**
     * Command of the last peer frame. It is set before the CRC check, so it can hold a frame that
     * was then rejected.
     */
    var currentCmd = ""

    /**
     * Handles frames sent by the peer: stores their fields and acknowledges each frame that passes
     * the CRC and length checks.
     */
    fun receivingEnd(str: String) { // 收完了吗？
        if (str.length < maxOf(cmdStartIndex + 2, 4 + 2)) return
        currentCmd = str.substring(cmdStartIndex, cmdStartIndex + 2)
        // 校验
        val cmdStr = str.substring(0, str.length - 4 - 2)
        val crcAfter = DataUtil.getCRC16(cmdStr)

        val crcFront = str.substring(str.length - 4 - 2, str.length - 2)
        if (crcAfter != crcFront) return
        when (currentCmd) {
            Constant.CMD_COMMAND_01 -> {
                // Each command checks its own minimum length before slicing; a short frame returns
                // without an acknowledgement.
                if (str.length < receiveDataIndex + 2) return
                type = str.substring(receiveDataIndex, receiveDataIndex + 2)
                EventBus.getDefault().post(EventBean("", Constant.MESSAGE_TYPE_CHAT, 2, type))
                receivingData = StringBuilder()
                dataLength = 0
                dataString = ""
                send(makeCallbackData(currentCmd, Constant.CMD_ACK_NORMAL), true)
                Log.e(TAG, "开始收数据: $type")
            }

            Constant.CMD_COMMAND_02 -> {
                if (str.length < receiveDataIndex + 8) return
                Log.e(TAG, "CMD_COMMAND_02: " + str.substring(receiveDataIndex, receiveDataIndex + 8))
                // The eight hex characters give the announced total length, for example 00000396
                // gives 918.
                dataCountLength = str.substring(receiveDataIndex, receiveDataIndex + 8).toLong(16).toInt()
                send(makeCallbackData(currentCmd, Constant.CMD_ACK_NORMAL), true)
            }

            Constant.CMD_COMMAND_03 -> {
                // A data frame needs 8 index, 4 length and 6 CRC-plus-foot characters after offset
                // 10, so at least 28 in all.
                if (str.length < receiveDataIndex + 12 + 6) return
                // The length field is hex, for example 0190 is 400. A non-hex value drops the
                // frame without acknowledgement.
                val chunkLength = str.substring(receiveDataIndex + 8, receiveDataIndex + 12).toIntOrNull(16) ?: return

                dataIndex = str.substring(
                        receiveDataIndex,
                        receiveDataIndex + 8
                    ).toLong(16).toInt()
                // Only the declared lengths are summed; the appended payload's real length is not
                // compared.
                dataLength += chunkLength
                // The payload runs from offset 22 up to the CRC and foot.
                dataString += str.substring(receiveDataIndex + 12, str.length - 6)

                Log.e(TAG, "CMD_COMMAND_03: " + dataLength + "," + dataString)

                send(makeCallbackData(currentCmd, Constant.CMD_ACK_NORMAL), true)
            }

            else -> {
                // Any other command counts as the completion frame.
                if (dataCountLength == dataLength) {

                    Log.e(TAG, "receivingEnd: 收完了" + type)

                    // Stops any retransmission this side still has pending before replying.
                    mainHandler.removeCallbacks(sendRunnable)

                        if (type == Constant.CMD_TYPE_AUDIO || type == Constant.CMD_TYPE_IMAGE){
                            EventBus.getDefault().post(EventBean(dataString, Constant.MESSAGE_TYPE_CHAT, 1, type))
                            Log.e(TAG, "receivingEnd step == 4: $type")
                        } else {
                            EventBus.getDefault().post(EventBean(DataUtil.deUnicode(dataString), Constant.MESSAGE_TYPE_CHAT, 1, type))
                        }
                    // The final acknowledgement is written once and not retried.
                    send(makeCallbackData(currentCmd, Constant.CMD_ACK_NORMAL), false)
                    dataLength = 0
                    dataString = ""
                } else {
                    // On a mismatch, nothing is delivered and no acknowledgement is sent.
                    Log.e(TAG, "如果应发的数据长度和实发的数据长度不一致" + dataCountLength + "," + dataLength)
                }
            }
        }
    }

    /**
     * Opens the configured port and asks for USB permission when needed. Each failure is reported
     * as a toast and leaves connected false.
     */
    private fun connect() {
        var device: UsbDevice? = null
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        for (v in usbManager.deviceList.values)
            if (v.deviceId == deviceId) device = v
        if (device == null) {
            EventBus.getDefault().post(EventBean(context.getString(R.string.device_not_found), Constant.MESSAGE_TYPE_TOAST))
            return
        }
        // The library's default prober is tried first, and CustomProber only when it finds no
        // driver.
        var driver = UsbSerialProber.getDefaultProber().probeDevice(device)
        if (driver == null) {
            driver = CustomProber.getCustomProber().probeDevice(device)
        }
        if (driver == null) {
            EventBus.getDefault().post(EventBean(context.getString(R.string.no_driver_for_device), Constant.MESSAGE_TYPE_TOAST))
            return
        }
        // portNum is a zero-based index into the driver's ports.
        if (driver.ports.size <= portNum) {
            EventBus.getDefault().post(EventBean(context.getString(R.string.not_enough_ports_at_device), Constant.MESSAGE_TYPE_TOAST))
            return
        }
        usbSerialPort = driver.ports[portNum]
        val usbConnection = usbManager.openDevice(driver.device)
        // Permission is requested only once per Presenter. connect returns here, so it must be
        // called again after the grant broadcast.
        if (usbConnection == null && usbPermission == UsbPermission.Unknown && !usbManager.hasPermission(driver.device)) {
            usbPermission = UsbPermission.Requested
            val intent = Intent(INTENT_ACTION_GRANT_USB)
            intent.setPackage(context.packageName)
            // FLAG_MUTABLE lets the system add the device and grant result extras to the
            // broadcast.
            val usbPermissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE)
            usbManager.requestPermission(driver.device, usbPermissionIntent)
            return
        }
        if (usbConnection == null) {
            if (!usbManager.hasPermission(driver.device))
                EventBus.getDefault().post(EventBean(context.getString(R.string.connect_permission_denied), Constant.MESSAGE_TYPE_TOAST))
            else
                EventBus.getDefault().post(EventBean(context.getString(R.string.open_failed), Constant.MESSAGE_TYPE_TOAST))
            return
        }
        try {
            usbSerialPort?.open(usbConnection)
            try {
                // Sets 8 data bits, 1 stop bit and no parity at the configured baud rate. If the
                // driver cannot set parameters, a toast is shown but the connection still
                // proceeds.
                usbSerialPort?.setParameters(baudRate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)

            } catch (e: UnsupportedOperationException) {
                EventBus.getDefault().post(EventBean(context.getString(R.string.unsupport_setparameters), Constant.MESSAGE_TYPE_TOAST))

            }
            // Without the I/O manager nothing in this class reads the port, so the
            // acknowledgement-driven steps only advance when withIoManager is true.
            if (withIoManager) {
                usbIoManager = SerialInputOutputManager(usbSerialPort, this)
                usbIoManager?.start()

            }
            connected = true
            EventBus.getDefault().post(EventBean(context.getString(R.string.connected), Constant.MESSAGE_TYPE_TOAST))
            usbSerialPort?.setDTR(true)

        } catch (e: Exception) {
            // Any exception while opening is reported, and disconnect releases the partly opened
            // port.
            EventBus.getDefault().post(EventBean(context.getString(R.string.open_failed), Constant.MESSAGE_TYPE_TOAST))
            disconnect()
        }
    }

    /**
     * Clearing the listener before stop prevents callbacks into this object during shutdown. Close
     * errors are ignored so the port reference is still cleared.
     */
    fun disconnect() {
        connected = false
        usbIoManager?.setListener(null)
        usbIoManager?.stop()
        usbIoManager = null
        try {
            usbSerialPort?.close()

        } catch (ignored: IOException) {
        }

        usbSerialPort = null
    }

    /**
     * Converts a frame string with ByteUtils.stringToBytes. With isNeedResend the bytes go through
     * the retry path; otherwise they are written once.
     */
    fun send(data: String, isNeedResend: Boolean) {
        if (!connected) {
            EventBus.getDefault().post(EventBean(context.getString(R.string.not_connected), Constant.MESSAGE_TYPE_TOAST))
            return
        }


        // Every new frame cancels the retry timer of the previous one.
        mainHandler.removeCallbacks(sendRunnable)
        sendByteData = ByteUtils.stringToBytes(data)

        Log.e(TAG, "send: " + sendByteData.size)
        if (isNeedResend) {
            send(sendByteData)
            return
        }

        try {
            usbSerialPort!!.write(sendByteData, WRITE_WAIT_MILLIS)
        } catch (e: Exception) {
            onRunError(e)
        }

    }

    /**
     * Appends CR LF, encodes with the platform default charset and writes once, with no retry.
     */
    fun sendAT(data: String) {
        if (!connected) {
            EventBus.getDefault().post(EventBean(context.getString(R.string.not_connected), Constant.MESSAGE_TYPE_TOAST))
            return
        }
        val bytes = (data + "\r\n").toByteArray()
        try {
            usbSerialPort!!.write(bytes, WRITE_WAIT_MILLIS)
            Log.e("TAG", "发送AT指令: $data")
        } catch (e: Exception) {
            onRunError(e)
        }
    }


    var sendByteData = byteArrayOf()
    /**
     * Counts attempts for the current frame: values 0 and 1 write, and 2 reports the timeout.
     */
    var sendStepNumber = 0  /// 发送一遍数据后，等待回执，如果等待过程中超过固定时间，就重新发送
    /**
     * The first write happens when the main handler runs sendRunnable, not inside this call.
     */
    fun send(data: ByteArray) {
        if (!connected) {
            EventBus.getDefault().post(EventBean(context.getString(R.string.not_connected), Constant.MESSAGE_TYPE_TOAST))
            return
        }


        mainHandler.removeCallbacks(sendRunnable)

        sendByteData = data
        sendStepNumber = 0

        mainHandler.post(sendRunnable)


    }

    /**
     * Writes the frame at 0 ms and again at 2500 ms. At 5000 ms it posts status 5 and a timeout
     * toast, unless a later send or an acknowledgement has removed it from the handler first.
     */
    val sendRunnable: Runnable = object : Runnable {
        override fun run() {
            if (sendStepNumber < 2) {
                try {
                    usbSerialPort!!.write(sendByteData, WRITE_WAIT_MILLIS)
                    if (sendStepNumber == 0) {
                        Log.e("TAG", "发送数据: " + sendByteData)
                    } else {
                        Log.e("TAG", "重新发送数据: " + sendStepNumber + "," + sendByteData)
                    }
                } catch (e: Exception) {
                    onRunError(e)
                }

                // A failed write still counts as an attempt, and the next run is scheduled anyway.
                sendStepNumber++
                mainHandler.postDelayed(this, 2500)

            } else {

                EventBus.getDefault().post(EventBean("", Constant.MESSAGE_TYPE_CHAT, 5, type))

                EventBus.getDefault().post(EventBean(context.getString(R.string.timeout), Constant.MESSAGE_TYPE_TOAST))
                // Reset so that posting this runnable again starts with a write.
                sendStepNumber = 0
            }

        }

    }


    override fun onNewData(data: ByteArray?) {
        data?: return

        if (isWorkModeAT) {
            // AT replies are decoded with the platform default charset, with all CR LF pairs
            // removed.
            val atReply = String(data).replace("\r\n", "")
            Log.e("", "收到AT数据: $atReply")
            EventBus.getDefault().post(EventBean(atReply, Constant.MESSAGE_TYPE_AT))
        } else {
            val dataStr = ByteUtils.byteToString(data)
            // A chunk that starts with the send head plus command 01 begins a new incoming
            // transfer, so stale partial input is discarded.
            if (dataStr.startsWith(Constant.CMD_SEND_HEAD + Constant.CMD_COMMAND_01)) {
                receivingData = StringBuilder()
            }
            // A frame can arrive split across callbacks; the buffer grows until its ends match a
            // known head and foot.
            receivingData.append(dataStr)
            Log.e("", "收到透传数据: $dataStr")

            // A send head and foot mark a peer frame for receivingEnd; a receive head and foot
            // mark an acknowledgement for senderEnd. The buffer is replaced after either, and
            // input matching neither keeps accumulating.
            if (receivingData.length >= 2 && receivingData.substring(0, 2) == Constant.CMD_SEND_HEAD && receivingData.substring(receivingData.length - 2) == Constant.CMD_SEND_FOOT) {
                Log.e(TAG, "onNewData: AADD")
                receivingEnd(receivingData.toString())
                synchronized(receivingData) {
                    receivingData = StringBuilder()
                }
                return
            }
            if (receivingData.length >= 2 && receivingData.substring(0, 2) == Constant.CMD_RECEIVE_HEAD && receivingData.substring(receivingData.length - 2) == Constant.CMD_RECEIVE_FOOT) {
                Log.e(TAG, "onNewData: CCBB")
                senderEnd(receivingData.toString())
                synchronized(receivingData) {
                    receivingData = StringBuilder()
                }
            }


        }


    }

    /**
     * Only reports the error: connected stays true and the port is not closed.
     */
    override fun onRunError(e: Exception) {
        EventBus.getDefault().post(EventBean(context.getString(R.string.lianjie_duankai), Constant.MESSAGE_TYPE_TOAST))
        Log.e(TAG, "onRunError: " + e.message)

    }
}
