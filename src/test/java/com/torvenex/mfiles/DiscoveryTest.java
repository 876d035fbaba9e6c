/*
 * Drives the app's discovery and link lifecycle end to end against a local Peer on PORT, with
 * Robolectric activities for the home and device screens. The single test runs in a fixed order.
 * It checks the app's periodic announcements on 8181, then announces a peer so the device list can
 * link to it, and confirms that linking closes both discovery and the 8080 server. Next it unlinks
 * while another socket holds 8080, so a later start must bind it. Finally it takes an incoming
 * link, reads one idle frame, and stays silent until the app drops the link, checking the card,
 * the notification and the device screen.
 */
package com.torvenex.mfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.GridView;

import com.torvenex.mfiles.activity.HostsActivity;
import com.torvenex.mfiles.activity.MainActivity;
import com.torvenex.mfiles.base.AppSettings;
import com.torvenex.mfiles.core.DiscoveryPacket;
import com.torvenex.mfiles.core.TransferManager;
import com.torvenex.mfiles.entity.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import peer.Peer;

/** Discovery and incoming links while unlinked, and the keep-alive. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * Port the Peer listens on and that announcements advertise; kept apart from the app's own
     * 8080 and 8181.
     */
    private static final int PORT = 9421;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sends one DiscoveryPacket naming a host at the given port to 8181 on loopback, from a fresh
     * socket closed right after the send; the poll below calls it every round, so a lost datagram
     * is simply sent again.
     */
    private static void announce(String name, int port) throws Exception {
        DiscoveryPacket packet = new DiscoveryPacket();
        packet.name = name;
        packet.port = port;
        byte[] data = packet.toBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 8181));
        }
    }

    /**
     * True only when a plain socket can take 8181 exclusively, which fails while the app still
     * holds its discovery socket; the probe is closed at once so it never keeps the port.
     */
    private static boolean canBind8181() {
        try (DatagramSocket socket = new DatagramSocket(8181)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The devices card's subtitle, as its content description (title, comma, subtitle) reads it. */
    private static String hostsCard(MainActivity main) {
        String spoken = main.findViewById(R.id.card_hosts).getContentDescription().toString();
        // Takes the text after the first fullwidth comma; with no comma indexOf gives -1 and the
        // whole description comes back.
        return spoken.substring(spoken.indexOf('\uff0c') + 1);
    }

    @Test
    public void discoversPeersAcceptsIncomingLinksAndDropsSilentOnes() throws Exception {
        TestSupport.localOnly();
        // Settings are fixed before any activity is built, so the screens read these values on
        // setup.
        AppSettings.getInstance().setPrivacyAgreed(true);
        AppSettings.getInstance().setLastUpdateCheckMs(System.currentTimeMillis());
        Peer peer = new Peer(tmp.newFolder());
        peer.listen(PORT);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HostsActivity hosts = Robolectric.buildActivity(HostsActivity.class).setup().get();
        GridView scanned = hosts.findViewById(R.id.lv_scan_host);

        // The app announces itself once a second, each time from the same socket.
        try (DatagramSocket listen = new DatagramSocket(null)) {
            // The socket is created unbound so address reuse can be switched on before bind, which
            // lets it share 8181 with other sockets that also allow reuse.
            listen.setReuseAddress(true);
            listen.bind(new InetSocketAddress(8181));
            // Each receive waits at most 3 s, so an app that stops announcing fails the test with
            // a timeout instead of hanging it.
            listen.setSoTimeout(3000);
            DatagramPacket first = new DatagramPacket(new byte[128], 128);
            DatagramPacket second = new DatagramPacket(new byte[128], 128);
            listen.receive(first);
            listen.receive(second);
            // Equal source ports show both announcements left from one socket, not a new socket
            // per send.
            assertEquals(first.getPort(), second.getPort());
        }

        // A peer's announcement lists it; tapping it links to it, which stops discovery and the server.
        TestSupport.idleUntil("scanned", () -> {
            try {
                announce("desk", PORT);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Rows are matched by Host name rather than position, since other hosts may be listed
            // too; the click passes no view and row id 0.
            for (int i = 0; i < scanned.getAdapter().getCount(); i++) {
                if ("desk".equals(((Host) scanned.getAdapter().getItem(i)).name)) {
                    scanned.performItemClick(null, i, 0);
                    return true;
                }
            }
            return false;
        }, 5000);
        TestSupport.idleUntil("linked", peer::isConnected, 5000);
        // Discovery counts as stopped only once 8181 can be bound exclusively.
        TestSupport.idleUntil("discovery stopped", DiscoveryTest::canBind8181, 3000);
        TestSupport.idleFor(300);
        // After a short idle for the server to close, a ConnectException on 8080 is the only
        // accepted outcome; any other IOException fails the test.
        try (Socket refused = new Socket("127.0.0.1", 8080)) {
            fail("the server still accepts while linked");
        } catch (java.net.ConnectException expected) {
        }

        // Unlinked again while another program holds 8080: the app's next start, once the port is
        // free, serves an incoming link on it.
        try (ServerSocket other = new ServerSocket()) {
            // Holding 8080 across the disconnect means a server the app restarts at that moment
            // cannot bind; the port is freed when this block closes the socket.
            other.setReuseAddress(true);
            other.bind(new InetSocketAddress(8080));
            TestSupport.disconnect();
            peer.close();
            TestSupport.idleFor(500);
        }
        // A new MainActivity start, after 8080 is free, is what must bring the server back.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idleFor(500);
        Socket incoming = null;
        long end = System.currentTimeMillis() + 5000;
        // Retries every 100 ms and rethrows the last ConnectException once 5 s have passed.
        while (incoming == null) {
            try {
                incoming = new Socket("127.0.0.1", 8080);
            } catch (java.net.ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                TestSupport.idleFor(100);
            }
        }
        TestSupport.idleUntil("incoming linked", () -> TransferManager.getInstance().isConnected(), 5000);
        // No host was picked: the home screen's devices card reads as connected.
        TestSupport.idleUntil("card linked", () -> hostsCard(main).equals(main.getString(R.string.tips_connected)), 2000);

        // Idle links get acks; a peer that stays silent for 10 s is dropped.
        DataInputStream input = new DataInputStream(incoming.getInputStream());
        // A 100 ms read timeout lets the loop keep idling the looper between attempts, for up to 8
        // s in all.
        incoming.setSoTimeout(100);
        byte[] frame = null;
        end = System.currentTimeMillis() + 8000;
        while (frame == null && System.currentTimeMillis() < end) {
            TestSupport.idleFor(100);
            try {
                // Frames are a four-byte big-endian length followed by that many bytes; a timeout
                // discards the attempt and the loop tries again.
                frame = new byte[input.readInt()];
                input.readFully(frame);
            } catch (java.net.SocketTimeoutException e) {
                frame = null;
            }
        }
        // Only the second byte of the first frame is checked, and nothing is ever written back, so
        // the peer stays silent from here on.
        assertEquals(6, frame[1]);
        // The 15 s limit leaves room past the 10 s silence rule plus the polling.
        TestSupport.idleUntil("dropped", () -> !TransferManager.getInstance().isConnected(), 15000);
        TestSupport.idleUntil("card unlinked", () -> hostsCard(main).equals(main.getString(R.string.home_hosts_desc)), 2000);
        // The home screen is up, so the tip is a notification.
        TestSupport.idleUntil("tip", () -> RuntimeEnvironment.getApplication().getString(R.string.tips_disconnected)
                .equals(TestSupport.latestNotificationText()), 2000);
        incoming.close();
        // The device screen opened at the start must be closing once the link is dropped.
        assertTrue(hosts.isFinishing());
    }
}
