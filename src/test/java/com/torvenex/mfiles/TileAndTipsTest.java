/*
 * Checks the quick settings tile against a local peer, and the text of each transfer status
 * message. The tile test first links once and disconnects, so a last host exists for the tile to
 * reconnect to. It then calls the tile service's listening and click callbacks directly and waits
 * for the tile state to follow the link. The tips test sends each status type as a local broadcast
 * twice, once with the app marked not running and once running. It reads the latest toast the
 * first time and the status notification the second.
 */
package com.torvenex.mfiles;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.service.quicksettings.Tile;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvenex.mfiles.base.IFApplication;
import com.torvenex.mfiles.core.TransferManager;
import com.torvenex.mfiles.core.TransferTileService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import peer.Peer;

/** The quick settings tile, and the status tips. */
@RunWith(RobolectricTestRunner.class)
public class TileAndTipsTest {
    /**
     * Loopback port for this class's peer, different from the port TransferTest uses.
     */
    private static final int PORT = 9451;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TestSupport.localOnly();
    }

    @Test
    public void tileFollowsTheLinkAndTogglesIt() throws Exception {
        Peer peer = new Peer(tmp.newFolder());
        peer.listen(PORT);
        // Linking and then dropping the link leaves a host selected but no connection.
        TestSupport.connectTo(peer, PORT);
        TestSupport.disconnect();

        TransferTileService tile = Robolectric.buildService(TransferTileService.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        // The click reconnects on background threads, hence the wait. The tile state is awaited
        // separately because it updates only after the link is up.
        tile.onClick();
        TestSupport.idleUntil("linked to the last host", () -> TransferManager.getInstance().isConnected() && peer.isConnected(), 5000);
        TestSupport.idleUntil("tile on", () -> tile.getQsTile().getState() == Tile.STATE_ACTIVE, 2000);
        // A second click drops the link, and the tile goes back to inactive.
        tile.onClick();
        TestSupport.idleUntil("tile off", () -> tile.getQsTile().getState() == Tile.STATE_INACTIVE, 5000);
        tile.onStopListening();
        peer.close();
    }

    @Test
    public void eachStatusTellsItsMessageAsToastOrNotification() {
        // Entry type-1 holds the expected text for broadcast type: for example, type 1 expects the
        // update description and type 8 the empty-clipboard tip.
        int[] messages = {R.string.alert_msg_update_desc, R.string.tips_connected, R.string.tips_disconnected,
                R.string.tips_pasteboard_saved, R.string.tips_transfer_finished, R.string.tips_connect_faild,
                R.string.tips_need_connect, R.string.tips_pasteboard_empty};
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        for (int type = 1; type <= 8; type++) {
            String expected = RuntimeEnvironment.getApplication().getString(messages[type - 1]);
            // Not running, the message must appear as a toast; running, it must appear as the
            // notification text.
            IFApplication.getInstance().setRunning(false);
            broadcasts.sendBroadcast(new Intent("android.intent.action.TRANSFER_BROADCAST").putExtra("type", type));
            // idleFor(0) drains the main looper once, so the local broadcast is delivered and
            // handled before the check.
            TestSupport.idleFor(0);
            assertEquals(expected, ShadowToast.getTextOfLatestToast());
            IFApplication.getInstance().setRunning(true);
            broadcasts.sendBroadcast(new Intent("android.intent.action.TRANSFER_BROADCAST").putExtra("type", type));
            TestSupport.idleFor(0);
            assertEquals(expected, TestSupport.latestNotificationText());
        }
        // Type 9 has no entry in the table, so no toast may follow. The reset zeroes the toast
        // count first, so an earlier toast cannot hide a new one.
        ShadowToast.reset();
        broadcasts.sendBroadcast(new Intent("android.intent.action.TRANSFER_BROADCAST").putExtra("type", 9));
        TestSupport.idleFor(0);
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
