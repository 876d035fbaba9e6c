/*
 * Drives a send through its states and checks that the progress list and the floating status
 * button on the hosts screen follow it. Both are empty or hidden while idle, show a preparing row
 * once a send begins, show an uploading row with the name and byte counts after a transfer
 * broadcast, and go empty and hidden again once the state is reset. The test also checks that a
 * tap on the button opens the progress screen and that a drag far off screen stores a clamped
 * position of zero.
 */
package com.torvenex.mfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvenex.mfiles.activity.HostsActivity;
import com.torvenex.mfiles.activity.ProgressActivity;
import com.torvenex.mfiles.base.AppSettings;
import com.torvenex.mfiles.core.TransferManager;
import com.torvenex.mfiles.core.TransferStats;
import com.torvenex.mfiles.widget.TransferStatusButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import peer.Peer;

/** The progress screen and the floating status button. */
@RunWith(RobolectricTestRunner.class)
public class ProgressTest {
    private static final int PORT = 9461;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Searches only the direct children of android.R.id.content, and fails the test if none of
     * them is a TransferStatusButton.
     */
    private static TransferStatusButton statusButton(HostsActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TransferStatusButton) {
                return (TransferStatusButton) content.getChildAt(i);
            }
        }
        throw new AssertionError("no status button");
    }

    /**
     * Builds a single-pointer event at (x, y) in the view's own coordinates, with the down time
     * and event time both set to now, and dispatches it straight to the view.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void progressRowsAndTheFloatingButtonFollowTheTransfer() throws Exception {
        TestSupport.localOnly();
        Peer peer = new Peer(tmp.newFolder());
        peer.listen(PORT);
        TestSupport.connectTo(peer, PORT);
        HostsActivity screen = Robolectric.buildActivity(HostsActivity.class).setup().get();
        TransferStatusButton button = statusButton(screen);
        // With no send begun, the button is still hidden after the looper has run for a while.
        TestSupport.idleFor(100);
        assertEquals(View.INVISIBLE, button.getVisibility());

        ProgressActivity progress = Robolectric.buildActivity(ProgressActivity.class).setup().get();
        ListView rows = progress.findViewById(R.id.listview);
        assertEquals(0, rows.getAdapter().getCount());

        // beginSend(3) alone, with no broadcast sent, is enough to produce one row in the
        // preparing state that counts three items and to make the button visible.
        TransferManager.getInstance().beginSend(3);
        TestSupport.idleFor(100);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(progress.getString(R.string.item_progress_preparing), ((TextView) row.findViewById(R.id.type_tv)).getText().toString());
        assertEquals("3 items", ((TextView) row.findViewById(R.id.items_tv)).getText().toString());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(progress.getString(R.string.transfer_status_preparing_desc), button.getContentDescription());

        TransferStats send = TransferManager.getInstance().getSendState();
        send.setTotalSize(4 * 1024 * 1024);
        send.status = "big.bin";
        send.updateTransferred(1024 * 1024);
        // The row and the button refresh only after this broadcast is handled. With 1 MB of 4 MB
        // transferred, the speed line shows 1.0 MB / 4.0 MB and the button reads out 25%.
        LocalBroadcastManager.getInstance(progress).sendBroadcast(new Intent("android.intent.action.TRANSFER_BROADCAST").putExtra("type", 11));
        TestSupport.idleFor(100);
        row = rows.getAdapter().getView(0, null, rows);
        assertEquals(progress.getString(R.string.item_progress_uploading), ((TextView) row.findViewById(R.id.type_tv)).getText().toString());
        assertEquals("big.bin", ((TextView) row.findViewById(R.id.title_tv)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.speed_tv)).getText().toString().contains("1.0 MB / 4.0 MB"));
        assertEquals("Transfer 25%, open transfers", button.getContentDescription());

        // A tap opens the progress screen; a drag moves the button and keeps its place.
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        // A down and an up at the same point, with no move between them, count as a tap and start
        // the progress screen from the hosts screen.
        touch(button, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(ProgressActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        // A move to (-2000, -3000) pushes the button far past the top-left edge, and the position
        // saved in the settings is clamped to (0, 0).
        touch(button, MotionEvent.ACTION_MOVE, -2000, -3000);
        touch(button, MotionEvent.ACTION_UP, -2000, -3000);
        assertEquals(0f, AppSettings.getInstance().getTransferButtonX(), 0.001);
        assertEquals(0f, AppSettings.getInstance().getTransferButtonY(), 0.001);

        // The end of the transfer clears both.
        send.reset();
        // After reset() and this broadcast, the list is empty and the button is hidden again.
        LocalBroadcastManager.getInstance(progress).sendBroadcast(new Intent("android.intent.action.TRANSFER_BROADCAST").putExtra("type", 5));
        TestSupport.idleFor(100);
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(View.INVISIBLE, button.getVisibility());
        // The app disconnects before the peer closes, the same order that PeerTest's teardown
        // uses.
        TestSupport.disconnect();
        peer.close();
    }
}
