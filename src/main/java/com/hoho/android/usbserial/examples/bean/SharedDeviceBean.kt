package com.hoho.android.usbserial.examples.bean

/**
 * A saved target device, kept with Gson in the "deviceList" preference.
 */
data class SharedDeviceBean(var address: String, var deviceName: String) {
    fun changeDevice(deviceName: String, address: String) {
        this.deviceName = deviceName
        this.address = address
    }
}
