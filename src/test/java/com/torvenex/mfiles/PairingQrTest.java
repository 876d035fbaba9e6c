/*
 * Covers both sides of QR pairing: the codes the app draws for itself, decoded back with ZXing,
 * and texts fed through the scan screen as if scanned. A fresh MainActivity is built before each
 * test with the same settings, and every scan goes through it so the text returns as an activity
 * result. A pairing text is the fixed prefix followed by QRHostInfo as JSON. A valid one links to
 * a local Peer and saves the host, one aimed at a port nothing listens on raises a failure
 * notification, and any other text opens QRResultActivity.
 */
package com.torvenex.mfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.activity.CaptureActivity;
import com.torvenex.mfiles.activity.HostsActivity;
import com.torvenex.mfiles.activity.MainActivity;
import com.torvenex.mfiles.activity.QRCodeActivity;
import com.torvenex.mfiles.activity.QRResultActivity;
import com.torvenex.mfiles.base.AppSettings;
import com.torvenex.mfiles.entity.QRHostInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import peer.Peer;

/** Showing the pairing QR code, and scanning one. */
@RunWith(RobolectricTestRunner.class)
public class PairingQrTest {
    /**
     * Port the local Peer listens on in the linking test.
     */
    private static final int PORT = 9431;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.localOnly();
        AppSettings.getInstance().setPrivacyAgreed(true);
        AppSettings.getInstance().setLastUpdateCheckMs(System.currentTimeMillis());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Runs after every test, even a failed one, so the next test starts from what this call
        // leaves.
        TestSupport.disconnect();
    }

    private static String decode(ImageView view) throws Exception {
        // The view must hold a BitmapDrawable; its ARGB pixels become a luminance source, and the
        // ZXing reader throws if no QR code is found.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void qrScreensShowThePairingCode() throws Exception {
        main.findViewById(R.id.card_qrcode).performClick();
        // The QR card starts QRCodeActivity, built here from the intent the home screen started.
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ImageView image = qr.findViewById(R.id.image_iv);
        // The image can appear after setup, so the test waits for a drawable before decoding.
        TestSupport.idleUntil("qr", () -> image.getDrawable() != null, 5000);
        String code = decode(image);
        assertTrue(code.startsWith("iTransfer.Pair.QRcode?"));
        // The JSON after the prefix names this device by Build.MODEL and gives 8080 as the port.
        QRHostInfo info = new Gson().fromJson(code.substring("iTransfer.Pair.QRcode?".length()), QRHostInfo.class);
        assertEquals(Build.MODEL, info.name);
        assertEquals(8080, info.port);
        assertTrue(((TextView) qr.findViewById(R.id.pair_info)).getText().toString().contains(Build.MODEL));

        HostsActivity hosts = Robolectric.buildActivity(HostsActivity.class).setup().get();
        ImageView hostsQr = hosts.findViewById(R.id.local_qr_code);
        TestSupport.idleUntil("hosts qr", () -> hostsQr.getDrawable() != null, 5000);
        // The device screen must draw the very same pairing text.
        assertEquals(code, decode(hostsQr));
        assertEquals("This device: " + Build.MODEL, ((TextView) hosts.findViewById(R.id.local_device_name)).getText().toString());
    }

    private void scan(String text) {
        // The scan card must start CaptureActivity for a result; the text is typed into that
        // screen's input and confirmed, then its result intent goes back to the home screen as
        // RESULT_OK.
        main.findViewById(R.id.card_scan).performClick();
        Intent scanIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scanIntent.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scanIntent).setup().get();
        ((EditText) capture.findViewById(android.R.id.input)).setText(text);
        capture.findViewById(android.R.id.button1).performClick();
        shadowOf(main).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
    }

    private static String pairingCode(int port) {
        QRHostInfo info = new QRHostInfo();
        info.name = "peer";
        info.port = port;
        // Loopback is the only address offered, so linking reaches the local Peer.
        info.hosts = new ArrayList<>(Collections.singletonList("127.0.0.1"));
        return "iTransfer.Pair.QRcode?" + new Gson().toJson(info);
    }

    @Test
    public void scannedPairingCodeLinksAndImportsItsHosts() throws Exception {
        Peer peer = new Peer(tmp.newFolder());
        peer.listen(PORT);
        scan(pairingCode(PORT));
        TestSupport.idleUntil("linked", peer::isConnected, 5000);
        TestSupport.idleUntil("hosts page", () -> {
            // peek leaves the intent queued; the wait ends once the home screen has opened the
            // device screen after linking.
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && HostsActivity.class.getName().equals(next.getComponent().getClassName());
        }, 5000);
        // The scanned host is saved as the first entry, with the peer's port.
        assertEquals(PORT, AppSettings.getInstance().getSavedHosts().get(0).port);
        peer.close();
    }

    @Test
    public void failedPairingTellsSoAndOtherTextIsShown() {
        // Nothing listens on 9439 here, so linking fails, a failure notification appears and no
        // host is saved.
        scan(pairingCode(9439));
        TestSupport.idleUntil("failure tip", () -> RuntimeEnvironment.getApplication().getString(R.string.tips_connect_faild)
                .equals(TestSupport.latestNotificationText()), 5000);
        assertTrue(AppSettings.getInstance().getSavedHosts().isEmpty());

        // Text without the pairing prefix opens QRResultActivity, showing it as plain text.
        scan("just some text");
        QRResultActivity result = Robolectric.buildActivity(QRResultActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextView content = result.findViewById(R.id.content_textview);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals("just some text", content.getText().toString());

        // A web address shows in the result screen's WebView instead.
        scan("https://docs.example/page");
        result = Robolectric.buildActivity(QRResultActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView web = result.findViewById(R.id.content_webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("https://docs.example/page", shadowOf(web).getLastLoadedUrl());
        // The secure page loads no script or other part over plain http.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
    }
}
