/*
 * Listens for inbound TCP connections on port 8080 on a worker thread and hands each accepted
 * socket to AcceptCallback. The accepting flag and a starts counter mark the current run. Stopping
 * closes the server socket, which makes the blocked accept throw and ends the loop, and a run
 * whose number is no longer current leaves the shared fields alone.
 */
package com.torvenex.mfiles.core;

import app.media.DebugLog;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class SocketServer {
    private final AcceptCallback listener;
    private ServerSocket serverSocket = null;
    private volatile boolean accepting = false;
    private volatile int starts = 0;

    interface AcceptCallback {
        void onAccepted(Socket socket);
    }

    SocketServer(AcceptCallback listener) {
        this.listener = listener;
    }

    public synchronized void stopAccepting() {
        accepting = false;
        // Only the socket open now is closed, so one that a later start opens is not touched.
        final ServerSocket oldSocket = serverSocket;
        serverSocket = null;
        (new Thread(new Runnable() {
            public void run() {
                try {
                    if (oldSocket != null) {
                        oldSocket.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        })).start();
    }

    public synchronized void startAccepting() {
        if (accepting) {
            return;
        }
        accepting = true;
        // Numbers this run; a stop followed quickly by a start gives the new run a higher number,
        // so the old thread neither stores its socket nor clears the new state.
        final int start = ++starts;
        (new Thread(new Runnable() {
            public void run() {
                ServerSocket server = null;
                try {
                    server = new ServerSocket();
                    // Lets the port be bound again right after a previous run closed it.
                    server.setReuseAddress(true);
                    server.bind(new InetSocketAddress(8080));
                    synchronized (SocketServer.this) {
                        if (start == starts) {
                            serverSocket = server;
                        }
                    }

                    // The loop blocks in accept, and each callback runs on this thread, so a slow
                    // callback delays the next accept.
                    while (accepting && start == starts) {
                        Socket socket = server.accept();
                        DebugLog.debug("Accepted>>>>" + socket);
                        if (listener != null) {
                            listener.onAccepted(socket);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // When the loop ends on its own (bind failed, accept or the callback threw), the
                // server is marked stopped and its socket closed, so a later start opens a new one.
                synchronized (SocketServer.this) {
                    if (start == starts) {
                        accepting = false;
                        serverSocket = null;
                    }
                }
                try {
                    if (server != null) {
                        server.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        })).start();
    }
}
