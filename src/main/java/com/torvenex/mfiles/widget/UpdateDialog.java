/*
 * Non-cancellable dialog that shows a new version and its notes, with confirm and cancel buttons
 * and a status area the caller drives through download states. Confirm passes the dialog to the
 * listener only while no download is marked. The caller then calls showDownloading, feeds
 * updateProgress as bytes arrive, and ends with showDownloadComplete or showDownloadFailed. Cancel
 * always notifies the listener and dismisses, even during a download.
 */
package com.torvenex.mfiles.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.media.ScreenUtils;

import com.torvenex.mfiles.R;
import com.torvenex.mfiles.base.IFApplication;
import com.torvenex.mfiles.entity.VersionInfo;

import java.util.ArrayList;
import java.util.List;

public class UpdateDialog extends Dialog {
    /**
     * Set by showDownloading and cleared only by showDownloadFailed. After showDownloadComplete it
     * stays true, so confirm does nothing and updateProgress still applies.
     */
    private boolean downloading;
    private final UpdateDialogListener listener;
    private final ProgressBar progressBar;
    private final TextView statusText;
    private final View statusView;
    private final TextView cancelButton;
    private final TextView confirmButton;

    public interface UpdateDialogListener {
        void onCancel();

        void onConfirm(UpdateDialog dialog);
    }

    public UpdateDialog(Context context, VersionInfo versionInfo, UpdateDialogListener listener) {
        super(context, R.style.CustomDialog);
        this.listener = listener;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_update, null);
        view.findViewById(R.id.dialog_content).setClipToOutline(true);
        setContentView(view);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        TextView titleText = view.findViewById(R.id.tv_update_title);
        TextView versionText = view.findViewById(R.id.tv_update_current_version);
        TextView contentText = view.findViewById(R.id.tv_update_content);
        statusView = view.findViewById(R.id.ll_update_status);
        progressBar = view.findViewById(R.id.pb_update_progress);
        statusText = view.findViewById(R.id.tv_update_status);
        cancelButton = view.findViewById(R.id.tv_update_cancel);
        confirmButton = view.findViewById(R.id.tv_update_confirm);

        titleText.setText(context.getString(R.string.alert_title_update));
        versionText.setText(context.getString(R.string.alert_msg_update_latest, versionInfo.version));
        contentText.setText(buildContent(context, versionInfo.update_content));

        confirmButton.setOnClickListener(v -> {
            if (!downloading) {
                // The listener gets this dialog so it can move it through the download states.
                listener.onConfirm(this);
            }
        });
        cancelButton.setOnClickListener(v -> {
            listener.onCancel();
            dismiss();
        });

        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            int screenWidth = ScreenUtils.getScreenWidth(IFApplication.getInstance());
            // Width is the smaller of 380 dp and 80% of the screen. For example, at density 3 on a
            // 1080 px screen, 1140 versus 864 gives 864.
            window.setLayout(
                    Math.min(ScreenUtils.dpToPx(380f), (int) (screenWidth * 0.8f)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Trims each entry and drops null, empty or blank ones. For example, [" Fix crash ", "", "  "]
     * becomes "Fix crash". When nothing is left, or the list is null, the empty-content string is
     * returned instead.
     */
    private String buildContent(Context context, List<String> contents) {
        List<String> items = new ArrayList<>();
        if (contents != null) {
            for (String content : contents) {
                if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(content.trim())) {
                    items.add(content.trim());
                }
            }
        }
        if (items.isEmpty()) {
            return context.getString(R.string.alert_msg_update_content_empty);
        }
        return TextUtils.join("\n", items);
    }

    public void showDownloading() {
        downloading = true;
        statusView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        statusText.setText(R.string.alert_msg_update_downloading);
        confirmButton.setEnabled(false);
        confirmButton.setText(R.string.alert_btn_update_downloading);
        cancelButton.setText(R.string.alert_btn_update_cancel_download);
    }

    /**
     * Ignored unless downloading. A non-positive total switches back to an indeterminate bar. For
     * example, 2,500,000 of 10,000,000 bytes gives 25, and Math.min caps the result at 100 if
     * current ever exceeds total.
     */
    public void updateProgress(long currentBytes, long totalBytes) {
        if (!downloading) {
            return;
        }
        if (totalBytes <= 0) {
            progressBar.setIndeterminate(true);
            statusText.setText(R.string.alert_msg_update_downloading);
            return;
        }
        int progress = (int) Math.min(100L, currentBytes * 100L / totalBytes);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(progress);
        statusText.setText(getContext().getString(R.string.alert_msg_update_download_progress, progress));
    }

    /**
     * Re-enabling confirm lets the next tap call onConfirm again, which acts as the retry.
     */
    public void showDownloadFailed() {
        downloading = false;
        statusView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        statusText.setText(R.string.alert_msg_update_download_failed);
        confirmButton.setEnabled(true);
        confirmButton.setText(R.string.alert_btn_update_retry);
        cancelButton.setText(R.string.alert_btn_update_later);
    }

    /**
     * Leaves the buttons and the downloading flag unchanged, so the caller decides what happens
     * after completion.
     */
    public void showDownloadComplete() {
        statusView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(100);
        statusText.setText(R.string.alert_msg_update_download_complete);
    }
}
