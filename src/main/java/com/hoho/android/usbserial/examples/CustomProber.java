package com.hoho.android.usbserial.examples;

import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialProber;

/**
 * Using custom driver
 */
public class CustomProber {


    public static UsbSerialProber getCustomProber() {
        ProbeTable customTable = new ProbeTable();
        // Devices with these vendor and product IDs are driven as FTDI; this table is tried only
        // when the default prober finds no driver.
        customTable.addProduct(0x1234, 0x0001, FtdiSerialDriver.class); // e.g. device with custom VID + PID
        customTable.addProduct(0x1234, 0x0002, FtdiSerialDriver.class); // e.g. device with custom VID + PID
        return new UsbSerialProber(customTable);
    }

}
