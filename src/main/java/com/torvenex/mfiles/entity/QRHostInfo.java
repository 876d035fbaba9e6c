/*
 * Data read from a QR code: one name and port shared by a list of IP strings, which toHosts
 * expands into one Host per IP.
 */
package com.torvenex.mfiles.entity;

import java.util.ArrayList;

/**
 * 二维码描述的信息
 */
public final class QRHostInfo {

    public String name;
    public ArrayList<String> hosts;
    public int port;

    public ArrayList<Host> toHosts() {
        // An empty list returns null rather than an empty list, and a null hosts field throws
        // here.
        if (this.hosts.size() > 0) {
            ArrayList<Host> toHostList = new ArrayList<>();
            for (String hostIp : this.hosts) {
                Host host = new Host();
                host.ip = hostIp;
                host.name = this.name;
                // A port of zero or below keeps 8080, so port 0 gives 8080 and port 9000 gives
                // 9000.
                host.port = 8080;
                if (port > 0) {
                    host.port = this.port;
                }
                toHostList.add(host);
            }
            return toHostList;
        }
        return null;
    }

}
