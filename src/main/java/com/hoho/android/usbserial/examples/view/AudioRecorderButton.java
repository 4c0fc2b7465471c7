/*
 * Drives an AudioRecorder from touch events, and the recordings go into the app's cache directory.
 * A down event starts recording and builds a new dialog each time. Move events set the cancel flag
 * through changeState, which updates the button and dialog text together. Up ends the gesture: it
 * either deletes the recording or stops it and gives the listener the length in seconds and the
 * file path. The recording flag keeps move and up from acting unless a down came first.
 */
package com.hoho.android.usbserial.examples.view;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.hoho.android.usbserial.examples.R;
import com.hoho.android.usbserial.examples.util.AudioRecorder;

/**
 * Hold-to-talk button: a press starts recording and shows dialog_recorder, sliding up out of the
 * button turns the recording to cancel, and the release ends it.
 */
public class AudioRecorderButton extends AppCompatButton {
    /**
     * Pixels above the button's top edge. Event y is relative to the view, so a slide above the
     * button gives a negative y.
     */
    private static final int DISTANCE_Y_CANCEL = 50;
    private final AudioRecorder audioRecorder;
    private AudioFinishRecorderListener listener;
    private Dialog dialog;
    private TextView dialogLabel;
    private boolean recording;
    private boolean cancel;
    private long startTime;

    public interface AudioFinishRecorderListener {
        void onFinish(float seconds, String filePath);
    }

    public AudioRecorderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        audioRecorder = new AudioRecorder(context.getCacheDir());
        setText(R.string.anzhu_zhuohua);
    }

    public void setAudioFinishRecorderListener(AudioFinishRecorderListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves a disabled button's gesture unconsumed, and no recording starts.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                recording = true;
                startTime = SystemClock.elapsedRealtime();
                audioRecorder.start();
                dialog = new Dialog(getContext(), R.style.dialog_style);
                dialog.setContentView(R.layout.dialog_recorder);
                dialogLabel = dialog.findViewById(R.id.id_recorder_dialog_label);
                dialog.show();
                changeState(false);
                break;
            case MotionEvent.ACTION_MOVE:
                if (recording) {
                    // With the button's top at y 0, y = -100 is past -50 and marks cancel, while y
                    // = 10 does not. Sliding back down clears cancel again.
                    changeState(event.getY() < -DISTANCE_Y_CANCEL);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!recording) {
                    break;
                }
                recording = false;
                dialog.dismiss();
                setText(R.string.anzhu_zhuohua);
                // A system ACTION_CANCEL always discards the recording, wherever the finger was.
                if (cancel || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    audioRecorder.cancel();
                } else {
                    String filePath = audioRecorder.stop();
                    if (listener != null) {
                        // The elapsed milliseconds are divided by 1000f, so 2500 ms gives 2.5. The
                        // time is read after stop returns, so it includes the wait for the writer
                        // thread.
                        listener.onFinish((SystemClock.elapsedRealtime() - startTime) / 1000f, filePath);
                    }
                }
                break;
        }
        // Consuming every action keeps the later move and up events coming to this button.
        return true;
    }

    /**
     * The field and the text are set together, so the release reads the state the user last saw.
     */
    private void changeState(boolean cancel) {
        this.cancel = cancel;
        int text = cancel ? R.string.quxiao_fasong : R.string.songkai_jieshu;
        setText(text);
        dialogLabel.setText(text);
    }
}
