/*
 * Tests the app's helpers and chat flow. The first tests call DataUtil, MakeDataUtil and Constant
 * directly on hex strings. The rest drive the running activity through AppTestBase helpers and a
 * RadioModule attached as a USB device, checking the frames and AT commands it received, toasts,
 * presenter state and row views. Frames are uppercase hex strings: sent ones begin AA and end DD,
 * replies begin CC and end BB. PermissionUsbManager replaces Robolectric's UsbManager shadow only
 * in the test that names it in @Config.
 */
package com.hoho.android.usbserial.examples;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.hoho.android.usbserial.examples.adapter.DeviceControlAdapter;
import com.hoho.android.usbserial.examples.base.BaseApplication;
import com.hoho.android.usbserial.examples.base.Constant;
import com.hoho.android.usbserial.examples.bean.Msg;
import com.hoho.android.usbserial.examples.bean.UsbPermission;
import com.hoho.android.usbserial.examples.util.DataUtil;
import com.hoho.android.usbserial.examples.util.MakeDataUtil;
import com.hoho.android.usbserial.examples.view.TipTextDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends AppTestBase {
    /**
     * Both addresses are read once and passed to every frame builder here, so expected frames and
     * the frames the presenter checks are built from the same values.
     */
    private static final String MINE = Constant.Companion.getMine();
    private static final String YOU = Constant.Companion.getYou();

    @Test
    public void dataUtilComputesCrc16AndConvertsHexAndUnicode() {
        // Empty input gives FFFF, and lowercase hex gives the same CRC as uppercase, so callers
        // need not normalise case first.
        assertEquals("4B37", DataUtil.getCRC16("313233343536373839"));
        assertEquals("FFFF", DataUtil.getCRC16(""));
        assertEquals(DataUtil.getCRC16("AAFF80"), DataUtil.getCRC16("aaff80"));

        assertArrayEquals(new byte[]{0x0A, 0x1B, (byte) 0xFF}, DataUtil.hexStringToBytes("0a1BfF"));
        // An odd trailing digit is dropped: "ABC" yields the single byte AB. Null yields an empty
        // array instead of throwing.
        assertArrayEquals(new byte[]{(byte) 0xAB}, DataUtil.hexStringToBytes("ABC"));
        assertEquals(0, DataUtil.hexStringToBytes(null).length);
        // Output is lowercase with two digits per byte, so the zero byte keeps its leading zero as
        // "00".
        assertEquals("0aff00", DataUtil.bytesToHexString(new byte[]{0x0A, (byte) 0xFF, 0}));
        assertEquals("", DataUtil.bytesToHexString(new byte[0]));

        assertEquals("00414F60597D", DataUtil.INSTANCE.enUnicode("A你好"));
        assertEquals("A你好", DataUtil.INSTANCE.deUnicode("00414F60597D"));
        assertEquals("A", DataUtil.INSTANCE.deUnicode("0041004"));
    }

    @Test
    public void makeDataUtilBuildsFramesWithTheirLengthsAndCrc() {
        // The byte after the two-byte 0000 field is the payload length. For the data frame, 0x86 =
        // 134 = 4 bytes of total (0x190 = 400) + 2 bytes "0100" + 128 bytes of AB. The compile
        // frame's payload is the CRC16 of the data. In each reply frame the code passed in comes
        // right after the type byte.
        assertFrame("AA0100000101", "DD", MakeDataUtil.makeSendDataType(MINE, YOU, "01"));
        assertFrame("AA02000004" + "0000012c", "DD", MakeDataUtil.makeSendPreparationData(MINE, YOU, "0".repeat(300)));
        String data = "AB".repeat(128);
        assertFrame("AA03000086" + "00000190" + "0100" + data, "DD", MakeDataUtil.makeSendData(MINE, YOU, data, 400));
        assertFrame("AA04000002" + DataUtil.getCRC16("3132"), "DD", MakeDataUtil.makeSendCompileData(MINE, YOU, "3132"));
        assertFrame("CC01000000", "BB", MakeDataUtil.makeReceiveDataType(MINE, YOU, "00"));
        assertFrame("CC02050000", "BB", MakeDataUtil.makeReceivePreparationData(MINE, YOU, "05"));
        assertFrame("CC03000000", "BB", MakeDataUtil.makeReceiveData(MINE, YOU, "00"));
        assertFrame("CC04070000", "BB", MakeDataUtil.makeReceiveCompileData(MINE, YOU, "07"));
    }

    /**
     * The expected frame is the body, then the CRC16 of that body as getCRC16 returns it, then the
     * foot.
     */
    private static void assertFrame(String body, String foot, String frame) {
        assertEquals(body + DataUtil.getCRC16(body) + foot, frame);
    }

    @Test
    public void isHexadecimalTakesWholeHexStringsOnly() {
        // A 0x or 0X prefix is optional and case is ignored. Empty input, a bare prefix, a non-hex
        // letter, colons and spaces all fail.
        for (String hex : new String[]{"0x1F", "0X1f", "ff", "AABBCCDD"}) {
            assertTrue(hex, Constant.Companion.isHexadecimal(hex));
        }
        for (String other : new String[]{"", "0x", "GG", "11:22:33:44", "AB CD"}) {
            assertFalse(other, Constant.Companion.isHexadecimal(other));
        }
    }

    @Test
    public void dialogsFormatAddressesAndDropShortOrNonHexOnes() {
        start();
        // Only the 11-digit address is kept. It shows as colon-separated pairs for the first three
        // bytes, then the next four digits joined. The 11th digit is dropped, and the 7-digit and
        // G-containing addresses add no row.
        addTarget("Odd", "0A1B2C3D4E5");
        addTarget("Short", "0A1B2C3");
        addTarget("NotHex", "0A1B2C3G");
        assertEquals(1, rowCount(R.id.target_device_recycler));
        assertEquals("0A:1B:2C:3D4E", text(row(R.id.target_device_recycler, 0), R.id.text2));

        row(R.id.my_device_recycler, 0).findViewById(R.id.change_address).performClick();
        // Changing the own address sends the typed ten digits to the module in the same shape as
        // the displayed target address.
        answerDialog(R.id.confirm_btn, new int[]{R.id.device_address_edit}, "AABBCCDDEE");
        assertEquals("AT+ADDR=AA:BB:CC:DDEE", module.received.get(module.received.size() - 1));

        new TipTextDialog(activity, "Delete?", null, "Bob", false).show();
        assertEquals("Delete?", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_title));
    }

    @Test
    public void moduleSetUpGoesOnAfterParamErrorOrWorkMode82() {
        start();
        int setUps = 1;
        for (String reply : new String[]{"AT_PARAM_ERROR", "+WORKMODE:82"}) {
            module.replies.put("AT+WORKMODE=82", reply);
            // Taking the count before the refresh makes the sublist hold only this round's
            // commands. Both replies must lead on to the same next two commands.
            int sent = module.received.size();
            shadowOf(activity).clickMenuItem(R.id.refresh);
            awaitSetUp(++setUps);
            assertEquals(List.of("AT+WORKMODE=82", "AT+ADDR?", "AT+ADDRFILTER=1"), module.received.subList(sent, sent + 3));
        }
    }

    @Test
    public void connectFailuresAreToasted() {
        // Vendor 0x1A86 is not in the default prober table, which lists only 0x0403 products, so
        // connecting finds no driver.
        UsbDevice unknown = unknownDevice();
        launch();
        ModuleDevice.runUntil(() -> text(R.string.no_driver_for_device).equals(latestToast()));

        module = ModuleDevice.attachFtdi();
        // Removing the unknown device leaves the FTDI device as the one that refresh connects to.
        usbManager().removeUsbDevice(unknown);
        shadowOf(activity).clickMenuItem(R.id.baud_rate);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The test expects both toasts, so a rejected parameter setting does not stop the
        // connection from being reported.
        ModuleDevice.runUntil(() -> ShadowToast.showedToast(text(R.string.unsupport_setparameters))
                && text(R.string.connected).equals(latestToast()));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The device disappears right after the refresh, and the last toast must be
        // device_not_found.
        usbManager().removeUsbDevice(firstDevice());
        ModuleDevice.runUntil(() -> text(R.string.device_not_found).equals(latestToast()));
    }

    private UsbDevice unknownDevice() {
        ModuleDevice.attach("/dev/bus/usb/001/009", 0x1A86, 0x7523, true);
        // The device list is keyed by device name, so reading it back by the same name returns the
        // exact object the test later removes.
        return BaseApplication.getInstance().getSystemService(UsbManager.class).getDeviceList().get("/dev/bus/usb/001/009");
    }

    private static UsbDevice firstDevice() {
        // This relies on a single attached device, since the map's iteration order decides which
        // device comes first.
        return BaseApplication.getInstance().getSystemService(UsbManager.class).getDeviceList().values().iterator().next();
    }

    private ShadowUsbManager usbManager() {
        return shadowOf(BaseApplication.getInstance().getSystemService(UsbManager.class));
    }

    /** Robolectric's UsbManager opens any device; this one, like Android, needs permission. */
    @Implements(UsbManager.class)
    public static class PermissionUsbManager extends ShadowUsbManager {
        /**
         * The list is static and outlives a test, so each test that reads it must clear it first.
         */
        static final List<PendingIntent> REQUESTS = new ArrayList<>();

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // Returning null for a device without permission makes the app's open path meet a null
            // connection, as it would on a device.
            return hasPermission(device) ? super.openDevice(device) : null;
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            // The request is only recorded, so the test decides when the answer arrives and what
            // it says.
            REQUESTS.add(pendingIntent);
        }
    }

    @Test
    @Config(shadows = PermissionUsbManager.class)
    public void permissionIsAskedOnceAndTheChatScreenTakesTheAnswer() throws Exception {
        PermissionUsbManager.REQUESTS.clear();
        openChat();
        UsbDevice device = firstDevice();
        // Revoking permission makes the next attach event ask for permission instead of
        // connecting.
        usbManager().revokePermission(device, activity.getPackageName());
        activity.onNewIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        idle();
        assertEquals(1, PermissionUsbManager.REQUESTS.size());
        assertEquals(UsbPermission.Requested, presenter().getUsbPermission());
        // A second attach while the request is pending must not ask again; it only toasts that
        // permission is denied.
        activity.onNewIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        idle();
        assertEquals(1, PermissionUsbManager.REQUESTS.size());
        assertEquals(text(R.string.connect_permission_denied), latestToast());

        // Permission is granted in the manager before the answer is sent, so openDevice succeeds
        // when the presenter reconnects.
        usbManager().addOrUpdateUsbDevice(device, true);
        PermissionUsbManager.REQUESTS.get(0).send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertEquals(UsbPermission.Granted, presenter().getUsbPermission());
        ModuleDevice.runUntil(() -> text(R.string.connected).equals(latestToast()));
    }

    /**
     * Types into the send field, clicks send and drains the main looper so the first frame is
     * written.
     */
    private void send(String typed) {
        ((EditText) activity.findViewById(R.id.send_edit)).setText(typed);
        activity.findViewById(R.id.send_btn).performClick();
        idle();
    }

    /**
     * Counts received frames by hex prefix; for example, "AA03" counts data frames and "CC" counts
     * replies.
     */
    private long frames(String head) {
        return module.received.stream().filter(frame -> frame.startsWith(head)).count();
    }

    @Test
    public void textIsCutIntoChunksOf400Characters() {
        openChat();
        // 100 characters need one data frame and 101 need two, which is three in all after both
        // sends.
        send("x".repeat(100));
        ModuleDevice.runUntil(() -> module.getMessages().size() == 1);
        assertEquals(1, frames("AA03"));
        ModuleDevice.runUntil(() -> activity.findViewById(R.id.send_btn).isEnabled());
        send("y".repeat(101));
        ModuleDevice.runUntil(() -> module.getMessages().size() == 2);
        assertEquals(3, frames("AA03"));
        // The module rebuilds the second message from its chunks as "00" followed by the
        // four-digit encoding of each character.
        assertEquals("00" + DataUtil.INSTANCE.enUnicode("y".repeat(101)), module.getMessages().get(1));
    }

    @Test
    public void aNonZeroAcknowledgementFailsTheMessage() throws Exception {
        openChat();
        // A non-zero acknowledgement code must end the transfer after the first frame: one AA
        // frame in all, a send_fail toast, and the image row marked failed with its progress
        // hidden.
        module.ack = Constant.Companion.getCMD_ACK_DATA_LENGTH_ERROR();
        int rows = rowCount(R.id.message_recyclerview);
        pickImage();
        ModuleDevice.runUntil(() -> text(R.string.send_fail).equals(latestToast()));
        idle();
        assertEquals(rows + 2, rowCount(R.id.message_recyclerview));
        assertEquals(View.VISIBLE, message(2).findViewById(R.id.right_image).getVisibility());
        assertEquals(View.VISIBLE, message(2).findViewById(R.id.send_fail).getVisibility());
        assertEquals(View.GONE, message(2).findViewById(R.id.progress).getVisibility());
        assertEquals(1, frames("AA"));
    }

    @Test
    public void noAcknowledgementResendsOnceThenTimesOut() {
        openChat();
        // With no acknowledgement, one resend comes after 2500 ms. After another 2500 ms the send
        // times out without a third frame, marks the row failed and enables the send button again.
        module.ack = null;
        send("hi");
        assertEquals(1, frames("AA01"));
        assertFalse(activity.findViewById(R.id.send_btn).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(2, frames("AA01"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(text(R.string.timeout), latestToast());
        assertEquals(2, frames("AA01"));
        assertEquals(View.VISIBLE, message(2).findViewById(R.id.send_fail).getVisibility());
        assertTrue(activity.findViewById(R.id.send_btn).isEnabled());
    }

    @Test
    public void anAcknowledgementWithABadCrcIsIgnored() {
        openChat();
        module.ack = null;
        send("hi");
        // The CRC field here is 0000, so the presenter stays at step 1. The properly built reply
        // moves it to step 2 and sends exactly one preparation frame.
        presenter().onNewData(DataUtil.hexStringToBytes("CC010000000000BB"));
        idle();
        assertEquals(1, presenter().getStep());
        presenter().onNewData(DataUtil.hexStringToBytes(MakeDataUtil.makeReceiveDataType(MINE, YOU, "00")));
        idle();
        assertEquals(2, presenter().getStep());
        assertEquals(1, frames("AA02"));
    }

    @Test
    public void receivedFramesWithABadCrcOrALengthThatDoesNotAddUpAreNotAcknowledged() {
        openChat();
        String typeFrame = MakeDataUtil.makeSendDataType(MINE, YOU, "00");
        // The last six hex digits are the CRC and DD foot; replacing them with 0000DD breaks the
        // CRC, so nothing is acknowledged and no row appears.
        receive(typeFrame.substring(0, typeFrame.length() - 6) + "0000DD");
        assertEquals(0, frames("CC"));
        assertEquals(0, rowCount(R.id.message_recyclerview));

        receive(typeFrame);
        // The preparation frame announces eight hex digits but the data frame carries four. The
        // first three frames are acknowledged, but the compile frame is not, and the row stays a
        // placeholder without left_msg.
        receive(MakeDataUtil.makeSendPreparationData(MINE, YOU, "00410042"));
        receive(MakeDataUtil.makeSendData(MINE, YOU, "0041", 0));
        receive(MakeDataUtil.makeSendCompileData(MINE, YOU, "0041"));
        assertEquals(List.of(1L, 1L, 1L, 0L), List.of(frames("CC01"), frames("CC02"), frames("CC03"), frames("CC04")));
        assertNull("still the placeholder", lastMessage().findViewById(R.id.left_msg));

        // A consistent run of four frames is acknowledged through CC04 and shows the decoded text.
        receive(typeFrame);
        receive(MakeDataUtil.makeSendPreparationData(MINE, YOU, "0042"));
        receive(MakeDataUtil.makeSendData(MINE, YOU, "0042", 0));
        receive(MakeDataUtil.makeSendCompileData(MINE, YOU, "0042"));
        assertEquals(1, frames("CC04"));
        assertEquals("B", text(lastMessage(), R.id.left_msg));
    }

    @Test
    public void aReusedChatRowShowsOnlyItsOwnMessage() throws Exception {
        launch();
        String image = DataUtil.bytesToHexString(picture());
        // One holder is bound to several messages in turn, as a recycled row would be. Each
        // binding must reset what the previous one made visible, such as the left image, right
        // image or send_fail marker.
        RecyclerView.Adapter adapter = new DeviceControlAdapter(activity, List.of(new Msg(image, 1, "01"),
                new Msg("", 2, "00"), new Msg("hi", 1, "00"), new Msg(image, 5, "01"), new Msg("sent", 4, "00"),
                new Msg(image, 4, "01")));
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(activity), 0);
        View row = holder.itemView;
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        assertEquals(View.GONE, row.findViewById(R.id.left_image).getVisibility());
        adapter.bindViewHolder(holder, 2);
        assertEquals("hi", text(row, R.id.left_msg));
        assertEquals(View.VISIBLE, row.findViewById(R.id.left_msg).getVisibility());

        adapter.bindViewHolder(holder, 3);
        adapter.bindViewHolder(holder, 4);
        assertEquals(View.VISIBLE, row.findViewById(R.id.right_msg).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.right_image).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.send_fail).getVisibility());
        adapter.bindViewHolder(holder, 3);
        adapter.bindViewHolder(holder, 5);
        assertEquals(View.GONE, row.findViewById(R.id.send_fail).getVisibility());
    }

    @Test
    public void aUsbAttachInTheChatKeepsToTheSerialDevice() {
        openChat();
        // Attaching and announcing a second, unsupported device must leave the presenter on the
        // device id it already uses.
        int serial = presenter().getDeviceId();
        ModuleDevice.attach("/dev/bus/usb/001/006", 0x1A86, 0x7523, true);
        activity.onNewIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        idle();
        assertEquals(serial, presenter().getDeviceId());
    }

    /**
     * Hands a hex frame to the presenter as if the serial thread had read it, then drains the main
     * looper so any reply is sent.
     */
    private void receive(String frame) {
        presenter().onNewData(DataUtil.hexStringToBytes(frame));
        idle();
    }
}
