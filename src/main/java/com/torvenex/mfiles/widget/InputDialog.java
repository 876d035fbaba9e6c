/*
 * Modal text-entry dialog with an optional title and optional starting text. Confirm hands the
 * entered string to an OnInputListener and closes, but only when the field is not empty. Cancel
 * closes without any callback. Back press and outside taps are turned off, and the window is
 * centred at a width tied to the screen.
 */
package com.torvenex.mfiles.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torvenex.mfiles.R;
import com.torvenex.mfiles.base.IFApplication;

import app.media.ScreenUtils;

public class InputDialog extends Dialog {


    public InputDialog(Context context, String title, OnInputListener listener) {
        super(context, R.style.CustomDialog);
        // The title-only constructor passes a null body, so the field starts empty.
        init(title, null, listener);
    }


    private void init(String title, String body, OnInputListener listener) {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_edit, null);
        contentView.findViewById(R.id.dialog_content).setClipToOutline(true);

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        TextView titleView = contentView.findViewById(R.id.tv_title);
        // A null or empty title hides the title row. Otherwise the row keeps whatever visibility
        // the layout gives it.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        EditText editText = contentView.findViewById(R.id.tv_content);
        // setText(null) leaves the field showing an empty string rather than the word "null".
        editText.setText(body);
        contentView.findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            // Only a zero-length string is rejected, so input of three spaces passes and reaches
            // the listener. Empty input shows a toast and keeps the dialog open.
            if (TextUtils.isEmpty(editText.getText().toString())) {
                Toast.makeText(getContext(), "内容不能为空", Toast.LENGTH_SHORT).show();
            } else {
                listener.onConfirm(editText.getText().toString());
                this.dismiss();
            }
        });
        // Cancel only dismisses, and the listener has no method that reports it.
        contentView.findViewById(R.id.tv_cancel).setOnClickListener(v -> this.dismiss());

        super.setContentView(contentView);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            int width = ScreenUtils.getScreenWidth(IFApplication.getInstance());
            // The width is the smaller of 380dp and 80% of the screen width. For example, with a
            // 720px screen and 380dp at 760px, min(760, 576) gives 576px.
            window.setLayout(Math.min(ScreenUtils.dpToPx(380.0f), (int) (width * 0.8f)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public InputDialog(Context context, String title, String body, OnInputListener listener) {
        super(context, R.style.CustomDialog);
        init(title, body, listener);
    }

    public interface OnInputListener {
        void onConfirm(String content);
    }
}
