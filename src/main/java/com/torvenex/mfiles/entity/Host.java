/*
 * Value holder for one reachable host: a display name, an IP string and a port that defaults to
 * 8080. Equality and hashing both use all three fields, so equal hosts collapse into one entry in
 * hash-based collections.
 */
package com.torvenex.mfiles.entity;

/**
 * 主机数据的描述结构
 */
public class Host {

    public String name = "";
    public int port = 8080;
    public String ip = "";

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (Host.class != obj.getClass()) {
            return false;
        }
        final Host other = (Host) obj;
        if (this.ip == null) {
            return false;
        }
        if (this.name == null) {
            return false;
        }
        // This returns false whenever this instance's ip or name is null, even when the other
        // instance holds the same nulls.
        return (this.ip != null && other.ip != null && this.ip.equals(other.ip) && this.name.equals(other.name) && this.port == other.port);
    }

    @Override
    public int hashCode() {
        if (this.name != null && this.ip != null) {
            // For example, name "a", ip "b" and port 8080 give "a".hashCode() + "b".hashCode() +
            // 8080, so equal hosts get the same sum.
            return name.hashCode() + ip.hashCode() + port;
        } else {
            return super.hashCode();
        }
    }
}
