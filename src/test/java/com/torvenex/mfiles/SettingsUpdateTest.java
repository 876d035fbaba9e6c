/*
 * Runs a local HTTP server on a free port that serves a version description and an APK body, both
 * set by each test, and counts every version fetch. The tests check that the settings switches
 * persist and take effect at once, including the floating clipboard button that is added to the
 * window manager. They check that a manual check reports no newer version, a failed check, or an
 * update offer whose download is verified before it is kept. They also check that an offer at
 * start-up leads through the install-permission page to a view intent for the stored archive, and
 * that the silent start-up check fetches at most once a day.
 */
package com.torvenex.mfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torvenex.mfiles.activity.MainActivity;
import com.torvenex.mfiles.activity.SettingsActivity;
import com.torvenex.mfiles.base.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;


/** Settings, and the update check, download and install. */
@RunWith(RobolectricTestRunner.class)
public class SettingsUpdateTest {
    private HttpServer server;
    /**
     * When this is null the version path answers 404 with no body. Otherwise the string is sent as
     * UTF-8 with status 200. It is volatile because the server thread reads it while the test
     * thread changes it.
     */
    private volatile String versionJson;
    /**
     * The body of /app.apk, sent with its exact length. It starts empty.
     */
    private volatile byte[] apk = new byte[0];
    /**
     * Counts requests to the version path, so a test can tell whether a check reached the server
     * at all.
     */
    private final AtomicInteger versionFetches = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        TestSupport.localOnly();
        // Port 0 lets the system pick a free port, and url() reads that port back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/android_version.json", exchange -> {
            versionFetches.incrementAndGet();
            byte[] body = versionJson == null ? new byte[0] : versionJson.getBytes(StandardCharsets.UTF_8);
            // For HttpServer, a length of -1 means no body and 0 would mean a chunked body, so the
            // 404 case passes -1 and the 200 case passes the exact byte count.
            exchange.sendResponseHeaders(versionJson == null ? 404 : 200, versionJson == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        // Points the app's update check at this server before every test.
        TestSupport.setVersionUrl(url("/android_version.json"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds an absolute loopback URL using the port the server was actually bound to.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A touch at a screen point; the button follows the finger, so it lands inside the button. */
    private static void touch(View view, int action, float rawX, float rawY) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        // offsetLocation moves the view-relative x and y to (5,5) but leaves getRawX and getRawY
        // at the given screen point. A raw point of (5,5) therefore gets no offset at all.
        event.offsetLocation(5 - rawX, 5 - rawY);
        view.dispatchTouchEvent(event);
    }

    /**
     * Reads a TextView's text out of a dialog by its id.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void switchesKeepTheirValuesAndActAtOnce() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox hidden = settings.findViewById(R.id.checkbox_show_hidden_files);
        // The hidden-files switch starts unchecked. One click on each of the four switches turns
        // it on, as the read-back further down confirms.
        assertFalse(hidden.isChecked());
        hidden.performClick();
        ((CheckBox) settings.findViewById(R.id.checkbox_sync_pasteboard)).performClick();
        ((CheckBox) settings.findViewById(R.id.checkbox_switch_save_ablum_function)).performClick();
        CheckBox floating = settings.findViewById(R.id.checkbox_show_floating_view);
        floating.performClick();
        // The floating button is not part of the activity's views but is added through the window
        // manager, so it is found there as the first ImageView.
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        View clip = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().stream().filter(v -> v instanceof ImageView).findFirst().get();
        // A drag only moves the button; a tap brings the app to the front.
        Application app = RuntimeEnvironment.getApplication();
        // Clears earlier starts, so the null check below sees only what the drag started.
        shadowOf(app).clearNextStartedActivities();
        touch(clip, MotionEvent.ACTION_DOWN, 5, 5);
        // Moving from (5,5) to (200,300) makes this gesture a drag, so the up that follows starts
        // nothing.
        touch(clip, MotionEvent.ACTION_MOVE, 200, 300);
        touch(clip, MotionEvent.ACTION_UP, 200, 300);
        TestSupport.idleFor(100);
        assertNull(shadowOf(app).getNextStartedActivity());
        touch(clip, MotionEvent.ACTION_DOWN, 5, 5);
        touch(clip, MotionEvent.ACTION_UP, 5, 5);
        TestSupport.idleFor(100);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The four values are read back after TestSupport.localOnly() runs again. A new settings
        // screen then shows the floating switch still checked.
        TestSupport.localOnly();
        assertTrue(AppSettings.getInstance().isShowHiddenFiles());
        assertTrue(AppSettings.getInstance().isSyncPasteboard());
        assertTrue(AppSettings.getInstance().isSaveToAlbum());
        assertTrue(AppSettings.getInstance().isShowFloatingView());
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox_show_floating_view)).isChecked());
        ((CheckBox) again.findViewById(R.id.checkbox_show_floating_view)).performClick();
        // Unchecking the switch removes the floating ImageView from the window manager straight
        // away.
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().stream().anyMatch(v -> v instanceof ImageView));

        // The clipboard row opens this app's details page in system settings, addressed by a
        // package: URI.
        again.findViewById(R.id.textview_background_write_clipboard).performClick();
        Intent appPage = shadowOf(again).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appPage.getAction());
        assertEquals(Uri.parse("package:com.torvenex.mfiles"), appPage.getData());

        // With the leanback feature reported, a newly built settings screen hides both the
        // floating-button row and the clipboard row.
        shadowOf(again.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        SettingsActivity tv = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, tv.findViewById(R.id.view_show_floating_view_row).getVisibility());
        assertEquals(View.GONE, tv.findViewById(R.id.textview_background_write_clipboard).getVisibility());
    }

    @Test
    public void checkSaysNoNewerOrFailsOrOffersTheUpdate() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Version code 1 leads to the no-newer notice. Its confirm button closes the notice before
        // the next check is made.
        versionJson = "{\"version\":\"1.0\",\"version_code\":1}";
        settings.findViewById(R.id.textview_check_version).performClick();
        TestSupport.idleUntil("no newer", () -> TestSupport.latestDialog() != null && TestSupport.latestDialog().isShowing(), 5000);
        assertEquals(settings.getString(R.string.alert_msg_update_has_no_newer), text(TestSupport.latestDialog(), R.id.tv_notice_message));
        TestSupport.latestDialog().findViewById(R.id.tv_notice_confirm).performClick();

        // Text that is not JSON ends in the check-failed toast and not in a dialog.
        versionJson = "not json";
        settings.findViewById(R.id.textview_check_version).performClick();
        TestSupport.idleUntil("bad json", () -> settings.getString(R.string.alert_msg_update_check_failed).equals(ShadowToast.getTextOfLatestToast()), 5000);
        // Clears the recorded toast so the next wait cannot pass on the toast left over from the
        // bad-JSON case.
        ShadowToast.reset();
        // A null description makes the server answer 404, which ends in the same check-failed
        // toast.
        versionJson = null;
        settings.findViewById(R.id.textview_check_version).performClick();
        TestSupport.idleUntil("fetch failed", () -> settings.getString(R.string.alert_msg_update_check_failed).equals(ShadowToast.getTextOfLatestToast()), 5000);

        // A newer version: the download is checked, and a mismatch shows the failed state with retry.
        apk = "not an apk at all".getBytes(StandardCharsets.UTF_8);
        // The offer claims 999 bytes while the server sends the 17 bytes of the text above. Its
        // content list holds one padded entry and one empty entry.
        versionJson = "{\"version\":\"1.1\",\"version_code\":2,\"file_size\":999,\"download_url\":\"" + url("/app.apk")
                + "\",\"update_content\":[\"  faster  \",\"\"]}";
        settings.findViewById(R.id.textview_check_version).performClick();
        TestSupport.idleUntil("update dialog", () -> TestSupport.latestDialog().findViewById(R.id.tv_update_confirm) != null
                && TestSupport.latestDialog().isShowing(), 5000);
        Dialog update = TestSupport.latestDialog();
        // The padded entry is shown trimmed and the empty entry adds nothing, so the content reads
        // just faster.
        assertEquals("faster", text(update, R.id.tv_update_content));
        assertEquals("Latest version: 1.1", text(update, R.id.tv_update_current_version));
        update.findViewById(R.id.tv_update_confirm).performClick();
        // The 17 bytes received do not match the stated 999, so the status shows the failed text
        // and the confirm button turns into retry.
        TestSupport.idleUntil("size mismatch", () -> text(update, R.id.tv_update_status)
                .equals(settings.getString(R.string.alert_msg_update_download_failed)), 5000);
        assertEquals(settings.getString(R.string.alert_btn_update_retry), text(update, R.id.tv_update_confirm));
        File updates = settings.getExternalFilesDir("updates");
        // The rejected download leaves no file behind in the app's external updates folder.
        assertEquals(0, updates.list().length);
        update.findViewById(R.id.tv_update_cancel).performClick();

        // This offer gives an md5 and no file_size. The test expects its download to end in the
        // same failed status.
        versionJson = "{\"version\":\"1.1\",\"version_code\":2,\"md5\":\"00000000000000000000000000000000\",\"download_url\":\"" + url("/app.apk") + "\"}";
        settings.findViewById(R.id.textview_check_version).performClick();
        // Waits for a dialog other than the first one, which was cancelled.
        TestSupport.idleUntil("update dialog", () -> TestSupport.latestDialog() != update && TestSupport.latestDialog().isShowing(), 5000);
        Dialog second = TestSupport.latestDialog();
        second.findViewById(R.id.tv_update_confirm).performClick();
        TestSupport.idleUntil("md5 mismatch", () -> text(second, R.id.tv_update_status)
                .equals(settings.getString(R.string.alert_msg_update_download_failed)), 5000);
    }

    @Test
    public void updateOfferedAtStartIsCheckedThenInstalledAfterThePermission() throws Exception {
        // Here file_size equals the body length, so the size check passes and the download is
        // kept.
        apk = "a signed update".getBytes(StandardCharsets.UTF_8);
        versionJson = "{\"version\":\"1.1\",\"version_code\":2,\"file_size\":" + apk.length
                + ",\"download_url\":\"" + url("/app.apk") + "\"}";
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Robolectric parses no APK: the downloaded archive is described as a signed newer build of this app.
        Signature signer = new Signature("0102");
        // The installed package and the archive are given the same signer. The archive reports
        // this package name with version code 2, which matches the offered version_code.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{signer};
        PackageInfo update = new PackageInfo();
        update.packageName = app.getPackageName();
        update.setLongVersionCode(2);
        update.signatures = new Signature[]{signer};
        // The archive info is keyed on the path where the download is stored, mfiles-update.apk in
        // the external updates folder, so that the app's archive lookup finds it.
        packages.setPackageArchiveInfo(new File(app.getExternalFilesDir("updates"), "mfiles-update.apk").getAbsolutePath(), update);
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        // Registers an installer activity that accepts ACTION_VIEW of the package-archive type, so
        // that an install intent can resolve.
        packages.addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/vnd.android.package-archive");
        packages.addIntentFilterForActivity(installer, filter);

        // With privacy agreed, the main screen runs the start-up check, which finds version 2 and
        // shows the update dialog.
        AppSettings.getInstance().setPrivacyAgreed(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil("update dialog", () -> TestSupport.latestDialog() != null && TestSupport.latestDialog().isShowing(), 5000);
        TestSupport.latestDialog().findViewById(R.id.tv_update_confirm).performClick();
        // Without the install permission, the app first sends the user to the unknown-sources
        // settings page.
        TestSupport.idleUntil("install permission", () -> shadowOf(main).peekNextStartedActivity() != null, 5000);
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        // The permission is granted before the result comes back, and the result code is CANCELED.
        // The install intent that still follows shows the app checks the permission itself rather
        // than the result code.
        packages.setCanRequestPackageInstalls(true);
        shadowOf(main).receiveResult(ask, Activity.RESULT_CANCELED, null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The archive is handed over through the app's FileProvider under the updates path, with
        // read permission granted on the URI.
        assertEquals("content://com.torvenex.mfiles.provider/updates/mfiles-update.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void silentCheckAtStartRunsAtMostOnceADay() throws Exception {
        // Version 1 offers nothing, so the silent check must show no dialog at all.
        versionJson = "{\"version\":\"1.0\",\"version_code\":1}";
        AppSettings.getInstance().setPrivacyAgreed(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The wait ends once a last-check time above zero has been stored, and by then exactly one
        // fetch has happened.
        TestSupport.idleUntil("checked", () -> AppSettings.getInstance().getLastUpdateCheckMs() > 0, 5000);
        assertEquals(1, versionFetches.get());
        assertFalse(TestSupport.latestDialog() != null && TestSupport.latestDialog().isShowing());
        // A second start right afterwards sees the fresh check time and fetches nothing, so the
        // count is still 1 after half a second.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idleFor(500);
        assertEquals(1, versionFetches.get());
    }
}
