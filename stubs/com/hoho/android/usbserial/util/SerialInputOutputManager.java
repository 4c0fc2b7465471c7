/*
 * Stand-in for the USB serial driver library (no registry serves it): a thread that reads the
 * port and hands each piece read to the listener, and reports an IOException through onRunError.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {
    private static final int READ_TIMEOUT = 100;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private volatile Listener listener;
    private volatile boolean running;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        new Thread(this, SerialInputOutputManager.class.getSimpleName()).start();
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int length = port.read(buffer, READ_TIMEOUT);
                Listener l = listener;
                if (length > 0 && l != null) {
                    l.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (IOException e) {
            Listener l = listener;
            if (running && l != null) {
                l.onRunError(e);
            }
        } finally {
            running = false;
        }
    }
}
