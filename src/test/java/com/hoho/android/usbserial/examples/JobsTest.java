/*
 * Tests one app job each through MainActivity. They use the AppTestBase helpers: launch alone,
 * start to attach the FTDI module and wait for its set-up, or openChat to reach a target's chat.
 * Each test acts through views, menus and dialogs. Where the app works in the background, it waits
 * with ModuleDevice.runUntil before checking. The checks cover the AT commands and frames in
 * module.received, the decoded payloads in module.getMessages, toasts and bound list rows.
 * Payloads carry a two-character kind prefix: "00" for text, "01" for image and "02" for voice.
 * AppTestBase's @After disconnects and destroys the activity.
 */
package com.hoho.android.usbserial.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.hoho.android.usbserial.examples.base.BaseApplication;
import com.hoho.android.usbserial.examples.util.DataUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** One test a job of the app, through MainActivity with the radio module stand-in attached. */
public class JobsTest extends AppTestBase {

    @Test
    public void startShowsTheDevicesScreenAndAsksForPermissions() {
        // Nothing is attached here, so the device list shows the no-devices tip.
        launch();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof DevicesFragment);
        assertEquals(text(R.string.app_name), text(activity.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_device_image).getVisibility());
        assertEquals(text(R.string.no_usb_devices_found), text(activity.getWindow().getDecorView(), R.id.tip_text));

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        int[] results = new int[request.requestedPermissions.length];
        // A new int array is all zeros, which is PERMISSION_GRANTED, so every grant succeeds.
        // Denying only the first permission then gives the refusal toast.
        activity.onRequestPermissionsResult(200, request.requestedPermissions, results);
        assertEquals(text(R.string.shouquan_chenggong), latestToast());
        results[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(200, request.requestedPermissions, results);
        assertEquals(text(R.string.shouquan_jujue), latestToast());
    }

    @Test
    public void deviceListShowsEachDeviceAndListsAgainOnRefreshAndAttach() {
        start();
        // The module start() attached is the only row: vendor 0403 and product 6001, shown in hex.
        assertEquals(1, rowCount(R.id.my_device_recycler));
        assertEquals("Ftdi", text(row(R.id.my_device_recycler, 0), R.id.text1));
        assertEquals("Vendor 0403, Product 6001", text(row(R.id.my_device_recycler, 0), R.id.text2));

        ModuleDevice.attach("/dev/bus/usb/001/003", 0x1234, 0x0001, true);
        ModuleDevice.attach("/dev/bus/usb/001/004", 0x1A86, 0x7523, true);
        // Refresh lists every attached device again, old ones included, so there are three rows
        // and not two.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(3, rowCount(R.id.my_device_recycler));
        List<String> names = names();
        assertEquals(2, names.stream().filter("Ftdi"::equals).count());
        assertTrue(names.contains("<no driver>"));

        ModuleDevice.attach("/dev/bus/usb/001/005", 0x0403, 0x6015, true);
        // An attach intent lists the devices again and shows a toast, just as refresh does.
        activity.onNewIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        idle();
        assertEquals(4, rowCount(R.id.my_device_recycler));
        assertTrue(ShadowToast.showedToast(text(R.string.usb_device_detected)));
    }

    private List<String> names() {
        String[] names = new String[rowCount(R.id.my_device_recycler)];
        for (int i = 0; i < names.length; i++) {
            names[i] = text(row(R.id.my_device_recycler, i), R.id.text1);
        }
        return Arrays.asList(names);
    }

    @Test
    public void connectOpensTheFirstSerialDeviceAtTheBaudRate() {
        ModuleDevice.attach("/dev/bus/usb/001/006", 0x1A86, 0x7523, true);
        start();
        // Row 0 is a device with no driver. The connection and its 115200 baud still reach the
        // module.
        assertEquals("<no driver>", text(row(R.id.my_device_recycler, 0), R.id.text1));
        assertTrue(presenter().getConnected());
        assertEquals(115200, module.getBaudRate());
        assertTrue(ShadowToast.showedToast(text(R.string.connected)));
    }

