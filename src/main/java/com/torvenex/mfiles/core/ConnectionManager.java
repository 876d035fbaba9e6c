/*
 * Keeps at most one TCP link to a peer. The link comes either from connecting out through
 * SocketConnector, to one host or by walking a filtered host list, or from accepting through
 * SocketServer, and the first socket to arrive becomes the link. While unlinked, UDP discovery and
 * the server run; once linked both stop, and they restart when the link is lost. Progress is
 * reported as local broadcasts carrying an int type. A 2 s timer posts type 9 ticks, which the
 * receiver registered in the constructor turns into stale and timeout checks, so code doing I/O on
 * the streams must call the touch methods to keep the link alive.
 */
package com.torvenex.mfiles.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvenex.mfiles.base.IFApplication;
import com.torvenex.mfiles.entity.Host;

import app.media.DebugLog;
import app.media.NetUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionManager {
    private Socket socket = null;
    private BufferedInputStream input = null;
    private BufferedOutputStream output = null;
    private boolean connected = false;
    private Host currentHost = null;
    private final ArrayList<Host> hosts = new ArrayList<>();
    private final UdpDiscovery discovery = new UdpDiscovery();
    /**
     * Index into hosts of the host being tried; -1 before the first try, because tryNextHost
     * increments before reading.
     */
    private int hostIndex = -1;
    /**
     * True only while connectToHosts is walking the list, so a failed single connectTo never
     * advances to another host.
     */
    private boolean searching = false;
    private Timer keepAliveTimer = null;
    /**
     * Millisecond timestamps set by the touch methods and by setConnected; each keep-alive tick
     * compares them against now.
     */
    private long lastReceiveTime = 0;
    private long lastSendTime = 0;
    private long lastKeepAliveTime = 0;
    private final ConnectionListener listener;

    interface ConnectionListener {
        void onConnected();

        void onDisconnected();

        void onStale();
    }

    // On each keep-alive tick: disconnect after 10 s without data or keep-alive, notify the listener after 3 s without sending.
    private final BroadcastReceiver keepAliveReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            boolean isDisconnected = false;
            // Every event on the shared action reaches this receiver, including the manager's own
            // connect reports; only type 9 ticks are checked. Both gaps must reach 10 s: data
            // received 12 s ago but a keep-alive 4 s ago keeps the link.
            if (intent.getExtras().getInt("type") == 9) {
                long now = System.currentTimeMillis();
                // Math.abs makes a clock moved backwards count as elapsed time too.
                if (Math.abs(now - lastReceiveTime) >= 10000
                        && Math.abs(now - lastKeepAliveTime) >= 10000) {
                    isDisconnected = true;
                }

                DebugLog.debug("Keep Fired.");
                if (isDisconnected) {
                    DebugLog.debug("Keep Failed to Disconnect.");
                    disconnect();
                }

                // Checked on every tick, so with nothing sent the listener hears onStale every 2 s
                // until touchSendTime is called.
                if (Math.abs(now - lastSendTime) >= 3000 && listener != null) {
                    listener.onStale();
                }

            }

        }
    };
    /**
     * Outgoing attempts report here; a connected socket takes the same path as an accepted one,
     * and a failure moves the host list on.
     */
    private final SocketConnector hostConnector = new SocketConnector(new SocketConnector.ConnectCallback() {
        public void onConnected(Socket socket) {
            onSocketAccepted(socket);
        }

        public void onConnectFailed() {
            ConnectionManager.this.onConnectFailed();
        }

        public void onDisconnected() {
        }
    });
    /**
     * Inbound peers on the listening port take the same route as outgoing connects.
     */
    private final SocketServer server = new SocketServer(new SocketServer.AcceptCallback() {
        public void onAccepted(Socket socket) {
            onSocketAccepted(socket);
        }
    });

    /**
     * Registers the keep-alive receiver at once, so ticks are heard as soon as a link starts the
     * timer.
     */
    ConnectionManager(ConnectionListener listener) {
        this.listener = listener;
        this.registerReceiver();
    }

    private void resetSearch() {
        clearHostList();
    }

    /**
     * Advances to the next host and starts an attempt, whose result comes back through
     * onConnectFailed or onSocketAccepted; past the end of the list it only clears the search
     * state.
     */
    private void tryNextHost() {
        hostIndex++;
        if (hostIndex >= hosts.size()) {
            clearHostList();
            return;
        }
        Host host = hosts.get(hostIndex);
        currentHost = host;
        hostConnector.connect(host.ip, host.port);
    }

    private void clearHostList() {
        searching = false;
        hostIndex = -1;
        hosts.clear();
    }

    private synchronized void onConnectFailed() {
        // With three hosts, a failure at index 0 tries index 1, while a failure at index 2 finds 3
        // < 3 false, ends the search and broadcasts event 6; a connectTo attempt, with searching
        // false, goes straight to event 6.
        if (searching && hostIndex + 1 < hosts.size()) {
            tryNextHost();
            return;
        }
        clearHostList();
        currentHost = null;
        broadcastEvent(6);
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.TRANSFER_BROADCAST");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(IFApplication.getInstance());
        broadcastManager.registerReceiver(keepAliveReceiver, filter);
    }

    /**
     * Cancels any running timer first, so only one exists; the first tick comes 2 s after the link
     * starts and then every 2 s, each posted from the Timer thread as event 9.
     */
    private synchronized void startKeepAlive() {
        stopKeepAlive();
        try {
            this.keepAliveTimer = new Timer();
            this.keepAliveTimer.schedule(new TimerTask() {
                public void run() {
                    broadcastEvent(9);
                }
            }, 2000, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void stopKeepAlive() {
        if (keepAliveTimer != null) {
            try {
                keepAliveTimer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                keepAliveTimer = null;
            }
        }
    }

    public synchronized void stopDiscovery() {
        discovery.stop();
    }

    public synchronized void stopServer() {
        this.server.stopAccepting();
    }

    public synchronized void touchReceiveTime() {
        this.lastReceiveTime = System.currentTimeMillis();
    }

    public synchronized void touchSendTime() {
        this.lastSendTime = System.currentTimeMillis();
    }

    public synchronized void touchKeepAliveTime() {
        this.lastKeepAliveTime = System.currentTimeMillis();
    }

    public synchronized String getConnectedHostName() {
        // Null unless a link is up and a host has been recorded for it.
        return this.isConnected() && this.currentHost != null ? this.currentHost.name : null;
    }

    public synchronized Host getCurrentHost() {
        return this.currentHost;
    }

    /**
     * The streams are null until a link is set up and again after disconnect, so callers must
     * check for null.
     */
    public synchronized BufferedInputStream getInput() {
        return this.input;
    }

    public synchronized BufferedOutputStream getOutput() {
        return this.output;
    }

    public synchronized void startDiscovery() {
        this.discovery.start();
    }

    public synchronized void startServer() {
        this.server.startAccepting();
    }

    // Drops invalid and duplicate hosts; hosts in the local subnet come first.
    private ArrayList<Host> filterHosts(List<Host> list) {
        ArrayList<Host> preferred = new ArrayList<>();
        ArrayList<Host> fallback = new ArrayList<>();
        // Duplicates are judged by Host's equals and hashCode, and the first copy in input order
        // is kept.
        HashSet<Host> seen = new HashSet<Host>();
        if (list == null) {
            return preferred;
        }
        for (Host host : list) {
            // Blank addresses and ports outside 1 to 65535 are dropped.
            if (host == null || host.ip == null || host.ip.length() == 0
                    || host.port <= 0 || host.port > 65535) {
                continue;
            }
            if (!seen.add(host)) {
                continue;
            }
            if (NetUtils.isInLocalSubnet(host.ip)) {
                preferred.add(host);
            } else {
                fallback.add(host);
            }
        }
        // Local-subnet hosts keep their input order and come before the rest, so the walk tries
        // them first; a null list yields an empty result.
        preferred.addAll(fallback);
        return preferred;
    }

    public synchronized void connectTo(Host host) {
        resetSearch();
        if (isConnected()) {
            // Already linked to this host means there is nothing to do; a different host means the
            // current link is dropped first.
            if (currentHost != null && currentHost.equals(host)) {
                return;
            }
            disconnect();
        }
        currentHost = host;
        hostConnector.connect(host.ip, host.port);
    }

    public synchronized boolean isConnected() {
        return this.connected;
    }

    /**
     * Runs only from setConnected on a real change. On success, discovery and the server stop
     * because a link exists; on loss they restart so a peer can be found again or can reach this
     * side.
     */
    private synchronized void onConnectResult(boolean connected) {
        if (connected) {
            resetSearch();
            broadcastEvent(2);
            DebugLog.debug("---->Connected success!");
            stopDiscovery();
            stopServer();
        } else {
            broadcastEvent(3);
            DebugLog.debug("Connected Failed!");
            startDiscovery();
            startServer();
        }

    }

    public synchronized void connectToHosts(List<Host> list) {
        ArrayList<Host> validHosts = filterHosts(list);
        // The reset comes after filtering but before the checks, so any earlier walk is dropped
        // whether or not a new one starts.
        resetSearch();
        if (validHosts.isEmpty()) {
            broadcastEvent(6);
            return;
        }

        // An existing link is kept and reported again as event 2 rather than replaced.
        if (this.isConnected()) {
            broadcastEvent(2);
            return;
        }

        // Bumps the connector's generation, so a pending attempt is discarded and its busy flag
        // cleared; without this, connect would be ignored while an earlier attempt runs.
        hostConnector.reset();
        hosts.addAll(validHosts);
        hostIndex = -1;
        searching = true;
        tryNextHost();
    }

    private void onSocketAccepted(final Socket socket) {
        // A link is kept already: the extra socket is closed, not left open.
        if (connected) {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        (new Thread(new Runnable() {
            public void run() {
                try {
                    ConnectionManager.this.socket = socket;
                    ConnectionManager.this.input = new BufferedInputStream(ConnectionManager.this.socket.getInputStream());
                    ConnectionManager.this.output = new BufferedOutputStream(ConnectionManager.this.socket.getOutputStream());
                    // Comes before listener.onConnected, so the streams and link state are in
                    // place when the listener reacts.
                    ConnectionManager.this.setConnected(true);
                    if (listener != null) {
                        listener.onConnected();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        })).start();
    }

    private synchronized void setConnected(boolean connected) {
        if (this.connected != connected) {
            this.connected = connected;
            if (connected) {
                // Timestamps are reset at link start; left at 0, the first tick would see a gap of
                // decades and disconnect at once.
                this.lastReceiveTime = System.currentTimeMillis();
                this.lastSendTime = System.currentTimeMillis();
                this.lastKeepAliveTime = this.lastReceiveTime;
                this.startKeepAlive();
            } else {
                this.currentHost = null;
                this.stopKeepAlive();
            }

            // Only a change of state reaches here, so repeated disconnect calls broadcast event 3
            // once.
            this.onConnectResult(connected);
        }
    }

    public synchronized void disconnect() {
        resetSearch();
        // Bumps the connector's generation, so an attempt still in flight closes its socket
        // instead of reporting.
        hostConnector.disconnect();
        // The link is let go of here, and only its own streams are closed below, so a link made next is not touched.
        final Socket socket = this.socket;
        final BufferedInputStream input = this.input;
        final BufferedOutputStream output = this.output;
        this.socket = null;
        this.input = null;
        this.output = null;
        setConnected(false);
        // Called on every disconnect, even when no link was up.
        if (listener != null) {
            listener.onDisconnected();
        }

        // Closing runs on its own thread, so a caller such as the keep-alive receiver on the main
        // thread does not wait on socket I/O.
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (socket != null) {
                        socket.close();
                    }

                    if (input != null) {
                        input.close();
                    }

                    if (output != null) {
                        output.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Local broadcasts stay inside the app process; keepAliveReceiver and any other receiver of
     * this action get each event.
     */
    private void broadcastEvent(int eventType) {
        Intent intent = new Intent("android.intent.action.TRANSFER_BROADCAST");
        intent.putExtra("type", eventType);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(IFApplication.getInstance());
        broadcastManager.sendBroadcast(intent);
    }
}
