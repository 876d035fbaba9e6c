/*
 * Turns local broadcasts with action android.intent.action.TRANSFER_BROADCAST into messages for
 * the user. After register(), the integer "type" extra of each broadcast is mapped to a string
 * resource. The message is shown as a high-importance notification while IFApplication reports it
 * is running, and as a short toast otherwise. unregister() removes the same receiver instance, so
 * the two calls pair on one Notifier.
 */
package app.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvenex.mfiles.R;
import com.torvenex.mfiles.activity.MainActivity;
import com.torvenex.mfiles.base.IFApplication;

public final class Notifier {

    /**
     * Supplies the system services, strings and broadcast manager; the receiver's own context
     * parameter is not used.
     */
    private final Context context;
    private final NotificationManager notificationManager;

    public Notifier(Context context) {
        this.context = context;
        this.notificationManager  =(NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Notification while the app is running, toast otherwise
    private void showMessage(String message) {
        try {
            // A failure in the running check or in showing the message is logged rather than
            // passed back to the receiver.
            if (IFApplication.getInstance().isRunning()) {
                showNotification(message);
            } else {
                showToast(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    private void showNotification(String message) {

        // Request code 1 with FLAG_UPDATE_CURRENT gives every message the same PendingIntent;
        // tapping opens MainActivity. FLAG_IMMUTABLE is required when targeting API 31 and above.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, new Intent(context, MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = null;
        // From API 26 a notification needs a channel; re-creating an existing channel with the
        // same id does not change its importance, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("notifier_channel_id",
                    context.getString(R.string.notifier_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("notifier_channel_desc");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // Values alternate between off and on durations in milliseconds, starting with a 100
            // ms delay.
            notificationChannel.setVibrationPattern(new long[]{
                    100, 200, 300,
                    400, 500, 400,
                    300, 200, 400
            });
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "notifier_channel_id");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(message);
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);
            notification = builder.build();

        } else {
            // Below API 26 the platform builder is used without a channel, and the current time is
            // set explicitly.
            notification = new Notification.Builder(this.context)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(message)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setWhen(System.currentTimeMillis())
                    .build();
        }
        if (notification != null) {
            // A fixed id makes each new message replace the previous notification instead of
            // stacking.
            this.notificationManager.notify(12234, notification);
        }
    }

    private void showMessageById(int resId) {
        showMessage(context.getString(resId));
    }


    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * The receiver is registered with the in-process LocalBroadcastManager, so only broadcasts
     * sent through it arrive.
     */
    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.TRANSFER_BROADCAST");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "type" extra reads as 0, which falls to the default case and shows
            // nothing.
            int type = intent.getExtras().getInt("type");
            showStatusTip(type);
        }
    };


    /**
     * Types 1 to 8 each select one string resource; any other value is ignored.
     */
    private void showStatusTip(int statusType) {
        switch (statusType) {
            case 2:
                showMessageById(R.string.tips_connected);
                break;
            case 3:
                showMessageById(R.string.tips_disconnected);
                break;
            case 6:
                showMessageById(R.string.tips_connect_faild);
                break;
            case 7:
                showMessageById(R.string.tips_need_connect);
                break;
            case 1:
                showMessageById(R.string.alert_msg_update_desc);
                break;
            case 4:
                showMessageById(R.string.tips_pasteboard_saved);
                break;
            case 5:
                showMessageById(R.string.tips_transfer_finished);
                break;
            case 8:
                showMessageById(R.string.tips_pasteboard_empty);
                break;
            default:
                break;
        }
    }


}
