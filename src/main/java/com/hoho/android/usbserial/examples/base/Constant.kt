package com.hoho.android.usbserial.examples.base

class Constant {
    companion object {
        // Toast 消息类型
        val MESSAGE_TYPE_TOAST = 0

        // 下面4个是 非透传消息 的头部和尾部
        val CMD_SEND_HEAD = "AA"
        val CMD_SEND_FOOT = "DD"
        val CMD_RECEIVE_HEAD = "CC"
        val CMD_RECEIVE_FOOT = "BB"

        // 下面4个是 非透传命令 的类型
        val CMD_COMMAND_01 = "01"
        val CMD_COMMAND_02 = "02"
        val CMD_COMMAND_03 = "03"
        val CMD_COMMAND_04 = "04"

        // 下面9个是 非透传应答 的命令
        val CMD_ACK_NORMAL = "00"
        /**
         * Codes reuse values from other groups: "01" here is also CMD_COMMAND_01 and
         * CMD_TYPE_IMAGE. Meaning depends on which field holds it.
         */
        val CMD_ACK_ERROR = "01"
        val CMD_ACK_SINGLE_CRC_ERROR = "02"
        val CMD_ACK_ALL_CRC_ERROR = "03"
        val CMD_ACK_DATA_OUT_OF_BOUND = "04"
        val CMD_ACK_DATA_REPEAT = "05"
        val CMD_ACK_DATA_LENGTH_ERROR = "06"
        val CMD_ACK_STEP_ERROR = "07"
        val CMD_ACK_OTHER_ERROR = "08"

        // 下面3个是 透传格式的 打包发送/打包接收 的类型
        val CMD_TYPE_TEXT = "00"
        val CMD_TYPE_IMAGE = "01"
        val CMD_TYPE_AUDIO = "02"

        val mine = "44332211"
        val you = "11223344"

        // 聊天与AT的消息类型
        val MESSAGE_TYPE_CHAT = 1
        val MESSAGE_TYPE_AT = 2

        /**
         * 我的设备：查询WorkMode
         * 我的设备：WorkMode切换为82
         * 我的设备：WorkMode切换为81
         *
         * 我的设备：设置本机设备地址
         * 我的设备：查询本机设备地址
         * 我的设备：查询是否开启地址过滤
         * 我的设备：设置要传输的目标设备地址
         */
        val CMD_AT_QUERY_WORKMODE = "CMD_AT_QUERY_WORKMODE"
        /**
         * Each value equals its own name, so all these keys are distinct.
         */
        val CMD_AT_WORKMODE_TO_82 = "CMD_AT_WORKMODE_TO_82"
        val CMD_AT_WORKMODE_TO_81 = "CMD_AT_WORKMODE_TO_81"

        val CMD_AT_SET_MINE_DEVICE_ADDRESS = "CMD_AT_SET_MINE_DEVICE_ADDRESS"
        val CMD_AT_GET_MINE_DEVICE_ADDRESS = "CMD_AT_GET_MINE_DEVICE_ADDRESS"
        val CMD_AT_GET_ADDRESS_FILTERING_OPEN = "CMD_AT_GET_ADDRESS_FILTERING_OPEN"
        val CMD_AT_SET_TARGET_DEVICE_ADDRESS = "CMD_AT_SET_TARGET_DEVICE_ADDRESS"

        val AT_OK = "AT_OK"
        val AT_PARAM_ERROR = "AT_PARAM_ERROR"

        // 判断字符串是否是十六进制数值（可带0x/0X前缀）
        fun isHexadecimal(str: String): Boolean {
            // Whole-string match: "0x1F" and "ff" pass, but "" and a bare "0x" fail because at
            // least one digit is required. Length is unbounded.
            return str.matches("^(0x|0X)?[0-9a-fA-F]+$".toRegex())
        }
    }
}
