/*
 * Shows a consent dialog with agree and refuse buttons and two clickable links in its message,
 * forwarding each choice to a single listener. The object is a lazily created singleton, so every
 * caller shares the listener and the current dialog, and a listener set later replaces the earlier
 * one. showDialog first closes any previous dialog, builds an AlertDialog from a layout, and then
 * sizes its window to 80% of the display width. Refusing records the time, and a show requested
 * within 500 ms of that is dropped.
 */
package com.torvenex.mfiles.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torvenex.mfiles.R;

public class PrivacyDialog {
    private static PrivacyDialog instance;
    private Dialog dialog;
    /**
     * Holds the SystemClock.elapsedRealtime value of the last refuse click, which is unaffected by
     * wall-clock changes.
     */
    private long lastCancelTime = 0;
    private PrivacyDialogListener listener;

    public static PrivacyDialog getInstance() {
        if (instance == null) {
            synchronized (PrivacyDialog.class) {
                if (instance == null) {
                    instance = new PrivacyDialog();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the field into a local before checking it. The reference is cleared even when the
     * dialog was not showing, so the next show always builds a fresh one.
     */
    public void dismiss() {
        Dialog current = dialog;
        if (current != null) {
            if (current.isShowing()) {
                this.dialog.dismiss();
            }
            this.dialog = null;
        }
    }

    public PrivacyDialog setListener(PrivacyDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public void show(Context context) {
        showDialog(context);
    }

    /**
     * The earlier dialog is dismissed even when this request is then dropped. Example: a refuse at
     * 10000 ms and a call at 10300 ms gives 300 < 500, so nothing is shown.
     */
    public void showDialog(Context context) {
        dismiss();
        // Ignore requests that come right after the user refused
        if (SystemClock.elapsedRealtime() - this.lastCancelTime >= 500) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            this.dialog = alertDialog;
            alertDialog.setCanceledOnTouchOutside(false);
            View contentView = LayoutInflater.from(context).inflate(R.layout.activity_private_dialog, null, false);
            contentView.findViewById(R.id.dialog_content).setClipToOutline(true);
            TextView messageView = contentView.findViewById(R.id.tv_sava_dialog_message);
            TextView confirmView = contentView.findViewById(R.id.tv_sava_dialog_confirg);
            // The fixed span offsets must fall inside the layout's message text, otherwise setSpan
            // throws IndexOutOfBoundsException.
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(messageView.getText().toString());
            // Character ranges of the two protocol links inside the message text
            spannableStringBuilder.setSpan(new ProtocolSpan(context, 1), 119, 125, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new ProtocolSpan(context, 2), 125, 131, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            messageView.setText(spannableStringBuilder);
            // Without LinkMovementMethod, taps on the ClickableSpan ranges are not delivered to
            // onClick.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            contentView.findViewById(R.id.tv_sava_dialog_cancel).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The time is stored before dismissing so that an immediate re-show triggered
                    // by onRefuse is ignored.
                    lastCancelTime = SystemClock.elapsedRealtime();
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onRefuse();
                    }
                }
            });
            // Agreeing does not update lastCancelTime, so a later show is never throttled by an
            // agree.
            confirmView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onAgree();
                    }
                }
            });
            // Consume the search key so it cannot close the dialog
            this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    // Returns true only for the search key, which consumes it; every other key,
                    // including back, goes on to the dialog's default handling.
                    return keyCode == KeyEvent.KEYCODE_SEARCH;
                }
            });
            this.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // The custom view is set after show because AlertDialog installs its own layout when
            // it is first shown, which would replace a view set earlier.
            this.dialog.show();
            // With cancelable false, the back key no longer closes the dialog, so only the two
            // buttons end it.
            this.dialog.setCancelable(false);
            this.dialog.getWindow().setContentView(contentView);
            Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            WindowManager.LayoutParams attributes = this.dialog.getWindow().getAttributes();
            // For example, a display 1080 px wide gives a window width of 864 px.
            double width = defaultDisplay.getWidth();
            attributes.width = (int) (width * 0.8d);
            this.dialog.getWindow().setAttributes(attributes);
        }
    }

    /**
     * linkType 1 reports the user-agreement link and 2 reports the privacy-policy link; any other
     * value does nothing on click.
     */
    class ProtocolSpan extends ClickableSpan {
        Context context;
        Integer linkType;

        public ProtocolSpan(Context context, Integer linkType) {
            this.context = context;
            this.linkType = linkType;
        }

        public void onClick(View view) {
            if (PrivacyDialog.this.listener != null) {
                if (this.linkType == 1) {
                    PrivacyDialog.this.listener.onUserAgreementClick();
                } else if (this.linkType == 2) {
                    PrivacyDialog.this.listener.onPrivacyPolicyClick();
                }
            }
        }

        /**
         * Colors the link text and removes the underline that ClickableSpan draws by default.
         */
        public void updateDrawState(TextPaint textPaint) {
            textPaint.setColor(ContextCompat.getColor(this.context, R.color.protocol_blue));
            textPaint.setUnderlineText(false);
        }
    }

    public interface PrivacyDialogListener {
        void onAgree();

        void onPrivacyPolicyClick();

        void onRefuse();

        void onUserAgreementClick();
    }
}
