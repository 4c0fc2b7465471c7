/*
 * Builds a dialog with name and address fields from the double_edit_text_dialog layout. The short
 * constructor leaves the title null and both fields empty. The long one fills them in before
 * onCreate copies them into the EditTexts. Both buttons go to onClick. The listener gets the raw
 * text of both fields, unchecked and possibly empty, so any checks fall to the listener.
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
 * Confirm/cancel dialog with a device name and a device address, with the result reported
 * through PeriodListener.
 */
public class DoubleEditTextDialog extends Dialog implements View.OnClickListener {
    private String title;
    /**
     * An empty default lets setText in onCreate run for the short constructor, and the fields
     * start blank.
     */
    private String name = "";
    private String address = "";
    private final PeriodListener listener;
    private EditText nameEdit;
    private EditText addressEdit;

    public DoubleEditTextDialog(Context context, PeriodListener listener) {
        super(context, R.style.dialog_style);
        this.listener = listener;
    }

    public DoubleEditTextDialog(Context context, String title, String name, String address, PeriodListener listener) {
        this(context, listener);
        this.title = title;
        this.name = name;
        this.address = address;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.double_edit_text_dialog);
        // With a null title, the layout's own dialog_title text stays.
        if (title != null) {
            ((TextView) findViewById(R.id.dialog_title)).setText(title);
        }
        nameEdit = findViewById(R.id.device_name_edit);
        addressEdit = findViewById(R.id.device_address_edit);
        nameEdit.setText(name);
        addressEdit.setText(address);
        // Confirm and cancel share one handler and are told apart by view id.
        findViewById(R.id.confirm_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
    }

    /**
     * Dismisses first, then reports name and address on confirm.
     */
    public void onClick(View v) {
        // Any button closes the dialog. Only confirm calls the listener, and cancel or a dismissal
        // without a button reports nothing.
        dismiss();
        if (v.getId() == R.id.confirm_btn) {
            listener.refreshListener(nameEdit.getText().toString(), addressEdit.getText().toString());
        }
    }

    public interface PeriodListener {
        void refreshListener(String name, String address);
    }
}
