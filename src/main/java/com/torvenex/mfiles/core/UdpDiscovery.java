/*
 * Finds peers on the local network over UDP. One thread broadcasts this device's announcement to
 * port 8181 every second, and another listens on 8181 and turns each foreign announcement into a
 * local broadcast of type 4000 with the name, port and sender IP. Both loops run while the
 * volatile running flag is set. stop clears the flag and closes the sockets on separate threads,
 * which makes a blocked receive throw and ends the listener. The advertised port 8080 is the one
 * SocketServer listens on.
 */
package com.torvenex.mfiles.core;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvenex.mfiles.base.IFApplication;

import app.media.NetUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

public final class UdpDiscovery {
    private volatile boolean running;
    private DatagramSocket receiveSocket;
    private DatagramSocket sendSocket;

    private void closeSender() {
        try {
            if (sendSocket != null) {
                sendSocket.close();
                sendSocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void announceLoop() {
        try {
            while (running) {
                // Recomputed each round so a changed network is picked up; with no address, the
                // round only sleeps.
                InetAddress address = NetUtils.getWifiBroadcastAddress();
                if (address != null) {
                    // One socket serves every announcement; a failed send closes it, so the next
                    // round (the network may have been switching) opens a new one.
                    if (sendSocket == null) {
                        sendSocket = new DatagramSocket();
                        sendSocket.setReuseAddress(true);
                    }
                    DiscoveryPacket packet = new DiscoveryPacket();
                    packet.port = 8080;
                    packet.name = NetUtils.getDeviceModel();
                    byte[] data = packet.toBytes();
                    DatagramPacket datagramPacket = new DatagramPacket(
                            data, data.length, address, 8181);
                    try {
                        sendSocket.send(datagramPacket);
                    } catch (IOException e) {
                        e.printStackTrace();
                        closeSender();
                    }
                }
                // Only a failed send is survived; any other exception, including one from creating
                // the socket or an interrupted sleep, ends announcing.
                Thread.sleep(1000L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeReceiver() {
        try {
            if (receiveSocket != null) {
                receiveSocket.close();
                receiveSocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void listenLoop() {
        try {
            // 128 bytes fit the 4-byte header plus a name of up to 124 UTF-8 bytes; receive cuts
            // off longer datagrams.
            byte[] buffer = new byte[128];
            // Created unbound, so reuse-address can be set before bind and the port can be taken
            // again right after a previous run.
            receiveSocket = new DatagramSocket(null);
            receiveSocket.setReuseAddress(true);
            receiveSocket.bind(new InetSocketAddress(8181));
            DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
            while (running) {
                // Restores the full capacity, since each receive shrinks the length to the
                // datagram just read.
                datagramPacket.setLength(buffer.length);
                receiveSocket.receive(datagramPacket);
                String senderIp = datagramPacket.getAddress().getHostAddress();
                DiscoveryPacket packet = new DiscoveryPacket();
                // The whole buffer is parsed, but the name-length byte bounds the read, so bytes
                // left over from an earlier, longer datagram are ignored.
                packet.fromBytes(buffer);
                List<InetAddress> localAddresses = NetUtils.getAllLanAddresses();
                String localModel = NetUtils.getDeviceModel();
                // Our own announcement comes back from a local address with our model name.
                boolean isLocalPacket = false;
                for (InetAddress item : localAddresses) {
                    String localIp = item.getHostAddress();
                    if (localIp == null || !localIp.equals(senderIp) || !packet.name.equals(localModel)) {
                        continue;
                    }
                    isLocalPacket = true;
                    break;
                }
                if (isLocalPacket) {
                    continue;
                }
                // Every other announcement, including each one-second repeat from the same peer,
                // is broadcast anew.
                Intent hostFound = new Intent("android.intent.action.TRANSFER_BROADCAST");
                hostFound.putExtra("type", 4000);
                hostFound.putExtra("name", packet.name);
                hostFound.putExtra("port", packet.port);
                hostFound.putExtra("ip", senderIp);
                LocalBroadcastManager broadcastManager =
                        LocalBroadcastManager.getInstance(IFApplication.getInstance());
                broadcastManager.sendBroadcast(hostFound);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignored while running; otherwise starts the listener and announcer threads.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        new Thread(new Runnable() {
            public void run() {
                listenLoop();
            }
        }).start();
        new Thread(new Runnable() {
            public void run() {
                announceLoop();
            }
        }).start();
    }

    /**
     * The sockets close on their own threads, and the announcer also ends within a second once it
     * sees running false.
     */
    public void stop() {
        running = false;
        new Thread(new Runnable() {
            public void run() {
                closeReceiver();
            }
        }).start();
        new Thread(new Runnable() {
            public void run() {
                closeSender();
            }
        }).start();
    }
}
