package com.torvenex.mfiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.torvenex.mfiles.activity.WebServerActivity;
import com.torvenex.mfiles.base.AppConstants;
import com.torvenex.mfiles.core.WebService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/** Wi-Fi transfer, reached on 127.0.0.1:3000 as a browser would. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    /**
     * One client serves every request; each Response is closed, either by try-with-resources or by
     * close().
     */
    private final OkHttpClient http = new OkHttpClient();

    /**
     * Returns the response still open, so callers must close it.
     */
    private Response get(String path) throws Exception {
        return http.newCall(new Request.Builder().url("http://127.0.0.1:3000" + path).build()).execute();
    }

    /**
     * Closes the response itself and fails the test unless the server answers 200.
     */
    private void post(String path, RequestBody body) throws Exception {
        try (Response response = http.newCall(new Request.Builder().url("http://127.0.0.1:3000" + path).post(body).build()).execute()) {
            assertEquals(200, response.code());
        }
    }

    /** As the page's encodeURIComponent: the page encodes each path once more than the browser does. */
    private static String enc(String value) throws Exception {
        // URLEncoder writes a space as +, and replacing it with %20 matches encodeURIComponent,
        // while a literal + is already %2B. For example, "c++ x" becomes "c%2B%2B%20x". The names
        // used here avoid ! ' ( ) ~, which the two encoders treat differently.
        return URLEncoder.encode(value, "utf-8").replace("+", "%20");
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void browserListsDownloadsUploadsCreatesMovesAndDeletesInsideStorage() throws Exception {
        TestSupport.localOnly();
        File root = AppConstants.STORAGE_ROOT;
        // The file and folder names hold a space, plus signs, a percent sign and a non-ASCII
        // letter, and each of these breaks a missing or extra decode.
        String name = "A c++ 100% \u00e9.txt";
        String dir = "d x+y \u00e9";
        TransferTest.write(new File(root, "b.txt"), 20);
        byte[] a = TransferTest.write(new File(root, name), 10);
        new File(root, dir).mkdirs();
        // A dot-file that the listing must leave out, which is why the root listing below counts
        // three entries.
        TransferTest.write(new File(root, ".secret"), 1);

        ActivityController<WebServerActivity> screen = Robolectric.buildActivity(WebServerActivity.class).setup();
        // setup() makes the screen request the service, and Robolectric records the intent rather
        // than starting it. So the test builds the service from that intent and calls startCommand
        // with start id 1.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<WebService> service = Robolectric.buildService(WebService.class, start).create().startCommand(0, 1);

        try (Response index = get("/")) {
            String page = index.body().string();
            assertTrue(page.contains("<title>" + RuntimeEnvironment.getApplication().getString(R.string.web_appname) + "</title>"));
            // No %word% may remain in the page, which would show an unfilled placeholder.
            assertFalse(page.matches("(?s).*%[a-zA-Z]+%.*"));
        }
        try (Response missing = get("/js/none.js")) {
            assertEquals(404, missing.code());
        }
        try (Response list = get("/list?path=" + enc(enc("/")))) {
            // The reply is a JSON array of objects carrying name, size and path, where a folder's
            // path ends with a slash.
            JSONArray items = new JSONArray(list.body().string());
            assertEquals(3, items.length());
            assertEquals(name, items.getJSONObject(0).getString("name"));
            assertEquals(10, items.getJSONObject(0).getLong("size"));
            assertEquals("/" + dir + "/", items.getJSONObject(2).getString("path"));
        }
        try (Response download = get("/download?path=" + enc(enc("/" + name)))) {
            // The header's filename is percent-encoded UTF-8 with %20 for spaces. The body is
            // compared as ISO-8859-1 because that charset maps every byte to one character, so any
            // byte difference shows.
            assertEquals("attachment;filename=A%20c%2B%2B%20100%25%20%C3%A9.txt", download.header("Content-Disposition"));
            assertEquals(new String(a, "ISO-8859-1"), new String(download.body().bytes(), "ISO-8859-1"));
        }
        try (Response folder = get("/download?path=" + enc(enc("/" + dir)))) {
            assertEquals(404, folder.code());
        }
        // A path climbing out of the root gets 404, like a missing file.
        try (Response outside = get("/download?path=/../../../../etc/hostname")) {
            assertEquals(404, outside.code());
        }

        // Uploads go into the folder the page shows, though another browser listed another since;
        // several files in one request each land whole.
        try (Response list = get("/list?path=" + enc(enc("/" + dir + "/")))) {
            assertEquals("[]", list.body().string());
        }
        get("/list?path=" + enc(enc("/"))).close();
        byte[] big = TransferTest.write(new File(root, "source.bin"), 20000);
        // enc encodes each part's filename once, as the page sends it, and the server must decode
        // it back to "up 1+1.txt".
        post("/upload?path=" + enc(enc("/" + dir + "/")), new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("files[]", enc("up 1+1.txt"), RequestBody.create(MediaType.parse("text/plain"), "uploaded first file ok"))
                .addFormDataPart("files[]", enc("big \u00e9.bin"), RequestBody.create(MediaType.parse("application/octet-stream"), big))
                .build());
        assertEquals("uploaded first file ok", new String(read(new File(root, dir + "/up 1+1.txt")), "utf-8"));
        assertArrayEquals(big, read(new File(root, dir + "/big \u00e9.bin")));

        // Two browsers upload at once: each file lands whole.
        CountDownLatch resume = new CountDownLatch(1);
        // This body sends its first 10000 bytes, then blocks on the latch until the quick upload
        // is done, so two uploads are open at once.
        RequestBody halfThenRest = new RequestBody() {
            public MediaType contentType() {
                return MediaType.parse("application/octet-stream");
            }

            public long contentLength() {
                return big.length;
            }

            public void writeTo(BufferedSink sink) throws IOException {
                sink.write(big, 0, 10000).flush();
                try {
                    resume.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                sink.write(big, 10000, big.length - 10000);
            }
        };
        AtomicReference<Exception> failed = new AtomicReference<>();
        // An exception on this thread cannot fail the test directly, so it is stored in failed and
        // checked after join.
        Thread slow = new Thread(() -> {
            try {
                post("/upload?path=" + enc(enc("/")), new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("files[]", "slow.bin", halfThenRest).build());
            } catch (Exception e) {
                failed.set(e);
            }
        });
        slow.start();
        // The slow file exists once its first half is being written, which proves the slow upload
        // is in progress before the quick one starts.
        TestSupport.idleUntil("slow upload begun", () -> new File(root, "slow.bin").exists(), 5000);
        post("/upload?path=" + enc(enc("/")), new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("files[]", "quick.txt", RequestBody.create(MediaType.parse("text/plain"), "quick one")).build());
        resume.countDown();
        // The time limit on join means a stuck upload fails through the assertions below instead
        // of hanging the test.
        slow.join(5000);
        assertEquals(null, failed.get());
        assertArrayEquals(big, read(new File(root, "slow.bin")));
        assertEquals("quick one", new String(read(new File(root, "quick.txt")), "utf-8"));

        // Both levels must appear, and the "100%" in the name checks that a bare percent sign
        // survives decoding.
        post("/create", new FormBody.Builder().add("path", enc("/made 100%/deeper")).build());
        assertTrue(new File(root, "made 100%/deeper").isDirectory());
        // A create path that climbs out of the root must not make a folder beside it.
        post("/create", new FormBody.Builder().add("path", enc("/../escaped")).build());
        assertFalse(new File(root.getParentFile(), "escaped").exists());
        // A move onto a file that is there already replaces nothing.
        post("/move", new FormBody.Builder().add("oldPath", enc("/b.txt")).add("newPath", enc("/" + name)).build());
        assertArrayEquals(a, read(new File(root, name)));
        assertTrue(new File(root, "b.txt").exists());
        // Moving into another existing folder keeps the bytes and removes the source.
        post("/move", new FormBody.Builder().add("oldPath", enc("/" + dir + "/big \u00e9.bin"))
                .add("newPath", enc("/made 100%/big \u00e9.bin")).build());
        assertArrayEquals(big, read(new File(root, "made 100%/big \u00e9.bin")));
        assertFalse(new File(root, dir + "/big \u00e9.bin").exists());
        // The folder still holds the moved file, so delete must remove a non-empty folder with its
        // contents.
        post("/delete", new FormBody.Builder().add("path", enc("/made 100%")).build());
        assertFalse(new File(root, "made 100%").exists());
        post("/delete", new FormBody.Builder().add("path", enc("/" + name)).build());
        assertFalse(new File(root, name).exists());

        // The screen shows the first address and copies them all.
        WebServerActivity activity = screen.get();
        TextView address = activity.findViewById(R.id.ip_info);
        TestSupport.idleUntil("address", () -> address.getText().length() > 0, 5000);
        // When no address is found, the screen shows the empty text, and the copy checks are
        // skipped.
        if (!address.getText().toString().equals(activity.getString(R.string.wifi_transfer_address_empty))) {
            assertTrue(address.getText().toString().matches("http://[0-9.]+:3000"));
            activity.findViewById(R.id.copy_action).performClick();
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clipboard holds all addresses, so it starts with the first one, which the screen
            // shows.
            assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(address.getText().toString()));
            assertEquals(activity.getString(R.string.tips_pasteboard_copy), ShadowToast.getTextOfLatestToast());
        }

        // Leaving the screen stops the service.
        screen.destroy();
        // Destroying the screen sends a stop request, which the test delivers with start id 2; the
        // service must stop itself.
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Lets the service finish shutting down, after which a plain socket connect must be
        // refused.
        TestSupport.idleFor(300);
        try (Socket closed = new Socket("127.0.0.1", 3000)) {
            fail("the web service still listens");
        } catch (java.net.ConnectException expected) {
        }
    }
}
