/*
 * Robolectric tests that drive HostsActivity through its views and dialogs and check
 * TransferManager's link against a local Peer listening on PORT. Each test starts from
 * TestSupport.localOnly and a fresh peer. tearDown disconnects and waits before closing the peer,
 * so no link carries into the next test. Saved hosts are checked both through AppSettings and in
 * the "App" shared preferences, and the history lists the newest host first.
 */
package com.torvenex.mfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.torvenex.mfiles.activity.HostsActivity;
import com.torvenex.mfiles.base.AppSettings;
import com.torvenex.mfiles.core.TransferManager;
import com.torvenex.mfiles.entity.Host;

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

import peer.Peer;

/** Connecting by typed address, and the host history. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * The second peer in the switching test listens on PORT + 2.
     */
    private static final int PORT = 9401;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        TestSupport.localOnly();
        peer = new Peer(tmp.newFolder());
        peer.listen(PORT);
    }

    @After
    public void tearDown() throws Exception {
        TransferManager.getInstance().disconnect();
        TestSupport.idleUntil("disconnect", () -> !TransferManager.getInstance().isConnected(), 5000);
        peer.close();
    }

    /**
     * Opens the manual input dialog, types text and confirms, as a user would.
     */
    private static void typeAddress(HostsActivity hosts, String text) {
        hosts.findViewById(R.id.manual_input).performClick();
        // The dialog just opened by the click is the latest one.
        Dialog dialog = TestSupport.latestDialog();
        ((EditText) dialog.findViewById(R.id.tv_content)).setText(text);
        dialog.findViewById(R.id.tv_confirm).performClick();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void typedAddressConnectsIsSavedFirstAndDisconnects() {
        HostsActivity hosts = Robolectric.buildActivity(HostsActivity.class).setup().get();
        // Text that isn't an address, and an address with no test peer behind it, must neither
        // link nor be saved. The short idle lets any attempt finish.
        typeAddress(hosts, "abc");
        typeAddress(hosts, "127.0.0.1:80");
        TestSupport.idleFor(300);
        assertFalse(TransferManager.getInstance().isConnected());
        assertTrue(AppSettings.getInstance().getSavedHosts().isEmpty());
        typeAddress(hosts, "127.0.0.1:port");
        // A port that isn't a number is rejected, and the input prompt is shown as a toast.
        assertEquals(text(R.string.alert_title_input_id), ShadowToast.getTextOfLatestToast());

        typeAddress(hosts, "127.0.0.1:" + PORT);
        // Both ends must see the link, and the tip can lag behind it, hence two separate waits.
        TestSupport.idleUntil("connected", () -> TransferManager.getInstance().isConnected() && peer.isConnected(), 5000);
        TestSupport.idleUntil("connected tip", () -> text(R.string.tips_connected).equals(ShadowToast.getTextOfLatestToast()), 2000);
        // A successful link closes the hosts screen and stores the host first, both in the list
        // and in the persisted JSON.
        assertTrue(hosts.isFinishing());
        Host saved = AppSettings.getInstance().getSavedHosts().get(0);
        assertEquals("127.0.0.1", saved.ip);
        assertEquals(PORT, saved.port);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("App", 0)
                .getString("SavedHosts", "").contains("\"port\":" + PORT));

        // A fresh screen shows the disconnect button only while linked. After it is tapped, the
        // tip appears and the button hides.
        HostsActivity again = Robolectric.buildActivity(HostsActivity.class).setup().get();
        View disconnect = again.findViewById(R.id.disconnect_button);
        assertEquals(View.VISIBLE, disconnect.getVisibility());
        disconnect.performClick();
        TestSupport.idleUntil("disconnected", () -> !TransferManager.getInstance().isConnected(), 5000);
        TestSupport.idleUntil("disconnected tip", () -> text(R.string.tips_disconnected).equals(ShadowToast.getTextOfLatestToast()), 2000);
        assertEquals(View.GONE, disconnect.getVisibility());
    }

    @Test
    public void switchingToAnotherDeviceAndBackEndsLinkedToTheNewOne() throws Exception {
        Peer other = new Peer(tmp.newFolder());
        other.listen(PORT + 2);
        try {
            TestSupport.connectTo(peer, PORT);
            typeAddress(Robolectric.buildActivity(HostsActivity.class).setup().get(), "127.0.0.1:" + (PORT + 2));
            // The switch must drop the old peer. The extra second checks that the link stays on
            // the new peer rather than returning.
            TestSupport.idleUntil("switched", () -> other.isConnected() && !peer.isConnected(), 5000);
            TestSupport.idleFor(1000);
            assertTrue(TransferManager.getInstance().isConnected() && other.isConnected());
            assertEquals(PORT + 2, AppSettings.getInstance().getSavedHosts().get(0).port);

            GridView list = Robolectric.buildActivity(HostsActivity.class).setup().get().findViewById(R.id.listview);
            // The newest host heads the history, so position 1 is now the first peer, and tapping
            // it switches back.
            list.performItemClick(null, 1, 1);
            TestSupport.idleUntil("switched back", () -> peer.isConnected() && !other.isConnected(), 5000);
            TestSupport.idleFor(1000);
            assertTrue(TransferManager.getInstance().isConnected() && peer.isConnected());
            // Switching back moves the first peer to the head again.
            assertEquals(PORT, AppSettings.getInstance().getSavedHosts().get(0).port);
        } finally {
            other.close();
        }
    }

    @Test
    public void historyTapConnectsLongPressDeletesClearEmpties() {
        Host other = new Host();
        other.ip = "127.0.0.1";
        other.name = "other";
        other.port = 9402;
        Host peerHost = new Host();
        peerHost.ip = "127.0.0.1";
        peerHost.name = "peer";
        peerHost.port = PORT;
        // Selecting peerHost last puts it first, so position 0 is the peer on PORT and position 1
        // is other.
        AppSettings.getInstance().selectHost(other);
        AppSettings.getInstance().selectHost(peerHost);

        HostsActivity hosts = Robolectric.buildActivity(HostsActivity.class).setup().get();
        GridView list = hosts.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        TestSupport.idleUntil("connected", () -> TransferManager.getInstance().isConnected() && peer.isConnected(), 5000);

        // A long press on other asks for confirmation. Cancel keeps both entries; confirm removes
        // it, leaving only peer.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        TestSupport.latestDialog().findViewById(R.id.tv_cancel).performClick();
        assertEquals(2, list.getAdapter().getCount());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        TestSupport.latestDialog().findViewById(R.id.tv_confirm).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("peer", ((Host) list.getAdapter().getItem(0)).name);

        // Clearing empties the list, shows the empty hint and persists an empty JSON array.
        hosts.findViewById(R.id.clear_history).performClick();
        TestSupport.latestDialog().findViewById(R.id.tv_confirm).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, hosts.findViewById(R.id.history_empty).getVisibility());
        assertEquals("[]", RuntimeEnvironment.getApplication().getSharedPreferences("App", 0).getString("SavedHosts", ""));
    }
}
