package com.hoho.android.usbserial.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hoho.android.usbserial.examples.base.BaseApplication;
import com.hoho.android.usbserial.examples.presenter.Presenter;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import radiomodule.RadioModule;

/** Runs MainActivity with the radio module stand-in attached, as the app joins its parts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected RadioModule module;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Attaches the module and starts the app, through the module set-up. */
    protected void start() {
        module = ModuleDevice.attachFtdi();
        launch();
        awaitSetUp(1);
        idle();
    }

    /** Runs until the module set-up's last reply, AT_OK to AT+ADDRFILTER=1, was handled this often. */
    protected static void awaitSetUp(long times) {
        ModuleDevice.runUntil(() -> ShadowLog.getLogsForTag("DevicesFragment").stream()
                .filter(item -> item.msg.startsWith("eventMessage 地址过滤开启成功")).count() >= times);
    }

    /** Starts the app, saves a target and taps it, until the chat screen shows. */
    protected void openChat() {
        start();
        addTarget("Bob", "11223344");
        row(R.id.target_device_recycler, 0).performClick();
        ModuleDevice.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("terminal") != null);
        idle();
    }

    @After
    public void stopApp() {
        if (controller != null) {
            presenter().disconnect();
            idle();
            controller.pause().stop().destroy();
            idle();
        }
    }

    protected Presenter presenter() {
        return BaseApplication.getInstance().getPresenter();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String text(int resId) {
        return activity.getString(resId);
    }

    protected String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Fills the latest dialog's fields and taps the given button. */
    protected static Dialog answerDialog(int buttonId, int[] fields, String... values) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(values[i]);
        }
        dialog.findViewById(buttonId).performClick();
        idle();
        return dialog;
    }

    protected void addTarget(String name, String address) {
        activity.findViewById(R.id.add_device_image).performClick();
        answerDialog(R.id.confirm_btn, new int[]{R.id.device_name_edit, R.id.device_address_edit}, name, address);
    }

    protected int rowCount(int recyclerId) {
        return ((RecyclerView) activity.findViewById(recyclerId)).getAdapter().getItemCount();
    }

    /** A row of the list, bound as the adapter shows it. */
    protected View row(int recyclerId, int position) {
        return row((RecyclerView) activity.findViewById(recyclerId), position);
    }

    protected View row(RecyclerView recycler, int position) {
        RecyclerView.Adapter adapter = recycler.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        new FrameLayout(activity).addView(holder.itemView);
        return holder.itemView;
    }

    /** The last chat row. */
    protected View lastMessage() {
        return message(1);
    }

    /** The chat row that stands back rows from the end. */
    protected View message(int back) {
        return row(R.id.message_recyclerview, rowCount(R.id.message_recyclerview) - back);
    }

    protected byte[] picture() throws Exception {
        try (InputStream in = activity.getResources().openRawResource(R.drawable.text_image)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /**
     * Taps the image button and answers the picker with picture(), through a content stream that
     * has only its first half available at once; returns the picker's intent.
     */
    protected Intent pickImage() throws Exception {
        activity.findViewById(R.id.select_image).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        byte[] picture = picture();
        Uri uri = Uri.parse("content://media/picked.png");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new SequenceInputStream(
                new ByteArrayInputStream(picture, 0, picture.length / 2),
                new ByteArrayInputStream(picture, picture.length / 2, picture.length - picture.length / 2)));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        return pick;
    }
}
