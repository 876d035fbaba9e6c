/*
 * Checks three ways of sending from outside the main screen: shares handed to the progress screen,
 * a share made with no host, and media chosen in the gallery picker. Shared files, text and
 * multiple files reach the peer once all-files access is granted. A share made after disconnecting
 * first links back to the last host. Gallery picks read their files through a content provider
 * registered under the media authority that lists three files, and only the picked ones reach the
 * peer.
 */
package com.torvenex.mfiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.torvenex.mfiles.activity.HostsActivity;
import com.torvenex.mfiles.activity.MainActivity;
import com.torvenex.mfiles.activity.ProgressActivity;
import com.torvenex.mfiles.core.TransferManager;
import com.zhihu.matisse.ui.PickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import app.media.MediaLoader;

/** Shares from other apps, and media from the gallery. */
@RunWith(RobolectricTestRunner.class)
public class ShareMediaTest extends PeerTest {
    /**
     * The port this class's peer listens on, handed to PeerTest through port().
     */
    private static final int PORT = 9441;

    /** The media store: three items (two images, a video) backed by files. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The folder that holds the three files. It is static, so every provider instance shares
         * it, and the gallery test sets it before the provider is registered.
         */
        static File dir;
        /**
         * Row i gets id i+1, so one.jpg is 1, two.mp4 is 2 and three.png is 3.
         */
        static final String[] NAMES = {"one.jpg", "two.mp4", "three.png"};

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only names ending in mp4 are reported as video/mp4. Everything else, the png
            // included, is reported as image/jpeg, and each size is read from the file on disk at
            // query time.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "mime_type", "_display_name", "_size"});
            for (int i = 0; i < NAMES.length; i++) {
                long id = i + 1;
                // A URI with fewer than four path segments lists every file. A longer one lists
                // only the file whose id equals the last segment.
                if (uri.getPathSegments().size() < 4 || uri.getLastPathSegment().equals(String.valueOf(id))) {
                    cursor.addRow(new Object[]{id, NAMES[i].endsWith("mp4") ? "video/mp4" : "image/jpeg", NAMES[i], new File(dir, NAMES[i]).length()});
                }
            }
            return cursor;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The last path segment is the id, so id 3 opens NAMES[2], three.png. A segment that
            // is not a number throws NumberFormatException.
            File file = new File(dir, NAMES[Integer.parseInt(uri.getLastPathSegment()) - 1]);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Override
    protected int port() {
        return PORT;
    }

    /**
     * Writes a file of the given size in external storage and returns its content URI from the
     * app's FileProvider, the form in which another app would hand a file over.
     */
    private static Uri shared(String name, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        TransferTest.write(file, size);
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.torvenex.mfiles.provider", file);
    }