    @Test
    public void optionsMenuChoosesBaudRateAndReadModeForTheNextConnect() {
        start();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.read_mode));
        shadowOf(activity).clickMenuItem(R.id.baud_rate);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The checked choice shows the current baud. Item 3, picked next, is what gives 57600
        // after the reconnect.
        assertEquals("115200", dialog.getListView().getItemAtPosition(dialog.getListView().getCheckedItemPosition()));
        shadowOf(dialog).clickOnItem(3);
        shadowOf(activity).clickMenuItem(R.id.read_mode);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // In read mode, item 1 turns off the IO manager (getWithIoManager becomes false), while
        // item 0 is the default.
        shadowOf(dialog).clickOnItem(1);

        // The choices take effect only on the next connect, which refresh starts here.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        idle();
        assertEquals(57600, module.getBaudRate());
        assertFalse(presenter().getWithIoManager());
    }

    @Test
    public void moduleSetUpKeepsTheOwnAddress() {
        start();
        // The set-up sends exactly these three commands, in this order. The reply to AT+ADDR? is
        // kept as the app's own address.
        assertEquals(Arrays.asList("AT+WORKMODE=82", "AT+ADDR?", "AT+ADDRFILTER=1"), module.received);
        assertEquals("44332211", BaseApplication.getInstance().getDeviceAddress());
    }

    @Test
    public void ownAddressIsSetThroughTheDialog() {
        start();
        row(R.id.my_device_recycler, 0).findViewById(R.id.change_address).performClick();
        assertEquals("44332211", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.device_address_edit));
        // Eight hex digits are accepted, and the module then holds them with a colon after every
        // two.
        answerDialog(R.id.confirm_btn, new int[]{R.id.device_address_edit}, "AABBCCDD");
        ModuleDevice.runUntil(() -> text(R.string.shezhi_chenggong).equals(latestToast()));
        assertEquals("AA:BB:CC:DD", module.getAddress());
        assertEquals("AA:BB:CC:DD", BaseApplication.getInstance().getDeviceAddress());

        int sent = module.received.size();
        // Six digits, or eight characters that are not hex, are refused before anything is sent,
        // so the count of received commands stays the same.
        for (String wrong : new String[]{"AABBCC", "GGHHIIJJ"}) {
            row(R.id.my_device_recycler, 0).findViewById(R.id.change_address).performClick();
            answerDialog(R.id.confirm_btn, new int[]{R.id.device_address_edit}, wrong);
        }
        assertEquals(sent, module.received.size());
    }

    @Test
    public void targetListIsAddedEditedRemovedAndKept() {
        launch();
        addTarget("Bob", "11223344");
        assertEquals(text(R.string.tianjia_chenggong), latestToast());
        addTarget("Amy", "A1B2C3D4");
        assertEquals(2, rowCount(R.id.target_device_recycler));
        assertEquals("Bob", text(row(R.id.target_device_recycler, 0), R.id.text1));
        // Addresses are shown and saved with colons, so "11223344" becomes "11:22:33:44".
        assertEquals("11:22:33:44", text(row(R.id.target_device_recycler, 0), R.id.text2));
        assertTrue(BaseApplication.getInstance().getValueBySharedPreferences("deviceList").contains("A1:B2:C3:D4"));

        int[] fields = {R.id.device_name_edit, R.id.device_address_edit};
        row(R.id.target_device_recycler, 1).findViewById(R.id.change_address).performClick();
        // "A1B2" is too short. The next try, "A1B2C3DX", has eight characters, but X is not hex,
        // so it gets the format toast.
        answerDialog(R.id.confirm_btn, fields, "Amy", "A1B2");
        assertEquals(text(R.string.dizhi_changdu_bugou), latestToast());
        row(R.id.target_device_recycler, 1).findViewById(R.id.change_address).performClick();
        answerDialog(R.id.confirm_btn, fields, "Amy", "A1B2C3DX");
        assertEquals(text(R.string.dizhi_geshi_cuowu), latestToast());
        row(R.id.target_device_recycler, 1).findViewById(R.id.change_address).performClick();
        answerDialog(R.id.confirm_btn, fields, "Ann", "A1B2C3D5");
        assertEquals("Ann", text(row(R.id.target_device_recycler, 1), R.id.text1));

        row(R.id.target_device_recycler, 0).performLongClick();
        // A long click asks for confirmation, and only confirm removes the row.
        answerDialog(R.id.confirm_btn, new int[0]);
        assertEquals(1, rowCount(R.id.target_device_recycler));

        // A new activity reads the list back from the "deviceList" preference, so the edit and the
        // removal are still there.
        controller.pause().stop().destroy();
        launch();
        assertEquals(1, rowCount(R.id.target_device_recycler));
        assertEquals("A1:B2:C3:D5", text(row(R.id.target_device_recycler, 0), R.id.text2));
    }

    @Test
    public void tappingATargetOpensTheChatAndBackReturns() {
        openChat();
        List<String> sent = module.received;
        // Opening the chat sends AT+DEST with the colon address, then AT+WORKMODE=81.
        assertEquals(Arrays.asList("AT+DEST=11:22:33:44", "AT+WORKMODE=81"), sent.subList(sent.size() - 2, sent.size()));
        assertEquals("Bob(11:22:33:44)", text(activity.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, activity.findViewById(R.id.add_device_image).getVisibility());
        assertNotNull(activity.findViewById(R.id.message_recyclerview));

        activity.onBackPressed();
        idle();
        assertEquals(text(R.string.app_name), text(activity.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_device_image).getVisibility());
        // The comparison finds an AT+WORKMODE=82 sent after the chat's 81, not the one from the
        // set-up.
        ModuleDevice.runUntil(() -> module.received.lastIndexOf("AT+WORKMODE=82") > sent.indexOf("AT+WORKMODE=81"));
    }

    @Test
    public void typedTextGoesOutInAcknowledgedFrames() {
        openChat();
        StringBuilder longText = new StringBuilder();
        // "message i," has 10 characters for i 0 to 9 and 11 for i 10 to 14. That is 100 + 55 =
        // 155, cut here to 150.
        for (int i = 0; i < 15; i++) {
            longText.append("message ").append(i).append(",");
        }
        String typed = longText.substring(0, 150);
        ((android.widget.EditText) activity.findViewById(R.id.send_edit)).setText(typed);
        activity.findViewById(R.id.send_btn).performClick();
        // The send button stays off and the row shows progress until the module acknowledges.
        assertFalse(activity.findViewById(R.id.send_btn).isEnabled());
        assertEquals(View.VISIBLE, lastMessage().findViewById(R.id.progress).getVisibility());

        ModuleDevice.runUntil(() -> lastMessage().findViewById(R.id.progress).getVisibility() == View.GONE);
        // The module puts the frames back together into one "00" payload, and that payload takes
        // exactly two AA03 frames.
        assertEquals(Arrays.asList("00" + DataUtil.INSTANCE.enUnicode(typed)), module.getMessages());
        assertEquals(2, module.received.stream().filter(frame -> frame.startsWith("AA03")).count());
        assertEquals(typed, text(lastMessage(), R.id.right_msg));
        assertEquals(View.GONE, lastMessage().findViewById(R.id.send_fail).getVisibility());
        assertTrue(activity.findViewById(R.id.send_btn).isEnabled());
    }

    @Test
    public void messagesFromThePeerShowOnTheLeft() throws Exception {
        openChat();
        module.sendMessage("00", DataUtil.INSTANCE.enUnicode("hello from Bob"));
        ModuleDevice.runUntil(() -> rowCount(R.id.message_recyclerview) == 1);
        // The first row holds a placeholder until the text view is bound.
        assertNull("placeholder in place of the text", lastMessage().findViewById(R.id.left_msg));
        ModuleDevice.runUntil(() -> lastMessage().findViewById(R.id.left_msg) != null);
        assertEquals("hello from Bob", text(lastMessage(), R.id.left_msg));
        assertEquals(View.VISIBLE, lastMessage().findViewById(R.id.left_layout).getVisibility());

        // An image arrives as the upper-case hex of its PNG bytes and is decoded into a bitmap on
        // the left.
        module.sendMessage("01", DataUtil.bytesToHexString(picture()).toUpperCase());
        ModuleDevice.runUntil(() -> rowCount(R.id.message_recyclerview) == 2
                && lastMessage().findViewById(R.id.left_image).getVisibility() == View.VISIBLE);
        assertNotNull(((BitmapDrawable) ((ImageView) lastMessage().findViewById(R.id.left_image)).getDrawable()).getBitmap());

        // Past 0x7FFF characters, as the hex of a recording soon is.
        module.sendMessage("02", "07".repeat(16400));
        // 16400 pairs make 32800 hex characters, 33 more than 32767.
        ModuleDevice.runUntil(() -> rowCount(R.id.message_recyclerview) == 3
                && lastMessage().findViewById(R.id.left_audio).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pickedImageGoesOutAndShowsOnTheRight() throws Exception {
        openChat();
        // The picked stream gives half the bytes at a time. The payload must still be "01" plus
        // the hex of every byte as read, not re-encoded.
        Intent pick = pickImage();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertEquals(View.VISIBLE, lastMessage().findViewById(R.id.right_image).getVisibility());
        ModuleDevice.runUntil(() -> module.getMessages().size() == 1);
        assertEquals("01" + DataUtil.bytesToHexString(picture()).toUpperCase(), module.getMessages().get(0));
        assertNotNull(((BitmapDrawable) ((ImageView) lastMessage().findViewById(R.id.right_image)).getDrawable()).getBitmap());
    }

    @Test
    public void voiceIsRecordedSentAndPlayed() throws Exception {
        openChat();
        View mode = activity.findViewById(R.id.select_voice_mode);
        View button = activity.findViewById(R.id.sound_recording);
        mode.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.send_text_linear).getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());

        AtomicInteger reads = new AtomicInteger();
        // The first two reads fill the buffer with 7s and later reads return 0, so the file holds
        // only 7s.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (reads.incrementAndGet() > 2) {
                    return 0;
                }
                Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
        touch(button, MotionEvent.ACTION_DOWN, 10);
        // The code waits until a third read has happened, so both full buffers are written before
        // the release.
        ModuleDevice.runUntil(() -> reads.get() > 2);
        touch(button, MotionEvent.ACTION_UP, 10);
        ModuleDevice.runUntil(() -> module.getMessages().size() == 1);
        String voice = module.getMessages().get(0);
        assertTrue(voice.startsWith("0207070707"));
        ModuleDevice.runUntil(button::isEnabled);

        touch(button, MotionEvent.ACTION_DOWN, 10);
        // y = -100 is past the -50 cancel line, so the release deletes the recording and sends
        // nothing.
        touch(button, MotionEvent.ACTION_MOVE, -100);
        assertEquals(text(R.string.quxiao_fasong), ((android.widget.TextView) button).getText().toString());
        touch(button, MotionEvent.ACTION_UP, -100);
        idle();
        assertEquals(1, module.getMessages().size());

        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.writeBytes(audio));
        ModuleDevice.runUntil(() -> lastMessage().findViewById(R.id.right_audio).getVisibility() == View.VISIBLE);
        lastMessage().findViewById(R.id.right_audio).performClick();
        // Playback gives back exactly the sent voice bytes, the payload without its "02" prefix.
        assertEquals(voice.substring(2), DataUtil.bytesToHexString(played.toByteArray()).toUpperCase());

        // A second tap on the mode control brings the text input back.
        mode.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.send_text_linear).getVisibility());
    }

    private static void touch(View view, int action, float y) {
        // The arguments are down time, event time, action, x, y and meta state. y is relative to
        // the view, so a negative y is above it.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void leavingTheChatDisconnectsAndAUsbErrorIsToasted() {
        openChat();
        RecyclerView messages = activity.findViewById(R.id.message_recyclerview);
        activity.onBackPressed();
        // Back disconnects at once and adds a centred notice row to the chat list, which is still
        // held here.
        assertFalse(presenter().getConnected());
        assertEquals(text(R.string.disconnected), text(row(messages, messages.getAdapter().getItemCount() - 1), R.id.center_msg));

        ModuleDevice.runUntil(() -> presenter().getConnected());
        // After the reconnect, pulling the module out gives the connection-lost toast.
        module.detach();
        ModuleDevice.runUntil(() -> text(R.string.lianjie_duankai).equals(latestToast()));
    }
}
