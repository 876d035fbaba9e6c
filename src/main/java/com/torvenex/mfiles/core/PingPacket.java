package com.torvenex.mfiles.core;

public final class PingPacket {
    public byte[] toBytes() {
        return new byte[]{1, 5};
    }
}
