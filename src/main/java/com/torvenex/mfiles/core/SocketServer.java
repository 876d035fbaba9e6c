package com.torvenex.mfiles.core;

import app.media.DebugLog;

import java.net.ServerSocket;
import java.net.Socket;

public final class SocketServer {
    private final AcceptCallback listener;
    private ServerSocket serverSocket = null;
    private boolean accepting = false;

    interface AcceptCallback {
        void onAccepted(Socket socket);
    }

    SocketServer(AcceptCallback listener) {
        this.listener = listener;
    }

    public synchronized void stopAccepting() {
        accepting = false;
        (new Thread(new Runnable() {
            public void run() {
                try {
                    if (serverSocket != null) {
                        serverSocket.close();
                        serverSocket = null;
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
        (new Thread(new Runnable() {
            public void run() {
                try {
                    serverSocket = new ServerSocket(8080);
                    serverSocket.setReuseAddress(true);

                    while (accepting) {
                        Socket socket = serverSocket.accept();
                        DebugLog.debug("Accepted>>>>" + socket);
                        if (listener != null) {
                            listener.onAccepted(socket);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        })).start();
    }
}
