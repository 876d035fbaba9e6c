/*
 * Moves files, folders, text and clipboard contents between the app and a peer listening on
 * loopback, driving real screens and TransferManager and then comparing bytes on both sides. peer,
 * peerDir and tmp are inherited from PeerTest, and port() supplies this class's port. write
 * creates files with repeatable random content, and position finds a list row by its shown name so
 * the tests can click it. Each step waits with TestSupport.idleUntil, because socket and disk work
 * runs on other threads.
 */
package com.torvenex.mfiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvenex.mfiles.activity.FilesActivity;
import com.torvenex.mfiles.activity.MainActivity;
import com.torvenex.mfiles.activity.PickFilesActivity;
import com.torvenex.mfiles.base.AppSettings;
import com.torvenex.mfiles.core.FileChunk;
import com.torvenex.mfiles.core.FinishPacket;
import com.torvenex.mfiles.core.TransferManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import app.media.FileUtils;

/** Sending and receiving files and folders, text and the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends PeerTest {
    private static final int PORT = 9411;

    @Override
    protected int port() {
        return PORT;
    }

    /**
     * Seeding Random with the size makes a given size always yield the same bytes, and the
     * returned array is what callers compare against. Missing parent folders are created, and size
     * 0 writes an empty file.
     */
    static byte[] write(File file, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return data;
    }

    /**
     * Builds each row view through the adapter to read its name. Throwing AssertionError makes a
     * missing row fail the test.
     */
    static int position(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView nameView = adapter.getView(i, null, list).findViewById(R.id.name_tv);
            if (name.equals(nameView.getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void picksAndSendsFilesAndFolders() throws Exception {
        File send = new File(Environment.getExternalStorageDirectory(), "send");
        // A file over a megabyte with an uneven size, an empty file, and a file two folders deep
        // cover large, zero-length and nested sends.
        byte[] big = write(new File(send, "big.bin"), 1024 * 1024 + 4321);
        write(new File(send, "empty.txt"), 0);
        byte[] nested = write(new File(send, "dir/sub/a.txt"), 10);

        // Not linked yet: the send waits, and the tip says to connect.
        TransferManager.getInstance().sendFiles(Collections.singletonList(new File(send, "empty.txt").getAbsolutePath()), true);
        TestSupport.idleUntil("need connect tip", () -> text(R.string.tips_need_connect).equals(ShadowToast.getTextOfLatestToast()), 2000);
        // Linking now releases the queued send, which is the peer's first finished transfer.
        TestSupport.connectTo(peer, PORT);
        TestSupport.idleUntil("queued send", () -> peer.transfersDone == 1, 10000);
        assertTrue(new File(peerDir, "empty.txt").exists());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The send card starts the picker for a result, which Robolectric only records. So the
        // test builds PickFilesActivity from the recorded intent and later hands its result back
        // by hand.
        main.findViewById(R.id.card_send_files).performClick();
        Intent pickIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        PickFilesActivity pick = Robolectric.buildActivity(PickFilesActivity.class, pickIntent).setup().get();
        ListView list = pick.findViewById(R.id.list_view);
        // Opens the send folder, whose three rows are big.bin, empty.txt and dir.
        list.performItemClick(null, position(list, "send"), 0);
        assertEquals(3, list.getAdapter().getCount());
        // Long-presses row 0 before select-all and confirm, following the user's path; the view
        // and id passed are null and 0.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        pick.findViewById(R.id.select_all_btn).performClick();
        pick.findViewById(R.id.confirm_btn).performClick();
        assertTrue(pick.isFinishing());
        // Delivering the picker's result to MainActivity starts sending all three entries, and
        // this send is the peer's second finished transfer.
        shadowOf(main).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());

        TestSupport.idleUntil("sent", () -> peer.transfersDone == 2, 20000);
        assertArrayEquals(big, Files.readAllBytes(new File(peerDir, "big.bin").toPath()));
        assertEquals(0, new File(peerDir, "empty.txt").length());
        assertArrayEquals(nested, Files.readAllBytes(new File(peerDir, "dir/sub/a.txt").toPath()));
        assertFalse(TransferManager.getInstance().getSendState().isActive());
    }

    @Test
    public void receivesIntoTheInboxAndRefusesNamesLeavingIt() throws Exception {
        File inbox = new File(FileUtils.getInboxPath());
        // The inbox screen opens empty and stays open, so its final row count shows it reloaded
        // after the transfer.
        FilesActivity inboxScreen = Robolectric.buildActivity(FilesActivity.class,
                new Intent().putExtra("inboxFlag", true)).setup().get();
        ListView list = inboxScreen.findViewById(R.id.list_view);
        assertEquals(0, list.getAdapter().getCount());
        TestSupport.connectTo(peer, PORT);

        byte[] big = write(new File(tmp.getRoot(), "out/big.bin"), 1024 * 1024 + 7);
        byte[] nested = write(new File(tmp.getRoot(), "out/folder/sub/b.txt"), 99);
        peer.sendFile(new File(tmp.getRoot(), "out/big.bin"));
        peer.sendFile(new File(tmp.getRoot(), "out/folder"));
        // A raw chunk whose name climbs out of the inbox. The finish packet written after it
        // closes the transfer.
        FileChunk escape = new FileChunk();
        escape.name = "../escape.txt";
        escape.totalSize = 1;
        escape.data = new byte[]{1};
        peer.write(escape.toBytes());
        peer.write(new FinishPacket().toBytes());

        // Waits for all 99 bytes rather than for the file to exist, since a file can exist before
        // its bytes are all written.
        TestSupport.idleUntil("received", () -> new File(inbox, "folder/sub/b.txt").length() == 99, 20000);
        assertArrayEquals(big, Files.readAllBytes(new File(inbox, "big.bin").toPath()));
        assertArrayEquals(nested, Files.readAllBytes(new File(inbox, "folder/sub/b.txt").toPath()));
        // Gives the app time to handle the escaping chunk, then checks nothing was written beside
        // the inbox.
        TestSupport.idleFor(300);
        assertFalse(new File(inbox.getParentFile(), "escape.txt").exists());
        // The inbox screen reloads when a transfer ends.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(text(R.string.tips_transfer_finished), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageGoesToTheAlbumWhenSaveToAlbumIsOn() throws Exception {
        // With save-to-album on, a .jpg must land under Pictures/mfiles, and the inbox must stay
        // empty.
        AppSettings.getInstance().setSaveToAlbum(true);
        TestSupport.connectTo(peer, PORT);
        byte[] photo = write(new File(tmp.getRoot(), "photo.jpg"), 2048);
        peer.sendFile(new File(tmp.getRoot(), "photo.jpg"));
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "mfiles/photo.jpg");
        TestSupport.idleUntil("album", album::exists, 10000);
        assertArrayEquals(photo, Files.readAllBytes(album.toPath()));
        assertEquals(Collections.emptyList(), Arrays.asList(new File(FileUtils.getInboxPath()).list()));
    }

    @Test
    public void textAndClipboardBothWays() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        TestSupport.connectTo(peer, PORT);
        TransferManager.getInstance().sendText("hello peer");
        TestSupport.idleUntil("text sent", () -> peer.texts.contains("hello peer"), 5000);

        // Text from the peer lands on the clipboard and shows the saved tip.
        peer.sendText("from peer");
        TestSupport.idleUntil("clipboard", () -> clipboard.hasPrimaryClip()
                && "from peer".contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()), 5000);
        assertEquals(text(R.string.tips_pasteboard_saved), ShadowToast.getTextOfLatestToast());
        // The text that just came from the peer is not echoed back.
        TransferManager.getInstance().sendClipboard();
        // An echo that never happens cannot be waited for, so the test idles a fixed 1.5 s and
        // then checks the peer still holds only one text.
        TestSupport.idleFor(1500);
        assertEquals(1, peer.texts.size());

        clipboard.clearPrimaryClip();
        // With an empty clipboard, nothing is sent and the empty tip shows.
        TransferManager.getInstance().sendClipboard();
        TestSupport.idleUntil("empty tip", () -> text(R.string.tips_pasteboard_empty).equals(ShadowToast.getTextOfLatestToast()), 2000);

        // With "sync clipboard" on, the clipboard goes when the app comes to the front.
        AppSettings.getInstance().setSyncPasteboard(true);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "copied here"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Window focus is the trigger for sending, so the test calls the focus callback directly
        // after building the activity.
        main.onWindowFocusChanged(true);
        TestSupport.idleUntil("clipboard sent", () -> peer.texts.contains("copied here"), 5000);

        // The home card sends the clipboard too.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "card"));
        main.findViewById(R.id.card_send_clip).performClick();
        TestSupport.idleUntil("card sent", () -> peer.texts.contains("card"), 5000);
    }
}
