/*
 * Makes one outgoing TCP connection at a time on a worker thread and reports the result through
 * ConnectCallback. A generation counter, bumped by every connect, disconnect and reset, tags each
 * attempt. An attempt whose generation is no longer current closes its socket silently, so only
 * the latest request can call back. The socket field holds the attempt in progress, so disconnect
 * and reset can close it and unblock a pending connect.
 */
package com.torvenex.mfiles.core;

import java.net.InetSocketAddress;
import java.net.Socket;

public final class SocketConnector {
    private final ConnectCallback callback;
    private Socket socket = null;
    private boolean connecting = false;
    private int generation = 0;

    interface ConnectCallback {
        void onConnected(Socket socket);

        void onConnectFailed();

        void onDisconnected();
    }

    SocketConnector(ConnectCallback callback) {
        this.callback = callback;
    }

    /**
     * State is cleared under the lock; closing and the onDisconnected callback then run on a new
     * thread.
     */
    public void disconnect() {
        final Socket oldSocket;
        synchronized (this) {
            generation++;
            connecting = false;
            oldSocket = socket;
            socket = null;
        }
        new Thread(new Runnable() {
            public void run() {
                closeSocket(oldSocket);
                try {
                    if (callback != null) {
                        callback.onDisconnected();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public synchronized void connect(final String host, final int port) {
        // A second request while one is pending is ignored, not queued; reset or disconnect clears
        // the flag.
        if (connecting) {
            return;
        }
        connecting = true;
        final int gen = ++generation;
        new Thread(new Runnable() {
            public void run() {
                Socket connectingSocket = new Socket();
                boolean shouldNotify = false;
                try {
                    // A later connect, disconnect or reset bumps the generation; a stale attempt only closes its socket.
                    synchronized (SocketConnector.this) {
                        if (gen != generation) {
                            closeSocket(connectingSocket);
                            return;
                        }
                        socket = connectingSocket;
                    }
                    // Waits at most 1000 ms; a refused, unreachable or timed-out host lands in the
                    // catch.
                    connectingSocket.connect(new InetSocketAddress(host, port), 1000);
                    synchronized (SocketConnector.this) {
                        if (gen != generation) {
                            closeSocket(connectingSocket);
                            return;
                        }
                        connecting = false;
                    }
                    if (callback != null) {
                        callback.onConnected(connectingSocket);
                    }
                } catch (Exception e) {
                    closeSocket(connectingSocket);
                    e.printStackTrace();
                    // Only the current attempt clears state and reports failure; a socket closed
                    // by disconnect or reset also throws here but stays silent.
                    synchronized (SocketConnector.this) {
                        if (gen == generation) {
                            socket = null;
                            connecting = false;
                            shouldNotify = true;
                        }
                    }
                    if (shouldNotify && callback != null) {
                        callback.onConnectFailed();
                    }
                }
            }
        }, "mfiles-host-connect").start();
    }

    private static void closeSocket(Socket s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike disconnect, this closes the socket on the calling thread and sends no callback.
     */
    synchronized void reset() {
        generation++;
        connecting = false;
        closeSocket(socket);
        socket = null;
    }
}
