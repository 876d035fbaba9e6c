/*
 * Adds a floating transfer-status button to an activity's content frame, keeps it in step with
 * transfer broadcasts, and removes it again. attach builds one button and one controller per
 * activity and records the controller in a weak map keyed by the activity. It then registers the
 * controller's local broadcast receiver and, once layout has run, positions the button and
 * refreshes it. Each refresh reads the send and receive stats from the TransferManager singleton
 * and either hides the button or shows their combined progress. Only detach unregisters the
 * receiver and takes the button out of its parent.
 */
package com.torvenex.mfiles.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvenex.mfiles.activity.ProgressActivity;
import com.torvenex.mfiles.base.AppSettings;
import com.torvenex.mfiles.core.TransferManager;
import com.torvenex.mfiles.core.TransferStats;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;
import java.util.WeakHashMap;

public final class FloatingButtonManager {
    /**
     * The activity is held as a weak key; the presence of a key is what makes a second attach for
     * the same activity do nothing.
     */
    private static final Map<Activity, FloatingButtonController> activityButtons = new WeakHashMap<>();

    private static final class FloatingButtonController {
        private final Activity activity;
        private final TransferStatusButton button;
        private final FrameLayout container;
        /**
         * Set by register and cleared by unregister, so unregisterReceiver is reached at most once
         * for each registration.
         */
        private boolean registered;
        /**
         * Any broadcast matching the filter triggers a full refresh; the intent's extras are not
         * read.
         */
        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                FloatingButtonController.this.refresh();
            }
        };

        static void startController(FloatingButtonController floatingButtonController) {
            floatingButtonController.register();
        }

        private FloatingButtonController(Activity activity, FrameLayout container, TransferStatusButton button) {
            this.activity = activity;
            this.container = container;
            this.button = button;
        }

        /**
         * LocalBroadcastManager delivers only broadcasts sent inside this process with the same
         * custom action string.
         */
        private void register() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.TRANSFER_BROADCAST");
            LocalBroadcastManager.getInstance(this.activity).registerReceiver(this.receiver, intentFilter);
            this.registered = true;
        }

        private void unregister() {
            if (this.registered) {
                LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.receiver);
                this.registered = false;
            }
        }

        /**
         * Sums the active directions. For example, sending 30 of 100 bytes and receiving 20 of 100
         * bytes gives 50 / 200 = 0.25. A total of 0 yields 0.0 instead of dividing by zero.
         */
        private void refresh() {
            TransferManager manager = TransferManager.getInstance();
            TransferStats sendState = manager.getSendState();
            TransferStats receiveState = manager.getReceiveState();
            boolean sendActive = sendState.isActive();
            boolean receiveActive = receiveState.isActive();
            // INVISIBLE rather than GONE keeps the button's view and position while no transfer is
            // running.
            if (!sendActive && !receiveActive) {
                this.button.setVisibility(View.INVISIBLE);
                return;
            }
            long transferred = 0;
            long total = 0;
            if (sendActive) {
                transferred = sendState.getTransferred();
                total = sendState.getTotalSize();
            }
            if (receiveActive) {
                transferred += receiveState.getTransferred();
                total += receiveState.getTotalSize();
            }
            this.button.setProgress(total > 0 ? (double) transferred / total : 0.0d, sendState.active || receiveState.active);
            this.button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing for null, for an already attached activity, or when the content view is not a
     * FrameLayout; in that last case no receiver is registered. The button is 45 dp square with 6
     * dp elevation and stays invisible until refresh finds an active transfer.
     */
    public static void attach(final Activity activity) {
        if (activity != null && !activityButtons.containsKey(activity)) {
            View contentView = activity.findViewById(android.R.id.content);
            if (contentView instanceof FrameLayout) {
                final FrameLayout frameLayout = (FrameLayout) contentView;
                TransferStatusButton transferStatusButton = new TransferStatusButton(activity);
                transferStatusButton.setLayoutParams(new FrameLayout.LayoutParams(dpToPx(activity.getResources(), 45.0f), dpToPx(activity.getResources(), 45.0f)));
                transferStatusButton.setElevation(dpToPx(activity.getResources(), 6.0f));
                transferStatusButton.setVisibility(View.INVISIBLE);
                FloatingButtonController floatingButtonController = new FloatingButtonController(activity, frameLayout, transferStatusButton);
                transferStatusButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // A click does nothing from ProgressActivity itself or from a finishing
                        // activity; otherwise it logs an analytics event and opens
                        // ProgressActivity.
                        if (!(activity instanceof ProgressActivity) && !activity.isFinishing()) {
                            MobclickAgent.onEvent(activity, "event_status");
                            activity.startActivity(new Intent(activity, ProgressActivity.class));
                        }
                    }
                });
                // updatePosition multiplies the saved values by the free width and height, so they
                // are read back as fractions of that space.
                transferStatusButton.setOnPositionChangedListener((x, y) -> AppSettings.getInstance().setTransferButtonPosition(x, y));
                frameLayout.addView(transferStatusButton);
                // The map entry is written before registering, so a broadcast that arrives early
                // already finds the controller in place.
                activityButtons.put(activity, floatingButtonController);
                FloatingButtonController.startController(floatingButtonController);
                // Posting defers work until after the pending layout pass, when the container has
                // its real width and height; before that they can be 0, which would put the button
                // at 0,0.
                frameLayout.post(new Runnable() {
                    public void run() {
                        FloatingButtonManager.updatePosition(floatingButtonController);
                        floatingButtonController.refresh();
                    }
                });
            }
        }
    }

    /**
     * Does nothing for an activity that has no controller. The button is removed from whatever
     * parent it currently has, not from the stored container.
     */
    public static void detach(Activity activity) {
        FloatingButtonController controller = activityButtons.remove(activity);
        if (controller != null) {
            controller.unregister();
            ViewGroup viewGroup = (ViewGroup) controller.button.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(controller.button);
            }
        }
    }

    /**
     * Attaches first when needed, so any activity can be refreshed directly. If attach could not
     * add a button, get returns null and nothing happens.
     */
    public static void refresh(Activity activity) {
        attach(activity);
        FloatingButtonController floatingButtonController = activityButtons.get(activity);
        if (floatingButtonController != null) {
            floatingButtonController.refresh();
        }
    }

    // Restores the saved relative position, or places the button near the right edge at a third of the height
    private static void updatePosition(FloatingButtonController floatingButtonController) {
        FrameLayout container = floatingButtonController.container;
        int buttonSize = dpToPx(floatingButtonController.button.getResources(), 45.0f);
        // Example at density 3 with a 1080 x 1920 container: buttonSize is 135, maxX is 945 and
        // maxY is 1785. A saved X of 0.5 gives 472.5; the default gives X = 945 − 36 = 909 and Y =
        // 640 − 67.5 = 572.5.
        float maxX = Math.max(0, container.getWidth() - buttonSize);
        float maxY = Math.max(0, container.getHeight() - buttonSize);
        float transferButtonX = AppSettings.getInstance().getTransferButtonX();
        float transferButtonY = AppSettings.getInstance().getTransferButtonY();
        // A negative saved coordinate on either axis falls back to the default placement.
        if (transferButtonX >= 0.0f && transferButtonY >= 0.0f) {
            floatingButtonController.button.setX(transferButtonX * maxX);
            floatingButtonController.button.setY(transferButtonY * maxY);
            return;
        }
        floatingButtonController.button.setX(Math.max(0.0f, maxX - dpToPx(floatingButtonController.button.getResources(), 12.0f)));
        float third = container.getHeight() / 3.0f;
        floatingButtonController.button.setY(Math.max(0.0f, Math.min(maxY, third - buttonSize / 2.0f)));
    }

    /**
     * The cast truncates toward zero, so 45 dp at density 2.625 (118.125) becomes 118 px.
     */
    private static int dpToPx(Resources resources, float dp) {
        return (int) (dp * resources.getDisplayMetrics().density);
    }
}
