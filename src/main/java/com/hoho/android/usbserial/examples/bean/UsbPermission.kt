/*
 * Enumerates four USB permission states: Unknown, Requested, Granted and Denied.
 */
package com.hoho.android.usbserial.examples.bean

enum class UsbPermission {
    Unknown,
    Requested,
    Granted,
    Denied
}