    /**
     * Sets the all-files-access app op for this app's uid and package, which is how the tests
     * switch that grant off and on.
     */
    private static void storageAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    @Test
    public void sharesAreSentAfterStorageAccessAndTheLink() throws Exception {
        // Access starts out denied, so the share first opens the all-files access page for a
        // result.
        storageAccess(AppOpsManager.MODE_IGNORED);
        TestSupport.connectTo(peer, PORT);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared("a.jpg", 3000));
        ActivityController<ProgressActivity> controller = Robolectric.buildActivity(ProgressActivity.class, send).setup();
        ProgressActivity progress = controller.get();
        Intent ask = shadowOf(progress).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, ask.getAction());
        storageAccess(AppOpsManager.MODE_ALLOWED);
        // The settings page reports no OK, whatever the user chose there.
        shadowOf(progress).receiveResult(ask, Activity.RESULT_CANCELED, null);
        // Waits until all 3000 bytes are on the peer.
        TestSupport.idleUntil("shared file", () -> new File(peerDir, "a.jpg").length() == 3000, 10000);

        // Plain text arrives as clip data and is delivered to the already running screen through
        // newIntent. It reaches the peer as a text, not as a file.
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain");
        text.setClipData(ClipData.newPlainText("", "shared words"));
        controller.newIntent(text);
        TestSupport.idleUntil("shared text", () -> peer.texts.contains("shared words"), 5000);

        Intent many = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(shared("b.txt", 5), shared("c.txt", 6))));
        controller.newIntent(many);
        // Both streams of the ACTION_SEND_MULTIPLE share arrive, each with its own size.
        TestSupport.idleUntil("shared files", () -> new File(peerDir, "c.txt").length() == 6 && new File(peerDir, "b.txt").length() == 5, 10000);

        // Unlinked: the share links to the last host first, then goes.
        TestSupport.disconnect();
        // ACTION_VIEW with a data URI is handled as a share as well.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(shared("d.txt", 7), "text/plain");
        controller.newIntent(view);
        TestSupport.idleUntil("viewed file", () -> new File(peerDir, "d.txt").length() == 7, 10000);
    }

    @Test
    public void shareWithNoHostAsksToConnect() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ActivityController<ProgressActivity> controller = Robolectric.buildActivity(ProgressActivity.class, send).setup();
        // With no host linked, a text share shows the connect tip and opens the hosts screen.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tips_need_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(HostsActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        controller.destroy();
    }

    /**
     * True once the cell at that position shows a bitmap. A cell that has not been laid out yet
     * counts as false.
     */
    private static boolean thumbnail(GridView grid, int position) {
        ImageView cell = (ImageView) grid.getChildAt(position);
        return cell != null && cell.getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void pickedMediaIsSentAndAnEmptySelectionCancels() throws Exception {
        // The provider reads this folder, so it must be set before the provider is registered and
        // queried.
        MediaStoreProvider.dir = tmp.newFolder();
        byte[] one = TransferTest.write(new File(MediaStoreProvider.dir, "one.jpg"), 100);
        TransferTest.write(new File(MediaStoreProvider.dir, "two.mp4"), 200);
        byte[] three = TransferTest.write(new File(MediaStoreProvider.dir, "three.png"), 300);
        // Registers the provider under the media authority, so that the picker's grid can list the
        // three files.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        TestSupport.connectTo(peer, PORT);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.card_send_media).performClick();
        Intent pickIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, pickIntent).setup().get();
        GridView grid = (GridView) ((android.view.ViewGroup) picker.findViewById(android.R.id.button1).getParent()).getChildAt(1);
        assertEquals(3, grid.getAdapter().getCount());
        // Each image's cell shows its thumbnail, loaded through GlideImageEngine.
        TestSupport.idleUntil("thumbnails", () -> thumbnail(grid, 0) && thumbnail(grid, 2), 5000);
        // Picks positions 0 and 2, with ids 1 and 3, which are one.jpg and three.png, and then
        // confirms with button1.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 1);
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 3);
        picker.findViewById(android.R.id.button1).performClick();
        // The picker's result intent is handed back to the main screen as an OK result for the
        // pick request.
        shadowOf(main).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // Waits for the last file and one finished transfer, then compares the contents. two.mp4
        // was not picked and must not arrive.
        TestSupport.idleUntil("media sent", () -> new File(peerDir, "three.png").length() == 300 && peer.transfersDone == 1, 10000);
        assertArrayEquals(one, Files.readAllBytes(new File(peerDir, "one.jpg").toPath()));
        assertArrayEquals(three, Files.readAllBytes(new File(peerDir, "three.png").toPath()));
        assertFalse(new File(peerDir, "two.mp4").exists());

        // Excluding all three ids with a count of 2 leaves nothing to send. The send state goes
        // inactive, and after half a second the peer still counts only one finished transfer.
        Intent everythingExcluded = new Intent().putExtra("extra_result_excluded_ids", new long[]{1, 2, 3})
                .putExtra("extra_result_selection_count", 2);
        MediaLoader.loadAllSelection(main, everythingExcluded);
        TestSupport.idleUntil("cancelled", () -> !TransferManager.getInstance().getSendState().isActive(), 5000);
        TestSupport.idleFor(500);
        assertEquals(1, peer.transfersDone);
    }
}
