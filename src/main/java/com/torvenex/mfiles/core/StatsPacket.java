/*
 * Fixed 18-byte message carrying an object count and a total byte size: two header bytes, then
 * both longs big-endian as DataOutputStream writes them.
 */
package com.torvenex.mfiles.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class StatsPacket {
    public long objectCount = 0L;
    public long totalSize = 0L;

    /**
     * Writes header bytes 1 and 4 before the counts, and returns null only if writing throws.
     */
    public byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(baos);
        try {
            output.write(1);
            output.write(4);
            output.writeLong(this.objectCount);
            output.writeLong(this.totalSize);
            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void fromBytes(byte[] bytes) {
        if (bytes != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream input = new DataInputStream(bais);
            try {
                // Both header bytes are skipped unchecked, so any 18-byte array parses. With fewer
                // bytes, readLong throws, the error is printed, and fields not yet read keep their
                // old values.
                input.read();
                input.read();
                this.objectCount = input.readLong();
                this.totalSize = input.readLong();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    bais.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
