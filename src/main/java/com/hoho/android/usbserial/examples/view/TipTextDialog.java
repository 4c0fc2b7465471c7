/*
 * Shows a modal confirm/cancel dialog whose body text is the constructor's selectValue, with an
 * optional title. Its views are looked up in onCreate, so they exist only once the dialog is
 * shown. Each button closes the dialog first and then notifies the PeriodListener, if one was
 * given.
 */
package com.hoho.android.usbserial.examples.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.hoho.android.usbserial.examples.R;

public class TipTextDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private String period = "";
    private TextView confirmBtn, cancelBtn;
    private PeriodListener listener;
    private TextView tvContent;
    private TextView titleTv;
    private String defaultName = "";
    private String title;
    private boolean isShowToast;
    private View view1;
    private String strConfirmText = "";
    private String strCancelText = "";

    // constructor method
    public TipTextDialog(Context context) {
        // Uses the default dialog theme and leaves the listener null, so either button only
        // dismisses the dialog and the body text stays empty.
        super(context);
        this.context = context;
    }

    public TipTextDialog(Context context, String selectValue, PeriodListener listener) {
        // No title is passed here, so the layout's own title text is shown.
        super(context, R.style.dialog_style);
        this.context = context;
        this.listener = listener;
        defaultName = selectValue;
    }

    public TipTextDialog(Context context, String title, PeriodListener listener, String selectValue, boolean isShowToast) {
        super(context, R.style.dialog_style);
        this.context = context;
        this.listener = listener;
        defaultName = selectValue;
        this.title = title;
        this.isShowToast = isShowToast;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip_text_dialog);
        confirmBtn = findViewById(R.id.confirm_btn);
        cancelBtn = findViewById(R.id.cancel_btn);
        tvContent = findViewById(R.id.areaName);
        titleTv = findViewById(R.id.dialog_title);
        // The back key and taps outside cannot close the dialog; only the two buttons can.
        setCancelable(false);
        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        tvContent.setText(defaultName);
        // A null title leaves the title view with the text the layout gives it.
        if (title != null) titleTv.setText(title);
    }

    public void onClick(View v) {
        int id = v.getId();
        // Dismissing before the callback means anything the listener shows appears after this
        // dialog is gone.
        if (id == R.id.cancel_btn) {
            dismiss();
            if (listener != null) {
                listener.cancelListener();
            }
        } else if (id == R.id.confirm_btn) {
            dismiss();
            if (listener != null) {
                // Hands over the period field, which this class leaves at its initial empty
                // string.
                listener.refreshListener(period);
            }
        }
    }

    // Callbacks for the cancel and confirm buttons
    public interface PeriodListener {
        /**
         * Called with the period text after the confirm button closes the dialog.
         */
        void refreshListener(String str);

        /**
         * Called after the cancel button closes the dialog.
         */
        void cancelListener();
    }
}
