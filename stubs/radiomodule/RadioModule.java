/*
 * Stand-in for the radio module behind the USB serial adapter (a device, not rebuilt). It answers
 * the AT lines that the app sends, each reply ending with CRLF. After AT+WORKMODE=81 it is in
 * transparent mode and stands for the peer phone: it acknowledges each frame that the app sends
 * (AA..DD) with CC<cmd><ack>0000<CRC>BB, keeps the message those frames carry, and sends the app
 * messages of its own, frame by frame, each after the app acknowledged the one before. Frames take
 * a short airtime to reach the app; AT replies don't.
 */
package radiomodule;

import android.hardware.usb.UsbDevice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RadioModule {
    private static final Map<String, RadioModule> ATTACHED = new HashMap<>();
    /** A frame from the peer, acknowledgements included, takes this long over the air. */
    private static final int AIR_MILLIS = 20;

    /** Replies that take the place of the usual one, by AT line. */
    public final Map<String, String> replies = new HashMap<>();
    /** Every AT line and frame (as hex) the app sent, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The acknowledgement code given to the app's frames; null gives none. */
    public volatile String ack = "00";

    private final LinkedBlockingQueue<byte[]> toApp = new LinkedBlockingQueue<>();
    private final Queue<String> peerFrames = new ArrayDeque<>();
    private volatile boolean attached = true;
    private String address;
    private String destination = "";
    private boolean transparent;
    private int baudRate;
    private String incomingType = "";
    private StringBuilder incoming = new StringBuilder();
    private final List<String> messages = new ArrayList<>();

    public RadioModule(String address) {
        this.address = address;
    }

    /** Ties the module to the USB device, so that its serial ports talk to it. */
    public static synchronized RadioModule attach(UsbDevice device, RadioModule module) {
        ATTACHED.put(device.getDeviceName(), module);
        return module;
    }

    public static synchronized RadioModule of(UsbDevice device) {
        return ATTACHED.get(device.getDeviceName());
    }

    /** Unplugs the module: the ports fail from now on. */
    public void detach() {
        attached = false;
    }

    public boolean isAttached() {
        return attached;
    }

    public synchronized String getAddress() {
        return address;
    }

    public synchronized int getBaudRate() {
        return baudRate;
    }

    /** The module's UART runs at 115200 baud at most. */
    public synchronized void setBaudRate(int baudRate) {
        if (baudRate > 115200) {
            throw new UnsupportedOperationException("baud rate " + baudRate);
        }
        this.baudRate = baudRate;
    }

    /** The messages that the app sent to the peer, as type followed by content (hex). */
    public synchronized List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    /** The next piece sent to the app (a frame AIR_MILLIS after it was taken), or null after timeout ms. */
    public byte[] nextPiece(int timeout) throws InterruptedException {
        byte[] piece = toApp.poll(timeout, TimeUnit.MILLISECONDS);
        if (piece != null && (piece[0] == (byte) 0xAA || piece[0] == (byte) 0xCC)) {
            Thread.sleep(AIR_MILLIS);
        }
        return piece;
    }

    /** Takes what the app wrote to the serial port. */
    public synchronized void receive(byte[] data) {
        String hex = toHex(data);
        if (transparent && hex.startsWith("AA") && hex.endsWith("DD")) {
            received.add(hex);
            onFrame(hex);
        } else if (transparent && hex.startsWith("CC") && hex.endsWith("BB")) {
            received.add(hex);
            if (hex.startsWith("00", 4) && !peerFrames.isEmpty()) {
                sendFrame(peerFrames.poll());
            }
        } else {
            String line = new String(data, StandardCharsets.US_ASCII).trim();
            received.add(line);
            reply(replies.containsKey(line) ? replies.get(line) : answer(line));
        }
    }

    private String answer(String line) {
        if (line.equals("AT+WORKMODE=82")) {
            transparent = false;
            return "AT_OK";
        } else if (line.equals("AT+WORKMODE=81")) {
            transparent = true;
            return "+WORKMODE:81";
        } else if (line.equals("AT+ADDR?")) {
            return "+ADDR:" + address;
        } else if (line.startsWith("AT+ADDR=")) {
            address = line.substring("AT+ADDR=".length());
            return "AT_OK";
        } else if (line.startsWith("AT+DEST=")) {
            destination = line.substring("AT+DEST=".length());
            return "+DEST:" + destination;
        } else if (line.equals("AT+ADDRFILTER=1")) {
            return "AT_OK";
        }
        return "AT_PARAM_ERROR";
    }

    private void reply(String text) {
        toApp.add((text + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    /** Keeps the message that the app's frames carry, and acknowledges each frame. */
    private void onFrame(String frame) {
        String cmd = frame.substring(2, 4);
        String body = frame.substring(0, frame.length() - 6);
        boolean crcOk = crc16(body).equals(frame.substring(frame.length() - 6, frame.length() - 2));
        if (crcOk && cmd.equals("01")) {
            incomingType = frame.substring(10, 12);
            incoming = new StringBuilder();
        } else if (crcOk && cmd.equals("03")) {
            incoming.append(frame, 22, frame.length() - 6);
        } else if (crcOk && cmd.equals("04")) {
            messages.add(incomingType + incoming);
        }
        String code = crcOk ? ack : "02";
        if (code != null) {
            String head = "CC" + cmd + code + "0000";
            sendFrame(head + crc16(head) + "BB");
        }
    }

    /**
     * Sends the app a message as the peer phone would: frames 01 (type), 02 (length), 03 (at
     * most 400 characters of content each) and 04 (CRC of the content).
     */
    public synchronized void sendMessage(String type, String content) {
        peerFrames.add(frame("01", "0001" + type));
        peerFrames.add(frame("02", "0004" + String.format(Locale.US, "%08X", content.length())));
        for (int start = 0; start < content.length(); start += 400) {
            String chunk = content.substring(start, Math.min(content.length(), start + 400));
            String data = String.format(Locale.US, "%08X%04X", start, chunk.length()) + chunk;
            peerFrames.add(frame("03", String.format(Locale.US, "%04X", data.length() / 2) + data));
        }
        peerFrames.add(frame("04", "0002" + crc16(content)));
        sendFrame(peerFrames.poll());
    }

    private static String frame(String cmd, String lengthAndContent) {
        String body = "AA" + cmd + "00" + lengthAndContent;
        return body + crc16(body) + "DD";
    }

    private void sendFrame(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        toApp.add(bytes);
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** CRC-16/MODBUS of the bytes that the hex text stands for, as four hex digits. */
    private static String crc16(String hex) {
        int crc = 0xFFFF;
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            crc ^= Integer.parseInt(hex.substring(i, i + 2), 16);
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return String.format(Locale.US, "%04X", crc);
    }
}
