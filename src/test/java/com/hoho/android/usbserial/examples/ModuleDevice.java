package com.hoho.android.usbserial.examples;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import radiomodule.RadioModule;

/**
 * Attaches the radio module stand-in as a USB serial device, and runs the main looper while the
 * app talks to it.
 */
public final class ModuleDevice {
    public static final String OWN_ADDRESS = "44:33:22:11";

    private ModuleDevice() {
    }

    /** A device with one interface at name, with or without permission, tied to a new module. */
    public static RadioModule attach(String name, int vendorId, int productId, boolean permission) {
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 0);
        configuration.setInterfaces(new Parcelable[]{new UsbInterface(0, 0, "serial", 255, 255, 255)});
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "FTDI", "FT232R", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return RadioModule.attach(device, new RadioModule(OWN_ADDRESS));
    }

    /** Gives a device Android's id, bus * 1000 + device number from its name; Robolectric gives 0. */
    @Implements(UsbDevice.class)
    public static class DeviceIds {
        @Implementation
        protected static int native_get_device_id(String name) {
            String[] parts = name.split("/");
            return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
        }
    }

    /** An FTDI FT232R (0403:6001) with permission. */
    public static RadioModule attachFtdi() {
        return attach("/dev/bus/usb/001/002", 0x0403, 0x6001, true);
    }

    /**
     * Runs the main looper's tasks one at a time until the condition holds, while the serial
     * thread hands it data.
     */
    public static void runUntil(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            long next = looper.getNextScheduledTaskTime().toMillis();
            if (next > 0 && next <= SystemClock.uptimeMillis()) {
                looper.runOneTask();
                if (looper.getNextScheduledTaskTime().toMillis() == next && !looper.isIdle()) {
                    // A layout pass's sync barrier holds the queue until the next frame.
                    looper.idleFor(Duration.ofMillis(1));
                }
            } else {
                Thread.yield();
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
