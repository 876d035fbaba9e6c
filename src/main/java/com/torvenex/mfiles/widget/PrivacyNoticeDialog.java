/*
 * One-button notice dialog that shows a title and a message and closes only through its confirm
 * button, because back press and outside taps are turned off. Its window is centred on a
 * transparent background, with the same width rule as the other dialogs here.
 */
package com.torvenex.mfiles.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.torvenex.mfiles.R;
import com.torvenex.mfiles.base.IFApplication;

import app.media.ScreenUtils;

public class PrivacyNoticeDialog extends Dialog {

    public PrivacyNoticeDialog(Context context, String title, String message) {
        super(context, R.style.CustomDialog);

        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_privacy_style_notice, null);
        rootView.findViewById(R.id.dialog_content).setClipToOutline(true);
        // The views are looked up on rootView, so they can be filled after setContentView.
        setContentView(rootView);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        TextView titleView = rootView.findViewById(R.id.tv_notice_title);
        TextView messageView = rootView.findViewById(R.id.tv_notice_message);
        titleView.setText(title);
        messageView.setText(message);
        // Confirm only dismisses the dialog. Nothing reports to the caller that the notice was
        // acknowledged.
        rootView.findViewById(R.id.tv_notice_confirm).setOnClickListener((view) -> this.dismiss());

        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            int width = ScreenUtils.getScreenWidth(IFApplication.getInstance());
            // The width is the smaller of 380dp and 80% of the screen width. For example, when
            // 380dp comes to 1140px on a 1080px screen, the result is 864px.
            window.setLayout(Math.min(ScreenUtils.dpToPx(380.0f), (int) (width * 0.8f)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

}
