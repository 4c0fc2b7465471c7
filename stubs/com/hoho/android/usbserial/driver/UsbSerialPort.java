/*
 * Stand-in for the USB serial driver library (no registry serves it). Robolectric's
 * UsbDeviceConnection can't carry data, so the port carries its bytes to and from the radio
 * module stand-in tied to its UsbDevice: each write reaches the module whole, each read returns
 * one piece that the module sent.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.util.Arrays;

import radiomodule.RadioModule;

public class UsbSerialPort {
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private final UsbDevice device;
    private final int portNumber;
    private RadioModule module;
    private byte[] rest;

    UsbSerialPort(UsbDevice device, int portNumber) {
        this.device = device;
        this.portNumber = portNumber;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null) {
            throw new IOException("no connection");
        }
        module = RadioModule.of(device);
        if (module == null) {
            throw new IOException("nothing answers at " + device.getDeviceName() + " port " + portNumber);
        }
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        openModule().setBaudRate(baudRate);
    }

    public void setDTR(boolean value) throws IOException {
        openModule();
    }

    public void write(byte[] src, int timeout) throws IOException {
        openModule().receive(src);
    }

    /** Reads one piece that the module sent, waiting up to timeout ms; 0 when none came. */
    public int read(byte[] dest, int timeout) throws IOException {
        byte[] piece = rest;
        rest = null;
        if (piece == null) {
            try {
                piece = openModule().nextPiece(timeout);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        if (piece == null) {
            return 0;
        }
        int length = Math.min(piece.length, dest.length);
        System.arraycopy(piece, 0, dest, 0, length);
        if (length < piece.length) {
            rest = Arrays.copyOfRange(piece, length, piece.length);
        }
        return length;
    }

    public void close() throws IOException {
        openModule();
        module = null;
    }

    private RadioModule openModule() throws IOException {
        RadioModule m = module;
        if (m == null) {
            throw new IOException("port not open");
        }
        if (!m.isAttached()) {
            throw new IOException("device gone");
        }
        return m;
    }
}
