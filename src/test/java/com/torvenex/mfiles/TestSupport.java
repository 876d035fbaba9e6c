/*
 * Keeps the app on the loopback address and drives the main looper while real sockets and threads
 * work in the background. localOnly must run before the app is launched or linked, since it clears
 * the AppSettings and PrivacyDialog singletons and sets up Wi-Fi, version URL, storage and clock
 * state. connectTo and disconnect go through TransferManager and then wait with idleUntil.
 * idleUntil alternates main-looper runs with short real sleeps until a condition holds, or fails
 * the test when time runs out. idleFor does the same for a fixed time, and the last two helpers
 * read what the app last showed.
 */
package com.torvenex.mfiles;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.torvenex.mfiles.base.AppSettings;
import com.torvenex.mfiles.core.TransferManager;
import com.torvenex.mfiles.entity.Host;
import com.torvenex.mfiles.widget.PrivacyDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import peer.Peer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared set-up of the tests: nothing the app does may leave this machine. */
public final class TestSupport {

    /**
     * Points all the app reaches at this machine: Wi-Fi DHCP info at 127.0.0.1/24, so discovery
     * announces to 127.0.0.255, and the version URL at a closed local port. Also moves the clock
     * past the privacy dialog's 500 ms refusal guard, which Robolectric's clock starts inside.
     */
    public static void localOnly() throws Exception {
        // Singletons that hold an earlier test's application or state start afresh.
        for (Class<?> type : new Class<?>[]{AppSettings.class, PrivacyDialog.class}) {
            // Reflection on a private static field named instance. Setting it to null stops an
            // object bound to an earlier test's application from being reused.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo stores addresses as little-endian ints, so the lowest byte holds the first
        // octet.
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0x00FFFFFF;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        setVersionUrl("http://127.0.0.1:9/android_version.json");
        // Environment.isExternalStorageManager reads the first external dir and the app's uid.
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Registers the app's own package under its uid, so the uid lookup finds it.
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        // The clock only moves when it is still under one second, so a second call in the same
        // test does not push time further. idleFor also runs any tasks that fall due in that
        // second.
        if (SystemClock.elapsedRealtime() < 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Links the app to a peer listening on this machine, as a saved host the user picked. */
    public static void connectTo(Peer peer, int port) {
        // selectHost makes this host the chosen one, and connectToSavedHost links to it. The wait
        // requires both sides to report connected, because the app's link and the peer's accept
        // finish on different threads.
        Host host = new Host();
        host.ip = "127.0.0.1";
        host.name = "peer";
        host.port = port;
        AppSettings.getInstance().selectHost(host);
        TransferManager.getInstance().connectToSavedHost();
        idleUntil("connected", () -> TransferManager.getInstance().isConnected() && peer.isConnected(), 5000);
    }

    public static void disconnect() {
        TransferManager.getInstance().disconnect();
        idleUntil("disconnected", () -> !TransferManager.getInstance().isConnected(), 5000);
    }

    public static void setVersionUrl(String url) {
        // commit writes synchronously, so the URL is stored before any following code reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("App", Context.MODE_PRIVATE)
                .edit().putString("VersionUrl", url).commit();
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void idleUntil(String what, BooleanSupplier condition, long timeoutMs) {
        // The deadline uses wall-clock time rather than Robolectric's clock, because the condition
        // usually waits on real sockets and threads that the looper does not drive. The condition
        // is checked right after each idle, so one that already holds returns without sleeping.
        // The 20 ms sleep gives background threads time to post work, and fail throws, which ends
        // the loop.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper for a while, for things that must not happen. */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // This first idle runs even when ms is 0, so idleFor(0) drains the main looper exactly
        // once.
        shadowOf(Looper.getMainLooper()).idle();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The text of the status notification, or null when none shows. */
    public static String latestNotificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the id the app posts its status notification under; null means that
        // notification is not showing.
        Notification notification = shadowOf(manager).getNotification(12234);
        // String.valueOf turns a missing text into the string "null" rather than null.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
