/*
 * Builds a one-field dialog from the edit_text_dialog layout, filled in with the given title and
 * value in onCreate. Both buttons go to onClick. On confirm the listener gets the field's text as
 * typed, with no checks, so any validation falls to the listener.
 */
package com.hoho.android.usbserial.examples.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hoho.android.usbserial.examples.R;

/**
 * Confirm/cancel dialog with one text field, with the result reported through PeriodListener.
 */
public class EditTextDialog extends Dialog implements View.OnClickListener {
    private final String title;
    private final String value;
    private final PeriodListener listener;
    private EditText editText;

    public EditTextDialog(Context context, String title, String value, PeriodListener listener) {
        super(context, R.style.dialog_style);
        this.title = title;
        this.value = value;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_text_dialog);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        // The single field uses the device_address_edit id, and answerDialog in the tests fills it
        // by that id.
        editText = findViewById(R.id.device_address_edit);
        editText.setText(value);
        findViewById(R.id.confirm_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
    }

    /**
     * Dismisses first, then reports the text on confirm.
     */
    public void onClick(View v) {
        // Every button closes the dialog. Only confirm reports, so cancel leaves the listener
        // uncalled.
        dismiss();
        if (v.getId() == R.id.confirm_btn) {
            // An empty field is passed on as an empty string.
            listener.refreshListener(editText.getText().toString());
        }
    }

    public interface PeriodListener {
        void refreshListener(String value);
    }
}
