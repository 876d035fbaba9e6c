/*
 * Modal two-button confirmation dialog. It inflates a fixed layout, fills an optional title and a
 * body, and hands each button to a ConfirmListener callback before closing itself. Back press and
 * outside taps are turned off, so only the two buttons end it. The window is centred on a
 * transparent background with a width tied to the screen.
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
import android.widget.TextView;

import com.torvenex.mfiles.R;
import com.torvenex.mfiles.base.IFApplication;

import app.media.ScreenUtils;

public class ConfirmDialog extends Dialog {

    private View cancelButton;

    public ConfirmDialog(Context context, String title, String body, ConfirmListener confirmListener) {
        super(context, R.style.CustomDialog);
        init(title, body, confirmListener);
    }

    /**
     * Every view lookup runs on contentView before it becomes the dialog's content, so the order
     * of setContentView does not matter here.
     */
    private void init(String title, String body, ConfirmListener confirmListener) {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_confirm, null);
        contentView.findViewById(R.id.dialog_content).setClipToOutline(true);
        // With both turned off, onCancel fires only from the cancel button and never from back or
        // outside taps.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        TextView titleView = contentView.findViewById(R.id.tv_title);
        // A null or empty title hides the whole title row instead of showing a blank line.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
        TextView tvContent = contentView.findViewById(R.id.tv_content);
        tvContent.setText(body);
        contentView.findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            // The listener runs before dismiss, so it still sees the dialog as showing. A null
            // listener throws at click time rather than at construction.
            confirmListener.onConfirm();
            this.dismiss();
        });
        cancelButton = contentView.findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(v -> {
            confirmListener.onCancel();
            this.dismiss();
        });
        super.setContentView(contentView);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            int width = ScreenUtils.getScreenWidth(IFApplication.getInstance());
            // The width is the smaller of 380dp and 80% of the screen width. For example, on a
            // 1080px screen where 380dp comes to 1140px, min(1140, 864) gives 864px.
            window.setLayout(Math.min(ScreenUtils.dpToPx(380.0f), (int) (width * 0.8f)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }

}
