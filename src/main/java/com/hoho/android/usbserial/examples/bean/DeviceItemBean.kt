/*
 * Pairs a USB device and port number with a driver that may be null.
 */
package com.hoho.android.usbserial.examples.bean

import android.hardware.usb.UsbDevice
import com.hoho.android.usbserial.driver.UsbSerialDriver

data class DeviceItemBean(var device: UsbDevice, var port: Int, var driver: UsbSerialDriver?)
