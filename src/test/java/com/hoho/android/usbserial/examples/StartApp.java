/*
 * Runs one full app start against an attached module. It prints the AT commands the module saw,
 * the connection state and own address, every visible text, and saves the drawn window. The window
 * is measured and laid out by hand at 480 by 800 before both printing and drawing.
 */
package com.hoho.android.usbserial.examples;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hoho.android.usbserial.examples.base.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import radiomodule.RadioModule;

/**
 * Starts the app (not run by the test command): attaches the radio module stand-in as an FTDI
 * device, runs MainActivity until the module set-up is done, prints the screen's texts and saves
 * it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        RadioModule module = ModuleDevice.attachFtdi();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the first module set-up has finished, so the printed commands and address
        // are complete.
        AppTestBase.awaitSetUp(1);
        System.out.println("AT set-up: " + module.received);
        System.out.println("connected: " + BaseApplication.getInstance().getPresenter().getConnected()
                + ", own address: " + BaseApplication.getInstance().getDeviceAddress());
        View root = activity.getWindow().getDecorView();
        // Both sizes are EXACTLY, so the decor view gets a fixed 480 by 800 frame; layout must run
        // before draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved as target/screen.png");
        // Disconnecting stops the serial reading thread that the start left running.
        BaseApplication.getInstance().getPresenter().disconnect();
    }

    private static void printTexts(View view) {
        // Prints depth-first and skips hidden views and empty texts, so only text that can be seen
        // on screen is listed.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
