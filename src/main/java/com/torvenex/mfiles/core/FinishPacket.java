/*
 * Returns a fresh two-byte message per call: main type 1, sub-type 5.
 */
package com.torvenex.mfiles.core;

public final class FinishPacket {
    public byte[] toBytes() {
        return new byte[]{1, 5};
    }
}
